package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;

/**
 * Reads an entry's chunks on a worker thread, then tells the callback and hands an end marker
 * (chunk -1 over the entry's info) after the chunks, so the entry learns that reading ended.
 */
public class ReadTask implements Runnable {
	private ArchiveReader reader;
	private IndexRecord chunk;
	private StopCondition stopCondition;
	private ReadCallback callback;

	public ReadTask(ArchiveReader reader, IndexRecord chunk, StopCondition stopCondition, ReadCallback callback) {
		this.reader = reader;
		this.chunk = chunk;
		this.stopCondition = stopCondition;
		this.callback = callback;
	}

	@Override
	public void run() {
		Throwable error = null;
		try {
			ArchiveReader.readInto(reader, chunk, stopCondition);
		}
		catch (Throwable t) {
			error = t;
		}
		callback.readEnded(error);
		reader.readChunkDispatch(new IndexRecord(chunk.getOffset(), chunk.getInfo(), -1));
	}
}
