package markup.archive;

import java.io.IOException;

/**
 * A byte source that an archive is read from; seeking works where isAvailable() says so.
 */
public interface ArchiveSource {

	boolean isAvailable();

	long position() throws IOException;

	void seek(long pos);

	long length() throws IOException;

	int read(byte[] b, int off, int len) throws IOException;

	long skip(long n) throws IOException;

	void close() throws IOException;
}
