package com.pingan.pad.skyeye.data;

/**
 * Singleton that ReflectionBridge touches before the optional view crawler is looked up.
 */
public class CrawlerBootstrap {
    private static final CrawlerBootstrap instance = new CrawlerBootstrap();

    public static CrawlerBootstrap getInstance() {
        return instance;
    }
}
