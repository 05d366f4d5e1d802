package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.util.List;

/**
 * One part of the table of contents; its items are read when first asked for.
 */
public class TocPart {
	private ArchiveReader reader;
	private long offset;
	private int count;
	private List items;

	public TocPart(ArchiveReader reader, long offset, int count) {
		this.reader = reader;
		this.offset = offset;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public synchronized List getItems() {
		if (items == null)
			items = reader.readTocAt(offset);
		return items;
	}
}
