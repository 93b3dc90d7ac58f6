package com.ixreza.blacklist;

/**
 * Payloads that are never collected. No list is configured in this build, so nothing matches.
 */
public final class BlacklistMatcher {
    private BlacklistMatcher() {
    }

    public static boolean matches(Object payload) {
        return false;
    }
}
