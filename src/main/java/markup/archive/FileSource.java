/*
 * Serves an archive from a file opened read-only through RandomAccessFile, and each method
 * delegates to it. isAvailable is always true, so readers may seek.
 */
package markup.archive;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSource implements ArchiveSource {
	private RandomAccessFile file;

	public FileSource(File f) throws IOException {
		file = new RandomAccessFile(f, "r");
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public long position() throws IOException {
		return file.getFilePointer();
	}

	@Override
	@SneakyThrows
	public void seek(long pos) {
		// SneakyThrows lets the IOException from seek escape even though the interface declares
		// none.
		file.seek(pos);
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	/**
	 * Throws at the end of the file, where nothing more can be skipped.
	 */
	@Override
	public long skip(long n) throws IOException {
		// One call skips at most Integer.MAX_VALUE bytes and may skip fewer near the end. Only a
		// call that skips nothing throws.
		int skipped = file.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
		if (skipped == 0 && n > 0)
			throw new EOFException("Unexpected end of stream");
		return skipped;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
