/*
 * Reads entries from an archive through an ArchiveReader whose chunk callbacks go to a dispatcher,
 * then to a worker pool whose listener adds chunks to the current entry. The constructor builds
 * that pipeline and reads the first header at once through ensureInitialized. getNextEntry reads
 * the next chunk; if it does not start an entry, it either jumps through the table of contents or
 * skips chunks until one does. getEntry takes that sequential path when the requested id is the
 * next one, and otherwise seeks through the index. Entries found here get a sequence id from
 * writeEntryRecord, and close shuts down reader, pool and dispatcher once.
 */
package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A class to read from an Archive ARC Format file.
 */
public class ArchiveArcInput extends ArchiveInput {
	private ArchiveReader reader;
	private ArchiveDispatcher dispatcher;
	private boolean initialized;
	/**
	 * Package-visible so ArchiveArcInputListener can add incoming chunks to it; getNextEntry and
	 * getEntry replace it.
	 */
	ArchiveReaderEntry currentEntry;
	private WorkerPool workerPool;
	private boolean closed;
	/**
	 * Last sequence id issued by writeEntryRecord; it starts at 0, so the first id handed out is
	 * 1.
	 */
	private long nextId;

	public ArchiveArcInput(ArchiveSource source) {
		this(source, false);
	}

	/**
	 * When strict, the reader is built with the extra arguments shown; otherwise it is built from
	 * the source alone.
	 */
	public ArchiveArcInput(ArchiveSource source, boolean strict) {
		if (strict)
			reader = new ArchiveReader(source, 132623518077183L, 3);
		else
			reader = new ArchiveReader(source);

		dispatcher = null;
		initialized = false;
		currentEntry = null;
		closed = false;

		// Runs at construction, so initialized is already true when next() first runs, and next()
		// re-reads a header after each successful rewind.
		ensureInitialized();

	}

	public String getMetadataText() {
		return reader.getLabel();
	}

	public Date getModificationDate() {
		return new Date(reader.getModificationDate());
	}

	public int getVersion() {
		return reader.getVersion();
	}

	public boolean isEncrypted() {
		return reader.hasCrc();
	}

	public void setStrict(boolean enabled) {
		reader.setVerifyCrc(enabled);
	}

	public void setLenient(boolean enabled) {
		reader.setTocEnabled(enabled);
	}

	/**
	 * Returns null when the reader has no label; otherwise it parses the label text as XML and
	 * returns the root element.
	 */
	public XmlElement readMetadataXml()
			throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {
		if (reader.getLabel() == null)
			return null;

		XmlDoc doc = new XmlDoc();
		doc.parse(new StringReader(reader.getLabel()));
		return doc.root();
	}

	@Override
	public boolean next() {
		if (reader.tryRewind()) {
			if (initialized)
				reader.readHeader();

			// Invalidate current entry marker
			setCurrentIndex(-1);

			return true;
		}

		return false;
	}

	@Override
	public boolean hasNext() {
		// Answers from the reader's table-of-contents flag rather than by looking ahead in the
		// stream.
		return reader.isTocEnabled();
	}

	@Override
	public long getSize(boolean compressed) throws IOException {
		ArchiveIndex toc = reader.loadToc();

		// Without an index, the size comes from the base class.
		if (toc == null) {
			return super.getSize(compressed);
		}

		return toc.getSize();
	}

	/**
	 * Returns -1 when no index can be loaded, else the offset the index reports.
	 */
	public long getCurrentSize() {
		ArchiveIndex toc = reader.loadToc();
		if (toc == null)
			return -1;

		return toc.getOffset();
	}

	/**
	 * Gets the next entry.
	 *
	 * @return the next entry, or null if there is none.
	 */
	@Override
	public ArchiveEntry getNextEntry(boolean metaOnly) {
		ensureInitialized();

		// First, try to read entry from current reader position
		IndexRecord ri = reader.readChunk(ReadOptions.NOTHING);

		// Couldn't find anything, reached end of file
		if (ri == null) {
			return null;
		}

		// A chunk that begins an entry is used as it is and tagged with a new sequence id.
		if (ri.isEntryStart()) {
			long id = writeEntryRecord(ri.getInfo().getId());
			ri.setEntryId(id);
		}
		else {

			// Didn't read the start of a new entry... either use the index, if
			// there is one, or fast-forward the stream

			ArchiveIndex toc = reader.loadToc();

			// If we have an Index
			if (toc != null) {
				// Looks up the item one past the current index, e.g. current index 4 asks the
				// index for 5; no item means no more entries.
				IndexItem i = toc.find(getCurrentIndex() + 1);

				if (i == null) {
					return null;
				}

				long id = writeEntryRecord(i.getInfo().getId());

				// Moves to the item's stored position and reads again, so the entry starts at the
				// indexed chunk instead of wherever the stream stood.
				reader.seek(i.getPosition());
				ri = reader.readChunk(ReadOptions.NOTHING);

				if (ri == null) {
					return null;
				}
				ri.setEntryId(id);
			}

			// No index, so we need to fast-forward
			else {

				// Without an index, chunks are skipped one at a time until an entry start;
				// reaching the end returns null.
				while (!ri.isEntryStart()) {
					reader.skipChunk(ri, false);

					ri = reader.readChunk(ReadOptions.NOTHING);

					if (ri == null) {
						return null;
					}
				}

				long id = writeEntryRecord(ri.getInfo().getId());
				ri.setEntryId(id);
			}

		}

		// The new entry becomes the one the listener feeds chunks into before finishEntry is
		// called on it.
		currentEntry = new ArchiveReaderEntry(reader, ri);
		finishEntry();
		return currentEntry;
	}

	// Hands a record for the given entry to the reader and returns its new sequence id
	private long writeEntryRecord(long id) {
		// Pre-increment, so ids run 1, 2, 3 across getNextEntry and getEntry.
		long newId = ++nextId;

		// The record carries only the source entry id; name and mime type are null, length is 0
		// and the last argument is -1.
		IndexRecord entry = new IndexRecord(
				newId,
				new EntryInfo(
						id, //long id,
						null, // EntryName name,
						null, // String mimeType,
						0 // long length
				),
				-1);

		reader.processChunk(entry);
		return newId;
	}

	@Override
	public ArchiveEntry getEntry(long id) {
		ensureInitialized();
		// With no open or unfinished entry and a request exactly one past the current index
		// (current 2, request 3), the sequential path is used instead of seeking.
		if ((currentEntry == null || currentEntry.isFinished()) && getCurrentIndex() == id - 1) {
			return getNextEntry(false);
		}

		ArchiveIndex toc = reader.loadToc();
		if (toc == null) {
			// With no index, random access is left to the base class.
			return super.getEntry(id);
		}

		IndexItem i = toc.find(id);

		if (i == null) {
			return null;
		}

		long newId = writeEntryRecord(i.getInfo().getId());

		reader.seek(i.getPosition());
		IndexRecord ri = reader.readChunk(ReadOptions.NOTHING);

		if (ri == null) {
			return null;
		}

		ri.setEntryId(newId);

		currentEntry = new ArchiveReaderEntry(reader, ri);
		// Unlike getNextEntry, this path sets the current index to the requested id directly.
		super.setCurrentIndex(id);

		return currentEntry;
	}

	public ArchiveIndex getIndex() {
		return reader.loadToc();
	}


	private void ensureInitialized() {
		if (initialized == false) {
			// Workers are twice the processor count, capped at 8 processors, so at most 16; for
			// example 4 processors gives 8 workers.
			int threads = Runtime.getRuntime().availableProcessors();
			if (threads > 8)
				threads = 8;

			workerPool = new WorkerPool(threads * 2);
			workerPool.setListener(new ArchiveArcInputListener(this));

			dispatcher = new ArchiveDispatcher(true);
			dispatcher.addListener(workerPool);

			// Installed before the first header is read, so chunks the reader reports from then on
			// pass through the dispatcher to the pool.
			reader.setHandler(dispatcher);

			// Read the first header
			reader.readHeader();

			initialized = true;
		}
	}

	/**
	 * Does nothing without a current entry; otherwise takes a file id from the output, registers
	 * the output's writer as a target of the current entry under that id, then records the entry
	 * in the output.
	 */
	public void writeEntry(ArchiveArcOutput out) throws IOException {
		if (currentEntry == null) {
			return;
		}

		long newId = out.nextFileId();
		addTarget(newId, out.getWriter());
		out.addEntry(newId);
	}

	public void addTarget(long newId, ArchiveListener d) {
		if (currentEntry == null) {
			return;
		}
		currentEntry.addTarget(newId, d);
	}

	public void setVerbose(boolean enabled) {
		reader.verifyArchive(enabled);
	}

	@Override
	public void finalize() throws Throwable {
		// If the input was never closed, prints a warning and closes it, and any error is
		// swallowed.
		super.finalize();

		try {
			if (closed == false) {
				System.err.println("WARNING: ArchiveArcInput was not closed: " + this);
				close();
			}
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void close() throws IOException {
		// Later calls return at once; closed is set only after every step succeeds.
		if (closed) {
			return;
		}

		// The open entry is closed first, then the reader, then the pool, then the dispatcher.
		if (currentEntry != null) {
			currentEntry.close();
		}

		// Close source stream first
		reader.close();

		if (workerPool != null) {
			workerPool.shutdown();
		}

		if (dispatcher != null) {
			dispatcher.close();
		}

		closed = true;
	}
}
