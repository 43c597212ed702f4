/*
 * Member-injection hook for MainActivity; the activity-level component ActivityC implements it.
 */
package cn.ralbelio.whiteboard;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
