/*
 * Adapts slf4j to the platform's Log interface: getLog wraps the slf4j logger for a class or name,
 * and the adapter forwards each call.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out {@link Log}s backed by slf4j.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        // A new adapter per call, so callers keep it in a static field, as TX does.
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(Throwable t) {
            // slf4j wants message text, so the throwable's toString serves; String.valueOf gives
            // "null" for a null throwable.
            logger.error(String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            // The array goes to slf4j's varargs form, which logs a trailing unused Throwable with
            // its stack trace.
            logger.error(format, args);
        }
    }
}
