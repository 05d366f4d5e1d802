package markup.archive;

/**
 * One entry of the table of contents: its info, the position of its first chunk and the number
 * of its data chunks.
 */
public class IndexItem {
	private EntryInfo info;
	private long position;
	private long chunks;

	public IndexItem(EntryInfo info, long position, long chunks, long size) {
		this.info = info;
		this.position = position;
		this.chunks = chunks;
	}

	public EntryInfo getInfo() {
		return info;
	}

	public long getPosition() {
		return position;
	}

	public long getChunks() {
		return chunks;
	}
}
