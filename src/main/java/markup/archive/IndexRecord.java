package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.util.zip.CRC32;

/**
 * One chunk of an entry, or, with chunk -1, the entry itself.
 */
public class IndexRecord {
	private long offset;
	private EntryInfo entry;
	private long chunk;
	private long id;
	private boolean idSet;
	private int flags;
	private int size;
	private int sequence;
	private boolean last;
	private byte[] data;
	private boolean crcPending;
	private long expectedCrc;

	public IndexRecord(long offset, EntryInfo entry, long chunk) {
		this.offset = offset;
		this.entry = entry;
		this.chunk = chunk;
	}

	public long getOffset() {
		return offset;
	}

	public long getId() {
		return idSet ? id : entry.getId();
	}

	public void setEntryId(long id) {
		this.id = id;
		idSet = true;
	}

	public EntryInfo getInfo() {
		return entry;
	}

	public long getChunkId() {
		return chunk;
	}

	public void setLayout(int flags, int size) {
		this.flags = flags;
		this.size = size;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * The size of the chunk's data.
	 */
	public int getSize() {
		return size;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public void markLast(boolean last) {
		this.last = last;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Brings the chunk's data, and checks a CRC that was waiting for it.
	 */
	public void updateData(long id, byte[] data, int size) throws ArchiveReader.CRCError {
		setEntryId(id);
		this.data = data;
		this.size = size;
		if (crcPending) {
			crcPending = false;
			verify(expectedCrc);
		}
	}

	public boolean isEntryStart() {
		return chunk == 0 && !last;
	}

	public boolean isEntryEnd() {
		return isEntryStart() && size == 0;
	}

	public boolean isLastChunk() {
		return last;
	}

	/**
	 * An entry start whose data has been read.
	 */
	public boolean isFirstChunk() {
		return isEntryStart() && data != null;
	}

	public long updateCrc(CRC32 crc) {
		crc.update(data, 0, size);
		return crc.getValue();
	}

	/**
	 * Compares now if the data is there, else when updateData brings it.
	 */
	public void verify(long crc) throws ArchiveReader.CRCError {
		if (data == null) {
			crcPending = true;
			expectedCrc = crc;
		}
		else if (updateCrc(new CRC32()) != crc) {
			throw new ArchiveReader.CRCError();
		}
	}
}
