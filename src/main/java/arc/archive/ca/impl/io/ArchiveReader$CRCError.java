package arc.archive.ca.impl.io;

import java.io.IOException;

/**
 * A chunk's data does not match the CRC stored with it.
 */
public class ArchiveReader$CRCError extends IOException {

	public ArchiveReader$CRCError() {
		super("CRC mismatch: the archive is damaged");
	}
}
