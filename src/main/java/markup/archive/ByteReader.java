/*
 * Decodes big-endian values from a byte array at a given offset, most significant byte first.
 */
package markup.archive;

/**
 * Reads big-endian numbers out of a byte array.
 */
public class ByteReader {

	public static int readInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	public static long readLong(byte[] b, int offset) {
		// The low half is masked so its sign does not fill the high 32 bits. For example, bytes 00
		// 00 00 01 FF FF FF FF give 8589934591.
		return ((long) readInt(b, offset) << 32) | (readInt(b, offset + 4) & 0xFFFFFFFFL);
	}

	public static boolean readBoolean(byte[] b, int offset) {
		return b[offset] != 0;
	}
}
