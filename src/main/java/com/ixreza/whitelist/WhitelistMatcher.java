package com.ixreza.whitelist;

/**
 * Payloads that are always collected. No list is configured in this build, so nothing matches.
 */
public final class WhitelistMatcher {
    private WhitelistMatcher() {
    }

    public static boolean matches(Object payload) {
        return false;
    }
}
