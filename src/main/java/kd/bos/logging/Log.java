package kd.bos.logging;

/**
 * A named logger. Formatted forms take slf4j-style {} placeholders.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
