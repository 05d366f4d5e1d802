package markup.archive;

import java.io.IOException;

/**
 * Reads the entries of an archive in order. The current index is that of the entry last
 * returned, -1 before the first.
 */
public abstract class ArchiveInput {
	private long currentIndex = -1;

	public long getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(long index) {
		currentIndex = index;
	}

	/**
	 * Moves the index on to the entry just returned.
	 */
	protected void finishEntry() {
		currentIndex++;
	}

	/**
	 * Rewinds to the first entry.
	 *
	 * @return false if the archive cannot be rewound
	 */
	public abstract boolean next();

	public abstract boolean hasNext();

	public abstract ArchiveEntry getNextEntry(boolean metaOnly);

	public abstract void close() throws IOException;

	/**
	 * Finds the entry at the given 0-based index by reading on, after rewinding when it is not
	 * ahead.
	 */
	public ArchiveEntry getEntry(long id) {
		if (id <= currentIndex)
			next();

		ArchiveEntry entry = null;
		while (currentIndex < id) {
			entry = getNextEntry(false);
			if (entry == null)
				return null;
		}
		return entry;
	}

	/**
	 * The number of entries: -1, as it is not known without an index.
	 */
	public long getSize(boolean compressed) throws IOException {
		return -1;
	}
}
