package markup.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an archive entry by entry: putNextEntry, the bytes to getOutputStream(), closeEntry.
 */
public abstract class ArchiveOutput {

	public abstract void putNextEntry(String name, String mimeType, long length) throws IOException;

	public abstract OutputStream getOutputStream();

	public abstract void closeEntry() throws IOException;

	public abstract void close() throws IOException;
}
