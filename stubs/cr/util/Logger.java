// Stand-in for the host program's logger.
package cr.util;

public final class Logger {
	public static java.util.logging.Logger getLogger() {
		return java.util.logging.Logger.getLogger("cr");
	}
}
