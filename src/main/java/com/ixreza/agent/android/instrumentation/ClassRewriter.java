package com.ixreza.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Carries the instrumentation version and what was instrumented; IxreZa.start reads it from Agent
 * at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassRewriter {
    String version();

    String packDate();

    String releaseDate();

    boolean interact();

    boolean crash();

    boolean webview();
}
