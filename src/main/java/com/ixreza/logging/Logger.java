/*
 * Every public logging method calls print with a fixed level, and print calls the subclass's write
 * only when that level passes the threshold. Subclasses therefore implement only write.
 */
package com.ixreza.logging;

/**
 * The agent's logger. Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose and trace; a message is
 * written when its level is at or below the logger's level.
 */
public abstract class Logger {
    /**
     * With the default of 3, error, warn and info messages are written, and debug, verbose and
     * trace are dropped until setLevel raises the threshold.
     */
    protected int level = 3;

    /**
     * Receives only messages that passed the level check. t is null for the single-argument
     * methods.
     */
    protected abstract void write(int level, String message, Throwable t);

    /**
     * There is no range check: 0 or below silences every method, and 5 or above lets all of them
     * through.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    private void print(int msgLevel, String message, Throwable t) {
        // Lower numbers are more severe. With level 3, a message at level 2 is written and one at
        // level 4 is dropped.
        if (msgLevel <= level) {
            write(msgLevel, message, t);
        }
    }

    public void error(String message) {
        print(1, message, null);
    }

    public void error(String message, Throwable t) {
        print(1, message, t);
    }

    public void exception(String message, Throwable t) {
        print(1, message, t);
    }

    public void logException(String message, Throwable t) {
        print(1, message, t);
    }

    public void logThrowable(String message, Throwable t) {
        print(1, message, t);
    }

    public void logError(String message, Throwable t) {
        print(1, message, t);
    }

    public void warn(String message) {
        print(2, message, null);
    }

    public void logWarn(String message) {
        print(2, message, null);
    }

    public void info(String message) {
        print(3, message, null);
    }

    public void logInfo(String message) {
        print(3, message, null);
    }

    public void log(String message) {
        print(3, message, null);
    }

    public void debug(String message) {
        print(4, message, null);
    }

    public void verbose(String message) {
        print(5, message, null);
    }

    public void trace(String message) {
        print(5, message, null);
    }
}
