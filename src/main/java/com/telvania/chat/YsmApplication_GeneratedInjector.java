/*
 * Declares the one method that SingletonC exposes for injecting a YsmApplication.
 */
package com.telvania.chat;

public interface YsmApplication_GeneratedInjector {
  void injectYsmApplication(YsmApplication ysmApplication);
}
