package com.telvania.chat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131230815;

    public static int ic_launcher_adaptive = 2131230816;

    public static int ic_launcher_background = 2131230817;

    public static int ic_launcher_image = 2131230818;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131558428;

    public static int group_audit_sampling_rate = 2131558472;

    public static int group_max_members = 2131558473;

    public static int group_slow_mode = 2131558474;

    public static int notification_channel_description = 2131558524;

    public static int notification_channel_name = 2131558525;

    public static int published_notification_channel_description = 2131558526;

    public static int published_notification_channel_name = 2131558527;

    private string() {}
  }

  public static final class style {
    public static int Theme_YSMChat = 2131624207;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    public static int network_security_config = 2131755009;

    private xml() {}
  }
}
