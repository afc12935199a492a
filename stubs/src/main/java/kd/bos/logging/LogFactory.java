// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging; "{}" marks are filled with the arguments. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg, Object... args) {
                // Info goes to java.util.logging at FINE, which its default setup does not print;
                // the platform's log writes info at its info level.
                logger.log(Level.FINE, () -> fill(msg, args));
            }

            public void warn(String msg, Object... args) {
                logger.log(Level.WARNING, fill(msg, args));
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            public void error(String msg, Object... args) {
                logger.log(Level.SEVERE, fill(msg, args));
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }

    private static String fill(String msg, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return text.append(msg.substring(from)).toString();
    }
}
