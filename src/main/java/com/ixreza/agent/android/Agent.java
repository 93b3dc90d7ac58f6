/*
 * Holds the single process-wide AgentImpl that SDK calls go through, plus version strings that are
 * read at startup. The implementation starts as a shared NullAgentImpl and is replaced through
 * setImpl. All three accessors take the same lock object, so a reader sees either the current null
 * implementation or the assigned replacement.
 */
package com.ixreza.agent.android;

import com.ixreza.agent.android.instrumentation.ClassRewriter;
import com.ixreza.core.AgentImpl;
import com.ixreza.core.NullAgentImpl;

/**
 * The main Agent class
 */
@ClassRewriter(version = "3.12.14", // 插桩版本号
        packDate = "2022.09.01", // 打包日期
        releaseDate = "2022.09.01", // 发布日期
        interact = true,
        crash = true,
        // 是否开启Webview
        webview = true
)
public class Agent {
    // CUSTOMER 定制化信息
    public static String CUSTOMER = "examplecorp";
    // Agent version 当前 SDK 版本号
    public static final String AGENT_VERSION = "3.12.14";
    // Class rewriter version 动态写入
    public static String CLASSREWRITER_VERSION = "Null";
    // Release date
    public static String RELEASE_DATE = "202209021730";
    // 空实现，未设置实现时使用
    private static final AgentImpl nullImpl = new NullAgentImpl();
    // 同步锁对象
    private static Object lock = new Object();
    // Agent接口对象
    private static AgentImpl impl = nullImpl;

    public static void setImpl(AgentImpl agentImpl) {
        synchronized (lock) {
            impl = agentImpl;
        }
    }

    public static AgentImpl getImpl() {
        synchronized (lock) {
            return impl;
        }
    }

    /**
     * Lets callers treat an agent that still holds, or was set back to, a NullAgentImpl as not
     * started; the lifecycle methods in IxreZa return early when this is true.
     */
    public static boolean isNullAgentImpl() {
        synchronized (lock) {
            return impl instanceof NullAgentImpl;
        }
    }

    public static String getClassRewriterVersion() {
        return CLASSREWRITER_VERSION;
    }

    public static String getAgentVersion() {
        return AGENT_VERSION;
    }
}
