/*
 * Writes an archive by streaming each entry through an EntryOutputStream into a dispatcher that
 * compresses data and hands it to a worker pool whose listener is the ArchiveWriter. Callers run
 * putNextEntry, write to getOutputStream, call closeEntry, and finally close. The header is
 * written once, before the first entry or before the first request for the writer. File ids come
 * from one counter shared by putNextEntry and outside callers such as ArchiveArcInput.writeEntry.
 * close drains the pool, or aborts it if the dispatcher reported an error, then closes and
 * finishes the writer.
 */
package markup.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class to write to an Archive ARC format file.
 */
public class ArchiveArcOutput extends ArchiveOutput {
	/**
	 * Counter for addEntry records; pre-incremented, so the first record gets 1.
	 */
	private long entryIndex;
	private ArchiveWriter writer;
	private boolean headerWritten;
	private EntryOutputStream currentFile;
	private int bufferSize;
	/**
	 * Starts at 1 and is post-incremented, so after putNextEntry takes id 3 the counter holds 4.
	 */
	private long nextFileId;
	private ArchiveDispatcher dispatcher;
	private WorkerPool workerPool;

	public ArchiveArcOutput(OutputStream output, int compressionLevel, String label, boolean encrypt) {
		writer = new ArchiveWriter(output, encrypt);
		writer.setMetadata(label);

		// Workers are twice the processor count, capped at 8 processors.
		int threads = Runtime.getRuntime().availableProcessors();
		if (threads > 8)
			threads = 8;

		workerPool = new WorkerPool(threads * 2);
		workerPool.setListener(writer);

		dispatcher = new ArchiveDispatcher(false);

		// Level 0 stores data unchanged; any other level, e.g. 6, is passed to deflate.
		if (compressionLevel == 0) {
			dispatcher.setCompression(StoreMethod.instance);
		}
		else {
			dispatcher.setCompression(new DeflateMethod(compressionLevel));
		}

		dispatcher.setThreads(threads);
		dispatcher.addListener(workerPool);

		headerWritten = false;
		currentFile = null;
		bufferSize = 64 * 1024;
		nextFileId = 1;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setThreads(int count) throws IOException {
		// the pool being replaced hands on what it holds and stops
		workerPool.shutdown();
		// The new pool is twice count in size, without the processor cap the constructor applies.
		workerPool = new WorkerPool(count * 2);
		workerPool.setListener(writer);
		dispatcher.setThreads(count);
		dispatcher.addListener(workerPool);
	}

	public void writeHeader() throws IOException {
		// The header is written at most once. getWriter and putNextEntry both trigger it.
		if (headerWritten == false) {
			writer.writeHeader();

			headerWritten = true;
		}
	}

	public ArchiveWriter getWriter() throws IOException {
		writeHeader();
		return writer;
	}

	@Override
	public void putNextEntry(String name, String mimeType, long length) throws IOException {
		writeHeader();

		// If there is already a file being written ...
		if (currentFile != null) {
			// An entry that is still open is closed before the new one starts.
			currentFile.close();
			currentFile = null;
		}

		EntryName en = (name == null) ? null : new EntryName(name);

		// Directory mime types get an EntryInfo with the extra true flag.
		if (MimeTypes.matchesDirectory("//DIRECTORY//", mimeType)) {
			currentFile = new EntryOutputStream(
					0, // id,
					new EntryInfo(nextFileId(), en, mimeType, length, true),
					bufferSize); // blockSize
		}
		else {
			currentFile = new EntryOutputStream(
					0, // id,
					new EntryInfo(nextFileId(), en, mimeType, length),
					bufferSize); // blockSize
		}

		currentFile.setDispatcher(dispatcher);
	}

	protected long nextFileId() {
		return nextFileId++;
	}

	protected void addEntry(long fileId) {
		IndexRecord entry = new IndexRecord(
				++entryIndex,
				new EntryInfo(
						fileId, //long id,
						null, // EntryName name,
						null, // String mimeType,
						0 // long length
				),
				-1);
		workerPool.submit(entry, null);
	}

	@Override
	public OutputStream getOutputStream() {
		return currentFile;
	}

	@Override
	public void closeEntry() throws IOException {
		if (currentFile == null) {
			return;
		}

		currentFile.close();
		// The entry's id is nextFileId - 1: if putNextEntry took 3, the counter is 4 here and 3 is
		// submitted with the CRC.
		workerPool.submitEntry(nextFileId - 1, currentFile.getCrc());
		currentFile = null;
	}

	@Override
	public void close() throws IOException {
		closeEntry();
		dispatcher.close();

		// A dispatcher error aborts the pool; otherwise the pool shuts down normally.
		if (dispatcher.hasError()) {
			workerPool.abort();
		}
		else {
			workerPool.shutdown();
		}

		// writer is cleared at the end of close, so a second close stops here.
		if (writer == null) {
			return;
		}

		try {
			writer.close();
			writer.finish();
		}
		catch (Throwable t) {
			// Writer failures are ignored when the dispatcher already failed and rethrown
			// otherwise; writer is cleared in either case.
			if (dispatcher.hasError()) {
				// ignore error
			}
			else {
				throw t;
			}
		}
		finally {
			writer = null;
		}
	}
}
