// Stand-in for the kd.bos platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Creates {@link Log} instances backed by java.util.logging. Info messages go out at level FINE,
 * so they stay out of the default console output unless a host lowers the JUL level.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /** Returns a logger named after the given class. */
    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.fine(message);
        }
    }
}
