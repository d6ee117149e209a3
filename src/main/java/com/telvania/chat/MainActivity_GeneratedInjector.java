/*
 * Declares the one method that ActivityC exposes for injecting a MainActivity.
 */
package com.telvania.chat;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
