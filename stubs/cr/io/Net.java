// Stand-in for the host program's network helpers.
package cr.io;

public final class Net {
	public static int toIntPort(String port) {
		var value = Integer.parseInt(port);
		if(value < 0 || value > 65535) {
			throw new IllegalArgumentException("Port out of range: " + port);
		}
		return value;
	}
}
