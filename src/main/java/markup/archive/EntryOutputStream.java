package markup.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Cuts an entry's bytes into blocks, each a chunk record handed to the dispatcher.
 */
public class EntryOutputStream extends OutputStream {
	private long id;
	private EntryInfo info;
	private byte[] block;
	private int count;
	private long chunk;
	private CRC32 crc = new CRC32();
	private ArchiveDispatcher dispatcher;
	private boolean closed;

	public EntryOutputStream(long id, EntryInfo info, int blockSize) {
		this.id = id;
		this.info = info;
		this.block = new byte[blockSize];
	}

	public void setDispatcher(ArchiveDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * The CRC32 of all bytes written.
	 */
	public long getCrc() {
		return crc.getValue();
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		crc.update(b, off, len);
		while (len > 0) {
			int n = Math.min(len, block.length - count);
			System.arraycopy(b, off, block, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == block.length)
				send();
		}
	}

	/**
	 * Sends the rest: the last block, or a lone empty record for an entry with no data.
	 */
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		if (count > 0 || chunk == 0)
			send();
	}

	private void send() throws IOException {
		IndexRecord record = new IndexRecord(id, info, chunk);
		record.setLayout(0, count);
		record.setSequence((int) chunk);
		record.updateData(id, block, count);
		block = new byte[block.length];
		count = 0;
		chunk++;
		dispatcher.onChunk(record, null);
	}
}
