// Stand-in for the signature library's logger: a wrapper over java.util.logging with SLF4J-style
// "{}" placeholders. debug->FINE, info->INFO, warn->WARNING, error->SEVERE. The handlers and level are
// configured by the program's start class.
package it.actalis.ellips.capi.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger with "{}" placeholders.
 */
public class EllipsLogger {

    private final Logger logger;

    EllipsLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Throwable t) {
        if (logger.isLoggable(Level.SEVERE)) {
            write(Level.SEVERE, msg, t);
        }
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable t = null;
        int n = args == null ? 0 : args.length;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            t = (Throwable) args[n - 1];
        }
        write(level, format(msg, args), t);
    }

    /** Logs with the calling class and method as the record's source. */
    private void write(Level level, String msg, Throwable t) {
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(
                s -> s.filter(f -> !f.getClassName().equals(EllipsLogger.class.getName())).findFirst()).orElse(null);
        logger.logp(level, caller == null ? null : caller.getClassName(), caller == null ? null : caller.getMethodName(),
                msg, t);
    }

    /** Replaces each "{}" with the next argument. */
    private static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
