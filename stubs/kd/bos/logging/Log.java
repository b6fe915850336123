// Stand-in for the host platform (not the real platform): a logger that writes "{}"-style messages to standard error.
package kd.bos.logging;

public class Log {
    /** set to print the info level too */
    public static boolean verbose = Boolean.getBoolean("host.log");
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        // INFO and DEBUG messages are dropped unless the host.log system property is true, while
        // the platform's logger follows its own log settings.
        if (!verbose && ("INFO".equals(level) || "DEBUG".equals(level))) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int ai = 0;
        String m = String.valueOf(msg);
        for (int i = 0; i < m.length(); i++) {
            if (m.startsWith("{}", i) && args != null && ai < args.length) {
                sb.append(args[ai++]);
                i++;
            } else {
                sb.append(m.charAt(i));
            }
        }
        Throwable t = null;
        for (int i = ai; args != null && i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                t = (Throwable) args[i];
            } else {
                sb.append(' ').append(args[i]);
            }
        }
        System.err.println("[log " + level + " " + name + "] " + sb + (t == null ? "" : " : " + t));
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void error(Object msg) {
        write("ERROR", String.valueOf(msg), msg instanceof Throwable ? new Object[]{msg} : new Object[0]);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }
}
