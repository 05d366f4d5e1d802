package markup.archive;

/**
 * The end of an entry, with the CRC of all its bytes.
 */
public class ArchiveEvent {
	private long id;
	private long crc;

	public ArchiveEvent(long id, long crc) {
		this.id = id;
		this.crc = crc;
	}

	public long getId() {
		return id;
	}

	public long getCrc() {
		return crc;
	}
}
