package markup.archive;

import java.util.Iterator;
import java.util.List;

/**
 * The table of contents of an archive, made of its parts in file order.
 */
public class ArchiveIndex {
	private List parts;
	private long offset;
	private long entryCount;

	public ArchiveIndex(List parts) {
		this.parts = parts;
	}

	/**
	 * The offset of the first part.
	 */
	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setEntryCount(long entryCount) {
		this.entryCount = entryCount;
	}

	/**
	 * The number of entries.
	 */
	public long getSize() {
		return entryCount;
	}

	/**
	 * The item at a 0-based index across the parts, or null.
	 */
	public IndexItem find(long index) {
		for (Iterator it = parts.iterator(); it.hasNext();) {
			TocPart part = (TocPart) it.next();
			if (index < part.getCount()) {
				List items = part.getItems();
				return (items == null) ? null : (IndexItem) items.get((int) index);
			}
			index -= part.getCount();
		}
		return null;
	}
}
