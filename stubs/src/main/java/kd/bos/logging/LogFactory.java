// Stand-in for the platform's logger factory: loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    /**
     * Each call builds a new logger that only prints to standard error, instead of going through
     * the platform's logging setup.
     */
    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Throwable t) {
                System.err.println("[" + level + "] " + name + ": " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            @Override
            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }
        };
    }
}
