package arc.archive.ca.impl.io;

import markup.archive.IndexRecord;
import markup.archive.ArchiveListener;
import markup.archive.EntryInfo;
import markup.archive.ReadTask;
import markup.archive.ReadOptions;
import markup.archive.ReadCallback;
import markup.archive.ReaderWorker;
import markup.archive.IndexItem;
import markup.archive.ArchiveIndex;
import markup.archive.TocPart;
import markup.archive.ArchiveSource;
import markup.archive.StopCondition;
import markup.archive.ByteReader;
import markup.archive.EntryName;
import markup.archive.ListUtil;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.zip.CRC32;

public class ArchiveReader {

	private ArchiveSource source;
	private ArchiveListener handler;
	private long startOffset;
	private int version;
	private long modificationDate;
	private CRC32 crc;
	private String label;
	
	private byte[] buffer;
	private EntryInfo currentEntry;
	private List workers;
	private Stack idleWorkers;
	private int activeWorkers;
	private ArchiveIndex toc;
	private long pendingSkip;
	private boolean verifyCrc;
	private boolean tocEnabled;
	private Charset charset;
	private boolean busy;
	private int waiters;
	private long currentOffset;
	
	/**
	 * Constructs an archive reader for an archive
	 * that is stored at file position 0
	 * 
	 * @param source the source to read the data from
	 */
	public ArchiveReader(ArchiveSource source) {
		this(source, 0, 0);
	}

	/**
	 * Constructs an archive reader for an archive
	 * that is stored at the given <code>startOffset</code> 
	 * and version.
	 * 
	 * @param source the source to read the data from
	 * @param startOffset the offset inside the <code>source</code>
	 *                    where the actual archive starts
	 * @param version the version of the archive (already read by
	 *                someone else)
	 */
	public ArchiveReader(ArchiveSource source, long startOffset, int version) {
		
		this.source = source;
		this.startOffset = startOffset;
		this.version = version;

		this.modificationDate = 0;
		this.crc = null;
		this.label = null;
		
	    // large enough to read any header
		this.buffer = new byte[44];
		
		// allows us to see if we are in the middle of reading
		// an entry
		this.currentEntry = null;

		// used to manage worker threads
		this.workers = null;
		
		// null means no TOC has been read or created yet
		this.toc = null;
		
		// bytes still to skip before the next chunk
		this.pendingSkip = 0;
		
		// by default, always verify if the CRC is available
		this.verifyCrc = true;
		
		// enabled by default
		this.tocEnabled = true;
		
		// set when the header is read
		this.charset = null;
	}

	public void setHandler(ArchiveListener handler) {
		this.handler = handler;
	}

	public void setVerifyCrc(boolean verifyCrc) {
		this.verifyCrc = verifyCrc;
	}

	public void setTocEnabled(boolean tocEnabled) {
		this.tocEnabled = tocEnabled;
	}

	public int getVersion() {
		return version;
	}

	public long getModificationDate() {
		return modificationDate;
	}

	/**
	 * Was a CRC been stored with this archive?
	 * 
	 * @return true if enabled, otherwise false
	 */
	public boolean hasCrc() {
		return crc != null;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Parses the archive header
	 */
	public void readHeader() {
		// The charset must be set before readArchiveInfo decodes the label.
		charset = Charset.forName("UTF8");
		// A start offset of 0 means the archive begins at the start of the source, so the magic
		// and version are read here; otherwise the caller has already read them.
		if (startOffset == 0)
		  readArchiveInfo(true);
		else
		  readArchiveInfo(false);
	}
	
	public synchronized void close() throws IOException {
		// stop any active worker threads
		if (workers != null) {
			for (Iterator it = workers.iterator();it.hasNext();) {
				((ReaderWorker)it.next()).stop();
			}
			workers = null;
		}
		// wait until all worker threads finished
		while (activeWorkers > 0) {
			try {
				this.wait();
			} catch (Throwable tx) {
			}
		}

		if (source != null) {
			// we need to lock against the data reading thread
			acquire();
			try {
				source.close();
				source = null;
			} finally {
				release();
			}
		}
	}
	
	public boolean isTocEnabled() {
		return tocEnabled;
	}
	
	/**
	 * Loads the TOC without parsing the whole archive
	 * 
	 * @return the TOC, or null if none could be read
	 */
	@SneakyThrows
	public ArchiveIndex loadToc() {
		
		if (!tocEnabled)
		  return null;
		
		if (toc != null)
		  return toc;
		
		if (!source.isAvailable())
		  return null;
		
		// we want to lock now, as we might move around in the file
		acquire();
		try {
			// save current position, and then reset once done!
			long pos = source.position();
			try {
	
				// step 1: get the last entry!
				source.seek(source.length()-32);
	
				List parts = new ArrayList();
	
				// read all toc parts
				byte[] buf = new byte[32];
				if (!readFully(buf, 32))
				  return null;
				int type = ByteReader.readInt(buf,0);
				long ptr = ByteReader.readLong(buf, 8);
				long entries = ByteReader.readLong(buf, 24);
				long firstOffset = ByteReader.readLong(buf, 16);
				if (type != 5)
				  throw new Exception("Unexpected Chunk Type. Expected LAST_TOC_ENTRY, found "+type);
	
				buf = new byte[20];
				// Each TOC part starts with 20 bytes: type int at 0, offset of the previous part
				// at 8 and item count at 16; the chain ends at an offset of 0 or less.
				while (ptr > 0) {
					source.seek(ptr);
					if (!readFully(buf, 20))
					  return null;
					long partOffset = ptr;
					type = ByteReader.readInt(buf, 0); // type
					ptr = ByteReader.readLong(buf, 8);
					int num = ByteReader.readInt(buf, 16);
					if (type != 4)
					  throw new Exception("Unexpected Chunk Type. Expected TOC_ENTRY, found "+type);
					parts.add(new TocPart(this,partOffset,num));
				}
	
				// create the real TOC
				if (parts.size() > 0) {
					// Parts were collected walking backward from the end, so reversing puts them
					// in file order.
					Collections.reverse(parts); // revert the order
					toc = new ArchiveIndex(parts);
					toc.setOffset(firstOffset);
					toc.setEntryCount(entries);
				}
			} finally {
				// The position is restored even on a null return, so sequential reading carries on
				// where it was.
				source.seek(pos);
			}
		} finally {
			release();
		}
		return toc;
	}
	
	/**
	 * Loads a single TOC entry, located at a specific location
	 * 
	 * @param offset the offset in bytes from the beginning of the location
	 * @return a list of Index Items
	 */
	@SneakyThrows
	public List readTocAt(long offset) {

		acquire();
		try {
			// the position is restored, as in loadToc, so sequential reading carries on where it was
			long pos = source.position();
			try {
				source.seek(offset);
				
				if (!readFully(buffer,8))
				  throw new Exception("Unexpected end of stream: "+offset);
		
				return parseTocEntries(); 
			} finally {
				source.seek(pos);
			}
		} finally {
			release();
		}
	}
	
	/**
	 * Reads a single TOC chunk; used to sequentially scan the TOC
	 * undefined if not at the beginning of a chunk TOC
	 * 
	 * @return a list of IndexItems
	 */
	private List readTocPart() {

		acquire();
		try {
  		  return parseTocEntries();	
		} finally {
			release();
		}
	}

	@SneakyThrows
	private List parseTocEntries() {
		if (!readFully(buffer,12))
		  throw new Exception("Unexpected end of stream");
		
		// These 12 bytes follow the 8-byte chunk header: the previous-part offset long, then the
		// item count.
		int itemCount = ByteReader.readInt(buffer, 8);
		
		List items = new ArrayList();
		
		for (int i=0;i<itemCount;i++) {

			// Each item is a fixed 40 bytes: id, chunk, chunks and size longs, then name and label
			// length ints, followed by the name and label bytes.
			if (!readFully(buffer,40))
			  return null;
			
			long id    = ByteReader.readLong(buffer, 0);
			long chunk = ByteReader.readLong(buffer, 8);
			long chunks = ByteReader.readLong(buffer, 16);
			long size   = ByteReader.readLong(buffer, 24);
			int namelen = ByteReader.readInt(buffer, 32);
			int labellen= ByteReader.readInt(buffer, 36);

			byte[] name = null;
			// A zero name length gives a null name, while a zero label length gives an empty
			// label, since readBytes(0) returns an empty array.
			if (namelen != 0) {
				name = readBytes(namelen);
				if (name == null)
				  return null;
			}
			byte[] label = readBytes(labellen);
			if (label == null)
			  return null;

			EntryName entryName = (name == null) ? null : new EntryName(new String(name,charset));
			EntryInfo info = new EntryInfo(id,entryName,new String(label,charset),size);
			IndexItem item = new IndexItem(info,chunk,chunks,size);
			items.add(item);
		}
		return items;
	}
		
	/**
	 * Reads the next chunk
	 * 
	 * @return chunk information, null if at end of archive
	 * @throws CRCError if enabled and the chunk CRC is invalid
	 */
	public IndexRecord readChunk(ReadOptions opts) {
		
		acquire();
		try {
		  return readNextChunk(opts);
		} finally {
			release();
		}
	}
	
	@SneakyThrows
	private IndexRecord readNextChunk(ReadOptions opts) {
		
		// A chunk returned with ReadOptions.NOTHING leaves its data in the stream, so the data
		// must be skipped before the next header can be read.
		if (pendingSkip > 0) {
			skipBytes(pendingSkip);
			pendingSkip = 0;
		}
		
		// min chunk len
		if (!readFully(buffer,8))
		  return null;
		
		// The size in the 8-byte chunk header includes those 8 bytes, hence size - 8 below.
		int type = ByteReader.readInt(buffer, 0);
		int size = ByteReader.readInt(buffer, 4);
		
		switch (type) {
			case 1:
  		  	    return readEntryChunk(size - 8, opts);
			case 2:
				return readMiddleChunk(size - 8, opts);
			case 3:
				return readLastChunk();
			case 4:
				// we skip this, and continue reading
				skipBytes(size - 8);
				return readNextChunk(opts);
			case 5:
				// end of archive
				return null;
			default:
				throw new Exception("Invalid chunk type found: "+type);				
		}
	}
	
	@SneakyThrows
	public void processChunk(IndexRecord chunk) {

		if (chunk.getSize() == 0) {
			// no more to see!
			pendingSkip = 0;
			return;
		}
		
		byte[] data = readBytes(chunk.getSize());
		if (data == null)
		  throw new Exception("Unexpected end of stream");
		
		chunk.updateData(chunk.getId(),data, chunk.getSize());
		pendingSkip = 0;			
	}
	
	public void skipChunk(IndexRecord chunk, boolean fireEvent) {

		skipBytes(chunk.getSize());		
		pendingSkip = 0;
		if (fireEvent) {
			// pass the skipped chunk on to the handler
			handler.onChunk(chunk,null);
		}
	}

	@SneakyThrows
	private void skipBytes(long n) {

		long toGo = n;
		while (toGo > 0) {
			// skip may skip fewer bytes than asked, so it is repeated until n bytes are gone.
			long l = source.skip(toGo);
			toGo = toGo - l;
			if (toGo > 0)
			  Thread.yield();
		}
	}

	public void dispatchChunk(IndexRecord chunk) {
		acquire();
		try {
			// Records created after this point take this offset.
			currentOffset = chunk.getOffset();
			handler.onChunk(chunk,null);
		} finally {
			release();
		}
	}
	
	/**
	 * The claim is a busy flag rather than a held monitor, so it can span calls and threads:
	 * readAsync claims on the caller's thread and readEntry releases on a worker thread. It is not
	 * reentrant, so a thread holding the claim must not call a public method that acquires again.
	 */
	private synchronized void acquire() {
		if (busy) {
			waiters++;
			try {
				while (busy) {
					try {
						this.wait();
					} catch (Throwable tx) {
					}
				}
			} finally {
				waiters--;
			}
		}
		// safe to claim
		busy = true;
	}

	private synchronized void release() {
		busy = false;
		// tell waiters we're free
		if (waiters > 0) {
		  this.notifyAll();
		}
	}
	
	public void readAsync(IndexRecord chunk, StopCondition stopCondition, ReadCallback callback) {
		// worker will 'claim' the reader via acquire()
		acquire();
		try {
		  runTask(new ReadTask(this,chunk,stopCondition,callback));
		} catch (Throwable tx) {
			release();
			throw tx;
		}
	}
	
	private void readEntry(IndexRecord chunk, StopCondition stopCondition) {
		try {
			// read the chunk data unless it is a first chunk
			if (!chunk.isFirstChunk())
			  processChunk(chunk);
			handler.onChunk(chunk,stopCondition);
			// now read until LAST CHUNK is seen
			chunk = readNextChunk(ReadOptions.READ);
			while (chunk != null) {
				// check if we should stop
				if (stopCondition.isStopped()) {
					// bye
					return;
				}
				// there are more chunks for this entry, continue
				handler.onChunk(chunk,stopCondition);
				if (chunk.isLastChunk()) {
					// we're done with this entry!
					return;
				}
				chunk = readNextChunk(ReadOptions.READ);
			}
			return;
			
		} finally {
			release();
		}
	}
	
	public void readChunkDispatch(IndexRecord chunk) {
		handler.onDispatch(chunk);
	}

	@SneakyThrows
	private IndexRecord readEntryChunk(int remaining, ReadOptions opts) {
		
		if (crc == null) {
			// read the rest of the header without crc
			readFully(buffer, 36);
		} else {
			// read the rest of the header with crc
			readFully(buffer, 44);
		}

		// get the other header infos
		long entry = ByteReader.readLong(buffer, 0);
		// Layout after the 8-byte chunk header: entry, chunk and start longs at 0, 8 and 16,
		// flags, order and name length ints at 24, 28 and 32, and the CRC long at 36 only when the
		// archive has one.
		long chunk = ByteReader.readLong(buffer, 8);
		long start = ByteReader.readLong(buffer, 16);
		int flags     = ByteReader.readInt(buffer, 24);
		int order  = ByteReader.readInt(buffer, 28);
		int namelen= ByteReader.readInt(buffer, 32);
		long crc = 0;
		if (this.crc != null)
			crc = ByteReader.readLong(buffer, 36);
		
		// check if we had another entry pending?
		if (currentEntry != null) {
			throw new Exception(
				"Unexpected chunk - expected start of entry - still have entry ["+
				currentEntry.getId()+"]: found: entry="+entry+", chunk="+chunk);			
		}

		// get the name
		byte[] temp = readBytes(namelen);
		if (temp == null)
		  throw new Exception("Unexpected end of stream");
		String name = new String(temp,charset);
		remaining -= namelen;
		// Example without CRC: size 100 gives remaining 92; with namelen 10 that leaves 82, minus
		// the 36 header bytes gives 46 data bytes.
		int dataSize = (this.crc == null) ? remaining - 36 : remaining - 44;
		EntryName entryName = null;
		
		if (name.endsWith("/"))
		  entryName = new EntryName("//DIRECTORY//");

		EntryInfo info = new EntryInfo(entry,entryName,name,start);
		IndexRecord record = new IndexRecord(currentOffset,info,chunk);
		
		record.setLayout(flags,dataSize);
		record.setSequence(order);
		
		// An entry without data leaves currentEntry null, so the next chunk must be another first
		// chunk, and no CRC is checked.
		if (dataSize > 0) {
			// this entry has data, so we now have a current entry
  		    currentEntry = info;
			switch (opts) {
				case READ:
					processChunk(record);
					break;
					
				case SKIP:
					skipChunk(record,true);
					break;
					
				case NOTHING:
					// The data stays unread; it is skipped before the next chunk unless
					// processChunk or skipChunk is called first.
					pendingSkip = record.getSize();
					break;
			}
			// verify if enabled and if there is a CRC
			verifyChunk(record, crc);
		}		
		
		return record;
	}
	
	private IndexRecord readMiddleChunk(int remaining, ReadOptions opts) throws CRCError {

		if (crc == null) {
			// read the rest of the header without crc
			readFully(buffer, 24);
		} else {
			// read the rest of the header with crc
			readFully(buffer, 32);
		}

		// get the other header infos
		long entry = ByteReader.readLong(buffer, 0);
		// Layout: entry and chunk longs at 0 and 8, flags and order ints at 16 and 20, CRC long at
		// 24 when present, so 24 or 32 bytes.
		long chunk = ByteReader.readLong(buffer, 8);
		int flags     = ByteReader.readInt(buffer, 16);
		int order  = ByteReader.readInt(buffer, 20);
		long crc = 0;
		if (this.crc != null)
			crc = ByteReader.readLong(buffer, 24);
		
		if (currentEntry == null) {
			// no first chunk seen for this entry
			throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found middle chunk for: ["+entry+","+chunk+"]");			
		}
		// A middle chunk must belong to the entry whose first chunk was read last.
		if (entry != currentEntry.getId()) {
			throw new AssertionError(
				"Unexpected chunk for entry (id="+currentEntry.getId()+"): found: entry="+entry+", chunk="+chunk);			
		}

		// size of the data after the header
		int dataSize = (this.crc == null) ? remaining - 24 : remaining - 32;
				
		IndexRecord record = new IndexRecord(currentOffset,currentEntry,chunk);
		
		record.setLayout(flags,dataSize);
		record.setSequence(order);
		
		switch (opts) {
			case READ:
				processChunk(record);	
				break;
				
			case SKIP:
				skipChunk(record,true);
				break;
				
			case NOTHING:
				pendingSkip = record.getSize();
				break;
		}

		// verify if enabled and if there is a CRC
		verifyChunk(record, crc);
		
		return record;
	}

	// checks the chunk against the stored CRC, if the archive has one
	private void verifyChunk(IndexRecord record, long crc) throws CRCError {
		if (this.crc != null) {
			// this only makes sense if CRC is enabled on archive
			if (verifyCrc && record.isFirstChunk()) {
				// calculate
				this.crc.reset();
				long c1 = record.updateCrc(this.crc);
				if (c1 != crc) {
					throw new CRCError();
				}
			} else if (verifyCrc) {
				record.verify(crc);
			}
		} 				
	}
	
	private IndexRecord readLastChunk() {
		
		// read the rest of the header without crc
		readFully(buffer, 16);
		
		// get the other header infos
		long entry = ByteReader.readLong(buffer, 0);
		// A last chunk has a 16-byte header and no data or CRC; clearing currentEntry makes the
		// next chunk a first chunk again.
		long chunk = ByteReader.readLong(buffer, 8);

		if (currentEntry == null) {
			// no first chunk seen for this entry
			throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found last chunk for: ["+entry+","+chunk+"]");			
		}
		if (entry != currentEntry.getId()) {
			throw new AssertionError(
				"Unexpected chunk for entry (id="+currentEntry.getId()+"): found: entry="+entry+", chunk="+chunk);			
		}
		
		IndexRecord record = new IndexRecord(currentOffset,currentEntry,chunk);
		
		record.markLast(true);
		currentEntry = null;
		
		return record;
	}
	
	@SneakyThrows
	private void readMagic() {
		
		// 12 bytes: an 8-byte magic value, kept in startOffset, and a 4-byte version.
		byte[] magic = new byte[12];
		readFully(magic, 12);
		startOffset = ByteReader.readLong(magic,0);
		if (startOffset != 132623518077183L)
		  throw new Exception("Not an archive");
		version = ByteReader.readInt(magic, 8);
	}
	
	@SneakyThrows
	private void readArchiveInfo(boolean readMagic) {
				
		if (readMagic)
		  readMagic();
		
		// 13 bytes: modification date long at 0, CRC flag byte at 8 and label length int at 9.
		byte[] header = new byte[13];
		readFully(header, 13);
		
		modificationDate = ByteReader.readLong(header,0);
		boolean checksum = ByteReader.readBoolean(header,8);
		if (checksum)
		  this.crc = new CRC32();
		else
		  crc = null;
		
		int labelLen = ByteReader.readInt(header,9);
		if (labelLen == 0)
		  label = null;
		else {
			byte[] temp = readBytes(labelLen);
			if (temp == null)
			  throw new Exception("Unexpected end of stream");
			label = new String(temp,charset);
		}
	}
	
	@SneakyThrows
	private synchronized boolean readFully(byte[] b, int n) {
		
		int offset = 0;
		int toRead = n;
		while (toRead > 0) {
			int l = source.read(b, offset, toRead);
			if (l == -1) {
				if (offset == 0)
				  return false;
				throw new Exception("Unexpected end of stream");
			}
			offset = offset + l;
			toRead = toRead - l;
		}
		return true;
	}
	
	// reads n bytes, growing the result only as data actually arrives;
	// returns null if the stream ends before any byte was read
	@SneakyThrows
	private synchronized byte[] readBytes(int n) {
		if (n < 0)
		  throw new Exception("Invalid length: "+n);
		// Grows the result as data arrives, at most 8192 bytes per read, so a large length from a
		// damaged archive does not allocate everything up front; n of 0 returns an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(n, 8192));
		byte[] b = new byte[Math.max(1, Math.min(n, 8192))];
		int toRead = n;
		while (toRead > 0) {
			int l = source.read(b, 0, Math.min(toRead, b.length));
			if (l == -1) {
				if (out.size() == 0)
				  return null;
				throw new Exception("Unexpected end of stream");
			}
			out.write(b, 0, l);
			toRead = toRead - l;
		}
		return out.toByteArray();
	}
	
	private synchronized void runTask(Runnable r) {

		if (idleWorkers != null && !idleWorkers.isEmpty()) {
			ReaderWorker worker = (ReaderWorker)idleWorkers.pop();
			worker.assign(r);
		} else {
			ReaderWorker worker = new ReaderWorker(this,r);
			workers = ListUtil.append(workers,worker);
			Thread t = new Thread(worker,"Archive Reader");
			t.start();
			// Counts started threads so close can wait for all of them.
			activeWorkers++;
		}		
	}
	
	public synchronized void recycleWorker(ReaderWorker worker) {
		// Once close has cleared the worker list, finished workers are no longer pooled.
		if (workers == null) // we're shutting down
		  return;
		if (idleWorkers == null)
		  idleWorkers = new Stack();
		idleWorkers.add(worker);
	}
	
	public synchronized void workerFinished(ReaderWorker worker) {
		activeWorkers--;
		if (workers != null) // we're not shutting down
		  workers.remove(worker);
		this.notifyAll();
	}
	
	public boolean tryRewind() {
		if (source.isAvailable()) {
			try {
				// After readHeader has read the magic, startOffset holds the magic value, so this
				// seeks past the 12 magic and version bytes.
				if (startOffset == 0)
				  seek(0);
				else
				  seek(12); // magic + version
				return true;
			} catch (Throwable tx) {
				return false;
			}
		}
		return false;
	}

	public void seek(long pos) {
		
		acquire();
		try {
		  source.seek(pos);
		  // State tied to the old position no longer applies, so any pending skip and open entry
		  // are dropped.
		  pendingSkip = 0;
		  currentEntry = null; // should be okay, forcing client behaviour
		} finally {
			release();
		}
	}

	@SneakyThrows
	public long verifyArchive(boolean verbose) {

		// Entry ids are expected to start at 1 and chunk ids at 0 within each entry, both
		// increasing by one.
		long expectedEntryId = 1;
		long expectedChunkId = 0;
		long entryCount = 0;
		long chunkCount = 0;
		
		boolean missingLast = false;
		boolean moreChunks = true;
		boolean tocFound = false;
		long tocArchiveEntries = 0;
		long lastTocEntry = -1;
		
		      while (moreChunks) {
		    	  long offset = source.position();
				  if (!readFully(buffer, 8))
				      break;
				  int type = ByteReader.readInt(buffer, 0);
				  int size = ByteReader.readInt(buffer, 4);
				  IndexRecord record = null;
				  switch (type) {
				    case 1:
						chunkCount++;
						record = readEntryChunk(size - 8, ReadOptions.READ);
						if (verbose) {
							EntryInfo info = record.getInfo();
							System.out.println("Checking: ["+info.getId()+"]: "+info.getStart()+", size="+info.getSize());
						}
					    break;
				    case 2:
						chunkCount++;
						record = readMiddleChunk(size - 8, ReadOptions.READ);
					    break;
				    case 3:
						chunkCount++;
						record = readLastChunk();
					    break;
				    case 4:
				    	List items = readTocPart();
				    	if (items == null)
				    	  throw new Exception("Could not read TOC part");
				    	tocArchiveEntries += items.size();
				    	lastTocEntry = offset;
				    	break;
				    case 5:
				    	// After the 8-byte header: last TOC part offset at 0, first TOC offset at
				    	// 8, entry count at 16, matching the trailer read by loadToc.
				    	if (!readFully(buffer,24))
				    	  throw new Exception("Last TOC has not been properly written");
				    	long last = ByteReader.readLong(buffer, 0);
				    	// offset of the first TOC entry, not checked
				    	ByteReader.readLong(buffer, 8);
				    	long entries = ByteReader.readLong(buffer, 16);
				    	
				    	if (last != lastTocEntry) {
				    		throw new Exception("Last TOC does not refer to the offset of the last TOC entry. Expected "+lastTocEntry+", but found: "+last);
				    	}
				    	if (entries != entryCount) {
				    	    throw new Exception("Last TOC has incorrect number of entries. Expected "+entryCount+", but found: "+entries);
				    	}
				    	
				    	moreChunks = false;
				    	tocFound = true;
					    break;
				    default:
				  }

                  if (record != null) {
      		        if (record.getInfo().getId() != expectedEntryId || record.getChunkId() != expectedChunkId) {
      		        	throw new Exception("Unexpected chunk: expected entry [eid="+expectedEntryId+", cid="+expectedChunkId+"] but found: [eid="+record.getInfo().getId()+", cid="+record.getChunkId()+"]");
      		        }
      		        // A chunk that both starts and ends an entry counts once and needs no last
      		        // chunk.
      		        if (record.isEntryEnd()) {
      		    	   entryCount++;
      		    	   expectedEntryId++;
      		    	   expectedChunkId = 0;
      		    	   missingLast = false;
      		        } else if (record.isEntryStart()) {
      		    	   entryCount++;
      		    	   expectedChunkId++;
      		    	   missingLast = true;
      		        } else if (record.isLastChunk()) {
      		    	   expectedEntryId++;
      		    	   expectedChunkId = 0;
      		    	   missingLast = false;
      		        } else {
      		      	   expectedChunkId++;
      		        }
                  }
		      }

		if (missingLast)
			throw new Exception("Last chunk not found for entry: [eid="+expectedEntryId+", cid="+expectedChunkId+"]");
		if (!tocFound)
			throw new Exception("Last TOC chunk not found");
		if (tocArchiveEntries != entryCount)
		  throw new Exception("TOC does not contain the correct number of entries. Expected "+entryCount+", but TOC contains: "+tocArchiveEntries);

		if (verbose) {
			System.out.println("Archive has no detectable errors (is good):");
			System.out.println("  Number of entries: "+entryCount);
			System.out.println("  Number of chunks:  "+chunkCount);
		}
		return entryCount;
	}

	/**
	 * Runs readEntry, which releases the claim taken by readAsync.
	 */
	public static void readInto(ArchiveReader reader, IndexRecord chunk, StopCondition stopCondition) {
		reader.readEntry(chunk,stopCondition);
	}

	/**
	 * A chunk's data does not match the CRC stored with it.
	 */
	public static class CRCError extends IOException {

		public CRCError() {
			super("CRC mismatch: the archive is damaged");
		}
	}
}
