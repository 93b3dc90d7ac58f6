package com.ixreza.agent.android.util;

/**
 * 返回结果的类
 */
public interface ResultProvider {
  /**
   * 产生结果
   */
  Object produce();
}
