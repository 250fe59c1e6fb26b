/*
 * Reads and writes unsigned little-endian fields of up to 8 bytes inside byte arrays, and logs
 * arrays as hex rows of 16 bytes.
 */
package tool;

import org.apache.log4j.Logger;

/** Little-endian values in byte arrays, and hex dumps for the log. */
public class Tool {
	static Logger log = Logger.getLogger("agent_log");

	public static int getInt(byte[] b, int off, int len) {
		return (int) getLong(b, off, len);
	}

	public static long getLong(byte[] b, int off, int len) {
		long rc = 0;
		// Walks from the highest byte down; bytes {0x34, 0x12} give 0x1234, and & 0xFF keeps sign
		// bits from spreading.
		for (int i = len - 1; i >= 0; i--)
			rc = (rc << 8) | (b[off + i] & 0xFF);
		return rc;
	}

	public static void setValue(byte[] b, long value, int off, int len) {
		for (int i = 0; i < len; i++) {
			// Stores the low byte and then shifts, so any bits beyond len bytes are dropped.
			b[off + i] = (byte) value;
			value >>= 8;
		}
	}

	public static byte[] reverse(byte[] b) {
		byte[] rc = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			rc[i] = b[b.length - 1 - i];
		return rc;
	}

	public static byte[] getByte(byte[] b, int off, int len) {
		byte[] rc = new byte[len];
		System.arraycopy(b, off, rc, 0, len);
		return rc;
	}

	public static void printHexBytes(byte[] b, String title) {
		if (!log.isDebugEnabled())
			return;
		if (b == null) {
			log.debug(title + "null");
			return;
		}
		StringBuffer sb = new StringBuffer(title);
		for (int i = 0; i < b.length; i++) {
			if (i % 16 == 0)
				sb.append("\n");
			// OR-ing 0x100 and dropping the first digit pads each byte to two digits: 0x0A becomes
			// "0a".
			sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1)).append(' ');
		}
		log.debug(sb.toString());
	}
}
