package com.ixreza.agent.android.util;

/**
 * 产生一个指定名字的线程类
 */
public class NamedThread extends Thread {

  /**
   * 产生一个指定前缀名字的线程
   * 
   * @param name 要指定的前缀名字
   */
  public NamedThread(String name) {
    this("KY_" + name, 5);
  }

  /**
   * 产生一个指定名字的线程，优先级固定为5
   * 
   * @param name 线程名字
   * @param priority 优先级（未使用）
   */
  private NamedThread(String name, int priority) {
    super(name);
    // Java thread priority is always 5 (NORM_PRIORITY), whatever was passed in.
    setPriority(5);
    // Uncaught exceptions on these threads are only printed.
    setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance());
  }

  /**
   * 暂停50毫秒
   *
   * @param duration 未使用
   */
  public static void pause(int duration) {
    try {
      // Always 50 ms; the argument is ignored.
      sleep(50);
    } catch (Exception e) {
      // do nothing here;
    }
  }
}
