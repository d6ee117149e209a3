package com.telvania.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.telvania.chat";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 29086271;

  public static final String VERSION_NAME = "1.0-20261203T153111Z";

  public static final String API_BASE_URLS = "https://chat-primary.example,https://chat-backup.example";

  public static final String BASE_URL = "https://chat-primary.example";
}
