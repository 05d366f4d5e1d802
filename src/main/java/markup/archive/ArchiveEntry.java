package markup.archive;

import java.io.InputStream;

/**
 * One entry of an archive being read.
 */
public abstract class ArchiveEntry {

	public abstract String getName();

	public abstract long getSize();

	public abstract boolean isDirectory();

	/**
	 * The entry's bytes, decompressed.
	 */
	public abstract InputStream getInputStream();
}
