package com.ixreza.agent.android.util;

/**
 * 实例容器类，保证类只有一个实例对象
 */
final class InstanceHolder {
    // 指定类型的一个变量
    static final DefaultExceptionHandler INSTANCE = new DefaultExceptionHandler((byte) 0);

}
