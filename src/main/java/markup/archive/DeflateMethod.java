/*
 * Compresses each chunk on its own with java.util.zip at the given level and tags it with flag 1.
 * inflate reverses one such chunk, and the dispatcher checks that flag before calling it.
 */
package markup.archive;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflates each chunk's data on its own (flag 1).
 */
public class DeflateMethod extends StoreMethod {
	public static final int DEFLATED = 1;

	private int level;

	public DeflateMethod(int level) {
		this.level = level;
	}

	@Override
	public int getFlags() {
		return DEFLATED;
	}

	@Override
	public byte[] compress(byte[] data, int size) {
		// Empty input yields an empty array rather than a deflate stream.
		if (size == 0)
			return new byte[0];
		Deflater deflater = new Deflater(level);
		deflater.setInput(data, 0, size);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size / 2 + 64);
		byte[] buf = new byte[8192];
		// finish() has been called, so each deflate call drains more output until the end of the
		// stream is written.
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] inflate(byte[] data, int size) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data, 0, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream(size * 2 + 64);
		byte[] buf = new byte[8192];
		while (!inflater.finished()) {
			int n = inflater.inflate(buf);
			// No output while more input or a dictionary is needed means the data ended early;
			// without this check the loop would never finish.
			if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
				throw new DataFormatException("Deflated chunk is cut short");
			out.write(buf, 0, n);
		}
		inflater.end();
		return out.toByteArray();
	}
}
