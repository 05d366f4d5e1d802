/*
 * Serializes an ARC archive as typed chunks, each prefixed by its length. It writes a fixed header
 * with the optional label, then for each entry a first chunk (type 1), middle chunks (type 2) and
 * an end chunk (type 3). It finishes with a table of contents (type 4) and a trailer (type 5) that
 * points back at the table. Chunks arrive through onData, possibly while their data is still being
 * compressed elsewhere, and the writer tracks the one open entry and its chunk count. writeHeader
 * comes first, close writes the index and trailer, and finish flushes and closes the stream.
 */
package markup.archive;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Writes the chunks of an ARC archive as they arrive, keeps its table of contents and ends the
 * archive with it and the trailer.
 */
public class ArchiveWriter implements ArchiveListener {
	private DataOutputStream out;
	private boolean crc;
	private byte[] label;
	private boolean headerWritten;
	/**
	 * Holds the byte offset of the next chunk. The header sets it, and each writeChunkHeader adds
	 * the whole chunk length, which already counts the 8-byte type and size prefix.
	 */
	private long position;
	/**
	 * These three fields hold the entry being written, its first chunk's offset and its count of
	 * data chunks. endEntry turns them into a table-of-contents item.
	 */
	private EntryInfo open;
	private long openStart;
	private long openChunks;
	/**
	 * Holds IndexItems in the order their entries ended; close writes them as the table of
	 * contents.
	 */
	private List toc = new ArrayList();

	public ArchiveWriter(OutputStream output, boolean crc) {
		this.out = new DataOutputStream(new BufferedOutputStream(output));
		this.crc = crc;
	}

	public void setMetadata(String label) {
		this.label = (label == null) ? null : bytes(label);
	}

	public synchronized void writeHeader() throws IOException {
		int labelLen = (label == null) ? 0 : label.length;
		// The fixed header is a constant long, the int 3, a timestamp, the CRC flag and the label
		// length. 8+4+8+1+4 gives the 25 fixed bytes counted below.
		out.writeLong(132623518077183L);
		out.writeInt(3);
		out.writeLong(System.currentTimeMillis());
		out.writeBoolean(crc);
		out.writeInt(labelLen);
		if (labelLen > 0)
			out.write(label);
		// For example, a 10-byte label sets position to 35, the offset of the first chunk.
		position = 25 + labelLen;
		headerWritten = true;
	}

	@Override
	public void onEntry(IndexRecord entry) {
	}

	/**
	 * Writes a first (type 1), middle (type 2) or last (type 3) chunk.
	 */
	@Override
	@SneakyThrows
	public synchronized void onData(IndexRecord record, ChunkData data) {
		// A record flagged as the last chunk carries no bytes to write here; it only closes the
		// open entry.
		if (record.isLastChunk()) {
			endEntry();
			return;
		}

		// When ChunkData is given, getBytes blocks until its compression finishes, so chunks are
		// written in arrival order. The size then comes from the compressed array, not from the
		// record.
		byte[] bytes = (data == null) ? record.getData() : data.getBytes();
		int size = (data == null) ? record.getSize() : bytes.length;
		int flags = (data == null) ? record.getFlags() : data.getFlags();
		// With CRCs on, each chunk carries a CRC32 as an 8-byte long, which adds 8 to its declared
		// length.
		int crcLen = crc ? 8 : 0;
		EntryInfo info = record.getInfo();

		// Chunk 0 starts a new entry, so any entry still open is ended first.
		if (record.getChunkId() == 0) {
			endEntry();
			byte[] name = nameBytes(info);
			open = info;
			openStart = position;
			// An empty first chunk counts as no data chunk, so that entry gets no end chunk.
			openChunks = (size > 0) ? 1 : 0;
			// 44 is the 8-byte prefix, plus the id, zero and start longs (24), plus the flags,
			// sequence and name-length ints (12). Example: name "a.txt" (5 bytes) with 100 data
			// bytes and CRC on gives 44+8+5+100 = 157.
			writeChunkHeader(1, 44 + crcLen + name.length + size);
			out.writeLong(info.getId());
			out.writeLong(0);
			out.writeLong(info.getStart());
			out.writeInt(flags);
			out.writeInt(record.getSequence());
			out.writeInt(name.length);
			writeCrc(bytes, size);
			out.write(name);
		}
		else {
			openChunks++;
			// 32 is the 8-byte prefix, plus the id and chunk-id longs (16), plus the flags and
			// sequence ints (8).
			writeChunkHeader(2, 32 + crcLen + size);
			out.writeLong(info.getId());
			out.writeLong(record.getChunkId());
			out.writeInt(flags);
			out.writeInt(record.getSequence());
			writeCrc(bytes, size);
		}
		// A chunk with no bytes also ends the open entry.
		if (size > 0)
			out.write(bytes, 0, size);
		else
			endEntry();
	}

	@Override
	@SneakyThrows
	public synchronized void onEvent(ArchiveEvent event) {
		// Any event ends the open entry; the event's fields are not read.
		endEntry();
	}

	/**
	 * Ends the open entry (with a last chunk where it has data) and writes the table of contents
	 * and the trailer.
	 */
	public synchronized void close() throws IOException {
		// An archive closed before any header gets one here, so position is set before the table's
		// offset is taken.
		if (!headerWritten)
			writeHeader();
		endEntry();

		// Items are built in a separate buffer so the table chunk's length, 20 plus the buffer
		// size, is known before its prefix is written. Each item is 40 fixed bytes (four longs and
		// two ints) plus the UTF-8 name and label.
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		DataOutputStream items = new DataOutputStream(part);
		for (Iterator it = toc.iterator(); it.hasNext();) {
			IndexItem item = (IndexItem) it.next();
			EntryInfo info = item.getInfo();
			byte[] name = nameBytes(info);
			// A null label is written as an empty string.
			byte[] itemLabel = bytes((info.getLabel() == null) ? "" : info.getLabel());
			items.writeLong(info.getId());
			items.writeLong(item.getPosition());
			items.writeLong(item.getChunks());
			items.writeLong(info.getSize());
			items.writeInt(name.length);
			items.writeInt(itemLabel.length);
			items.write(name);
			items.write(itemLabel);
		}
		long tocOffset = position;
		// 20 is the 8-byte prefix, plus a zero long, plus the item-count int.
		writeChunkHeader(4, 20 + part.size());
		out.writeLong(0);
		out.writeInt(toc.size());
		part.writeTo(out);

		// The trailer is 32 bytes: the prefix, the table's offset twice, and the entry count. It
		// is always the last 32 bytes written.
		writeChunkHeader(5, 32);
		out.writeLong(tocOffset);
		out.writeLong(tocOffset);
		out.writeLong(toc.size());
	}

	/**
	 * close does not flush; call this after close to push out the buffered bytes and close the
	 * underlying stream.
	 */
	public synchronized void finish() throws IOException {
		out.flush();
		out.close();
	}

	/**
	 * Writes an end chunk only for an entry that had data (type 3: prefix, id and data-chunk
	 * count, 24 bytes), then records the entry in the table. With no open entry it does nothing,
	 * so repeated calls are harmless.
	 */
	private void endEntry() throws IOException {
		if (open == null)
			return;
		if (openChunks > 0) {
			writeChunkHeader(3, 24);
			out.writeLong(open.getId());
			out.writeLong(openChunks);
		}
		toc.add(new IndexItem(open, openStart, openChunks, open.getSize()));
		open = null;
	}

	/**
	 * The size passed in covers the whole chunk, prefix included, which keeps position equal to
	 * the offset of the next chunk.
	 */
	private void writeChunkHeader(int type, int size) throws IOException {
		out.writeInt(type);
		out.writeInt(size);
		position += size;
	}

	/**
	 * The CRC covers the chunk's bytes exactly as written, compressed or not. An empty chunk gets
	 * the CRC of no bytes.
	 */
	private void writeCrc(byte[] bytes, int size) throws IOException {
		if (crc) {
			CRC32 c = new CRC32();
			if (size > 0)
				c.update(bytes, 0, size);
			out.writeLong(c.getValue());
		}
	}

	/**
	 * An entry without a name gets an empty name field.
	 */
	private static byte[] nameBytes(EntryInfo info) {
		return (info.getName() == null) ? new byte[0] : bytes(info.getName().getName());
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
