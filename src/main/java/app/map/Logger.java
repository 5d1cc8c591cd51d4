package app.map;

/**
 * Every logging method has an empty body, so all messages and throwables passed here are discarded
 * without output.
 */
public abstract class Logger {
	
	public final static void debug(final String tag, final String message) {
	}
	
	public final static void info(final String tag, final String message) {
	}
	
	public final static void verbose(final String tag, final String message) {
	}
	
	public final static void warn(final String tag, final String message) {
	}
	
	public final static void error(final String tag, final String message, final Throwable t) {
	}
}
