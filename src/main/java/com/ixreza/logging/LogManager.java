package com.ixreza.logging;

/**
 * Hands out one logger that writes to the current target (logcat until setLogger replaces it),
 * so loggers taken before setLogger follow the new target too.
 */
public final class LogManager {
    private static volatile Logger target = new ConsoleLogger();

    private static final Logger LOGGER = new Logger() {
        @Override
        protected void write(int level, String message, Throwable t) {
            target.write(level, message, t);
        }
    };

    private LogManager() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getInstance() {
        return LOGGER;
    }

    public static void setLogger(Logger logger) {
        if (logger != null) {
            target = logger;
        }
    }
}
