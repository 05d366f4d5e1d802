package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry being read. Its first chunk's data is read at once; the rest is read on a reader
 * thread when its bytes are first wanted, and arrives through addChunk while it is the current
 * entry.
 */
public class ArchiveReaderEntry extends ArchiveEntry implements StopCondition, ReadCallback {
	private ArchiveReader reader;
	private IndexRecord first;
	private List records = new ArrayList();
	private boolean started;
	private boolean finished;
	private boolean ended;
	private volatile boolean stopped;
	private Throwable error;

	public ArchiveReaderEntry(ArchiveReader reader, IndexRecord first) {
		this.reader = reader;
		this.first = first;
		reader.processChunk(first);
		if (first.isEntryEnd()) {
			records.add(first);
			started = true;
			finished = true;
		}
	}

	@Override
	public String getName() {
		return first.getInfo().getLabel();
	}

	@Override
	public long getSize() {
		return first.getInfo().getSize();
	}

	@Override
	public boolean isDirectory() {
		return first.getInfo().isDirectory();
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Stops reading this entry.
	 */
	public void close() {
		stopped = true;
	}

	/**
	 * Takes this entry's records and the end marker (chunk -1) that follows them.
	 */
	public synchronized void addChunk(IndexRecord record) {
		if (record.getInfo() != first.getInfo())
			return;
		if (record.getChunkId() == -1) {
			ended = true;
		}
		else {
			records.add(record);
			if (record.isLastChunk())
				finished = true;
		}
		notifyAll();
	}

	@Override
	public synchronized void readEnded(Throwable error) {
		this.error = error;
	}

	@Override
	public InputStream getInputStream() {
		return new InputStream() {
			private byte[] data;
			private int size;
			private int pos;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (pos >= size) {
					IndexRecord record = take();
					if (record == null)
						return -1;
					data = record.getData();
					size = (data == null) ? 0 : record.getSize();
					pos = 0;
				}
				int n = Math.min(len, size - pos);
				System.arraycopy(data, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	/**
	 * Hands every record, re-addressed to a new entry of the given id with this entry's name, to
	 * the listener; returns when the entry is finished.
	 */
	@SneakyThrows
	public void addTarget(long newId, ArchiveListener target) {
		EntryInfo info = first.getInfo();
		EntryInfo copy = new EntryInfo(newId, new EntryName(info.getLabel()), null, info.getStart());
		for (IndexRecord r = take(); r != null; r = take()) {
			IndexRecord c = new IndexRecord(r.getOffset(), copy, r.getChunkId());
			c.setLayout(r.getFlags(), r.getSize());
			c.setSequence(r.getSequence());
			c.markLast(r.isLastChunk());
			if (r.getData() != null)
				c.updateData(newId, r.getData(), r.getSize());
			target.onData(c, null);
		}
	}

	// the next record that arrived, or null after the last one
	private IndexRecord take() throws IOException {
		boolean start;
		synchronized (this) {
			start = !started;
			started = true;
		}
		if (start)
			reader.readAsync(first, this, this);

		synchronized (this) {
			while (records.isEmpty() && !finished && !ended) {
				try {
					wait();
				}
				catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (!records.isEmpty())
				return (IndexRecord) records.remove(0);
			if (finished)
				return null;
			if (error instanceof IOException)
				throw (IOException) error;
			throw new IOException("Archive ended before the entry's last chunk", error);
		}
	}
}
