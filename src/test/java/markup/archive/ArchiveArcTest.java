/*
 * Tests the ARC archive format end to end. Archives are written to temporary files with a chosen
 * compression level, CRC flag, label and buffer size. They are then read back through
 * ArchiveArcInput for contents and metadata, or through ArchiveReader for chunks, the table of
 * contents and verification. The cases cover chunking of large entries over one or several writer
 * threads, entries without data, copying between archives, damaged and truncated files, and
 * reading with and without the index.
 */
package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ArchiveArcTest {
	@TempDir
	File dir;

	static byte[] text(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n)
			sb.append("line ").append(sb.length()).append('\n');
		return sb.substring(0, n).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * entries alternates name and bytes; each goes in as text/plain with its exact length, and
	 * block sets the buffer size, which the chunk counts below show to be the data per chunk.
	 */
	File write(int level, boolean crc, String label, int block, Object... entries) throws IOException {
		// Named after the directory's current file count (a0.arc, a1.arc, ...), so several
		// archives in one test do not collide.
		File f = new File(dir, "a" + dir.list().length + ".arc");
		ArchiveArcOutput out = new ArchiveArcOutput(new FileOutputStream(f), level, label, crc);
		out.setBufferSize(block);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] b = (byte[]) entries[i + 1];
			out.putNextEntry((String) entries[i], "text/plain", b.length);
			out.getOutputStream().write(b);
			out.closeEntry();
		}
		out.close();
		return f;
	}

	File sample() throws IOException {
		// Four entries in 100-byte chunks at level 6: 50 bytes, 1000 bytes, a name ending in "/"
		// and an empty file.
		return write(6, false, null, 100, "a.txt", text(50), "big.txt", text(1000), "dir/", new byte[0],
				"empty.txt", new byte[0]);
	}

	static ArchiveArcInput open(File f) throws IOException {
		return new ArchiveArcInput(new FileSource(f));
	}

	static ArchiveReader reader(File f) throws IOException {
		ArchiveReader r = new ArchiveReader(new FileSource(f));
		r.readHeader();
		return r;
	}

	/**
	 * Returns the count verifyArchive reports, which the tests compare to the number of entries
	 * written.
	 */
	static long verify(File f) throws IOException {
		ArchiveReader r = reader(f);
		try {
			return r.verifyArchive(false);
		}
		finally {
			r.close();
		}
	}

	static Map<String, byte[]> readAll(ArchiveInput in) throws IOException {
		Map<String, byte[]> all = new LinkedHashMap<>();
		for (ArchiveEntry e = in.getNextEntry(false); e != null; e = in.getNextEntry(false))
			all.put(e.getName(), e.getInputStream().readAllBytes());
		return all;
	}

	@Test
	void readsEveryKindOfEntryInOrder() throws Exception {
		// Sequential reading gives entries in the order written; the name ending in "/" comes back
		// as a directory with no bytes.
		ArchiveArcInput in = open(sample());
		ArchiveEntry a = in.getNextEntry(false);
		assertEquals("a.txt", a.getName());
		assertEquals(50, a.getSize());
		assertArrayEquals(text(50), a.getInputStream().readAllBytes());
		ArchiveEntry big = in.getNextEntry(false);
		assertArrayEquals(text(1000), big.getInputStream().readAllBytes());
		ArchiveEntry d = in.getNextEntry(false);
		assertEquals("dir/", d.getName());
		assertTrue(d.isDirectory());
		assertEquals(0, d.getInputStream().readAllBytes().length);
		ArchiveEntry empty = in.getNextEntry(false);
		assertFalse(empty.isDirectory());
		// An empty entry that is not a directory is at end of stream at once.
		assertEquals(-1, empty.getInputStream().read());
		assertNull(in.getNextEntry(false));
		in.close();
	}

	@Test
	void levelZeroStoresAndHigherLevelsDeflate() throws Exception {
		// Level 0 stores, so the first chunk has flag 0 and all 800 bytes; level 9 deflates,
		// giving flag 1 and a size other than 800.
		for (int level : new int[] { 0, 9 }) {
			File f = write(level, false, null, 1000, "t", text(800));
			ArchiveReader r = reader(f);
			IndexRecord first = r.readChunk(ReadOptions.READ);
			assertEquals(level == 0 ? 0 : 1, first.getFlags());
			assertEquals(level == 0, first.getSize() == 800);
			r.close();
			ArchiveArcInput in = open(f);
			assertArrayEquals(text(800), readAll(in).get("t"));
			in.close();
		}
	}

	/**
	 * Counts live threads with the name WorkerPool gives its thread, to show none are left running
	 * after close.
	 */
	static long workerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Archive Worker")).count();
	}

	@Test
	void largeEntriesSpanChunksOnAnyNumberOfThreads() throws Exception {
		// With one or three threads, 6400 bytes written 100 at a time through a 64-byte buffer
		// must read back the same.
		for (int threads : new int[] { 1, 3 }) {
			File f = new File(dir, "t" + threads + ".arc");
			ArchiveArcOutput out = new ArchiveArcOutput(new FileOutputStream(f), 1, null, true);
			out.setThreads(threads);
			out.setBufferSize(64);
			out.putNextEntry("big", null, 6400);
			long workers = workerThreads();
			for (int i = 0; i < 6400; i += 100) {
				// Halfway through, at 3200 bytes, the pool is replaced; close must stop the old
				// one as well.
				if (i == 3200)
					out.setThreads(threads);
				out.getOutputStream().write(text(6400), i, 100);
			}
			out.closeEntry();
			out.close();
			// the pool that setThreads replaced mid-entry is stopped too
			assertEquals(workers, workerThreads());

			assertEquals(1, verify(f));
			ArchiveArcInput in = open(f);
			assertArrayEquals(text(6400), readAll(in).get("big"));
			// 6400 / 64 gives the 100 chunks recorded for the single entry.
			assertEquals(100, in.getIndex().find(0).getChunks());
			in.close();
		}
	}

	@Test
	void tocListsEachEntryAtItsFirstChunk() throws Exception {
		File f = sample();
		assertEquals(4, verify(f));
		ArchiveReader r = reader(f);
		ArchiveIndex toc = r.loadToc();
		String[] names = { "a.txt", "big.txt", "dir/", "empty.txt" };
		// a.txt's 50 bytes fit one 100-byte chunk, big.txt's 1000 take 10, and the directory and
		// the empty file have none.
		long[] chunks = { 1, 10, 0, 0 };
		for (int i = 0; i < names.length; i++) {
			IndexItem item = toc.find(i);
			assertEquals(names[i], item.getInfo().getName().getName());
			assertEquals(chunks[i], item.getChunks());
			// Seeks to the entry's first chunk and reads it with NOTHING, leaving its data unread.
			r.seek(item.getPosition());
			IndexRecord first = r.readChunk(ReadOptions.NOTHING);
			assertEquals(names[i], first.getInfo().getLabel());
			// an entry without data is its first chunk alone
			assertEquals(chunks[i] == 0, first.isEntryEnd());
		}
		// Items are numbered from 0, so 4 is past the last entry.
		assertNull(toc.find(4));
		r.close();
	}

	@Test
	void headerCarriesLabelDateVersionAndCrcFlag() throws Exception {
		long before = System.currentTimeMillis();
		// Stored at level 0 with the CRC flag on and an XML label.
		File f = write(0, true, "<meta kind=\"test\"><note>hi</note></meta>", 100, "x", text(10));
		ArchiveArcInput in = open(f);
		assertEquals("<meta kind=\"test\"><note>hi</note></meta>", in.getMetadataText());
		XmlElement meta = in.readMetadataXml();
		assertEquals("meta", meta.getName());
		assertEquals("hi", ((XmlElement) meta.getChildren().get(0)).getContent());
		assertTrue(in.getModificationDate().getTime() >= before);
		assertEquals(3, in.getVersion());
		// The CRC flag is what isEncrypted reports: on here, off for the archive written without
		// it below.
		assertTrue(in.isEncrypted());
		in.close();

		ArchiveArcInput plain = open(write(0, false, null, 100, "x", text(10)));
		// Without a label both the text and the parsed metadata are null.
		assertNull(plain.getMetadataText());
		assertNull(plain.readMetadataXml());
		assertFalse(plain.isEncrypted());
		plain.close();
	}

	@Test
	void entriesLeftOpenAreStillWrittenWhole() throws Exception {
		File f = new File(dir, "open.arc");
		ArchiveArcOutput out = new ArchiveArcOutput(new FileOutputStream(f), 6, null, false);
		out.setBufferSize(64);
		// Neither entry is closed: putNextEntry and close must still finish each, so verify counts
		// 2 and both read back whole.
		out.putNextEntry("one", null, 300);
		out.getOutputStream().write(text(300));
		out.putNextEntry("two", null, 200);
		out.getOutputStream().write(text(200));
		out.close();

		assertEquals(2, verify(f));
		ArchiveArcInput in = open(f);
		Map<String, byte[]> all = readAll(in);
		assertArrayEquals(text(300), all.get("one"));
		assertArrayEquals(text(200), all.get("two"));
		in.close();
	}

	@Test
	void archiveWithoutEntriesOpensAndVerifies() throws Exception {
		// No entries at all: verify gives 0, the size is 0 and the first getNextEntry is null.
		File f = write(6, false, null, 100);
		assertEquals(0, verify(f));
		ArchiveArcInput in = open(f);
		assertEquals(0, in.getSize(false));
		assertNull(in.getNextEntry(false));
		in.close();
	}

	@Test
	void skipsUnreadEntriesWithAndWithoutIndex() throws Exception {
		File f = sample();
		for (boolean lenient : new boolean[] { true, false }) {
			// With setLenient(false) getIndex is null, as the next test shows, so that pass skips
			// without the index.
			ArchiveArcInput in = open(f);
			in.setLenient(lenient);
			// This entry is fetched but never read, so the next call must skip past its data.
			in.getNextEntry(false);
			assertEquals("big.txt", in.getNextEntry(false).getName());
			assertEquals("dir/", in.getNextEntry(false).getName());
			ArchiveEntry last = in.getNextEntry(false);
			assertEquals("empty.txt", last.getName());
			assertNull(in.getNextEntry(false));
			in.close();
		}
	}

	@Test
	void getEntryByIndexWithAndWithoutIndex() throws Exception {
		File f = sample();
		ArchiveArcInput in = open(f);
		assertEquals(4, in.getSize(false));
		assertEquals(4, in.getIndex().getSize());
		assertTrue(in.getCurrentSize() > 1000);
		assertArrayEquals(text(1000), in.getEntry(1).getInputStream().readAllBytes());
		assertEquals("a.txt", in.getEntry(0).getName());
		assertEquals("dir/", in.getEntry(2).getName());
		// An index past the last entry gives null.
		assertNull(in.getEntry(7));
		in.close();

		ArchiveArcInput noIndex = open(f);
		noIndex.setLenient(false);
		assertNull(noIndex.getIndex());
		// Without the index the entry count and current size are unknown and reported as -1.
		assertEquals(-1, noIndex.getSize(false));
		assertEquals(-1, noIndex.getCurrentSize());
		// Entries are still reached by number, even going back from 3 to 1; afterwards next() is
		// true and sequential reading starts again at a.txt.
		assertEquals("empty.txt", noIndex.getEntry(3).getName());
		assertArrayEquals(text(1000), noIndex.getEntry(1).getInputStream().readAllBytes());
		assertTrue(noIndex.next());
		assertEquals("a.txt", noIndex.getNextEntry(false).getName());
		noIndex.close();

		// asking the index for an item leaves sequential reading where it was
		ArchiveArcInput mixed = open(f);
		mixed.getNextEntry(false);
		assertEquals("dir/", mixed.getIndex().find(2).getInfo().getName().getName());
		assertEquals("big.txt", mixed.getNextEntry(false).getName());
		mixed.close();
	}

	@Test
	void writeEntryCopiesIntoAnotherArchive() throws Exception {
		ArchiveArcInput in = open(sample());
		File f = new File(dir, "copy.arc");
		List<Long> added = new ArrayList<>();
		// Records each id addEntry is given, so the copied entries' ids can be matched to their
		// index items below.
		ArchiveArcOutput out = new ArchiveArcOutput(new FileOutputStream(f), 6, null, true) {
			protected void addEntry(long fileId) {
				added.add(fileId);
				super.addEntry(fileId);
			}
		};
		out.putNextEntry("own", null, 20);
		out.getOutputStream().write(text(20));
		out.closeEntry();
		// writeEntry copies each entry as it stands, between an entry written directly and one
		// added after.
		for (ArchiveEntry e = in.getNextEntry(false); e != null; e = in.getNextEntry(false))
			in.writeEntry(out);
		out.putNextEntry("after", null, 5);
		out.getOutputStream().write(text(5));
		out.close();
		in.close();

		// Six entries: own, the four copied from the sample and after.
		assertEquals(6, verify(f));
		ArchiveArcInput copy = open(f);
		Map<String, byte[]> all = readAll(copy);
		assertEquals(List.of("own", "a.txt", "big.txt", "dir/", "empty.txt", "after"), new ArrayList<>(all.keySet()));
		assertArrayEquals(text(1000), all.get("big.txt"));
		assertArrayEquals(text(5), all.get("after"));
		copy.next();
		// Number 3 is dir/, after own, a.txt and big.txt.
		copy.getEntry(3);
		assertTrue(copy.currentEntry.isDirectory());
		// each copy's entry record names the id its chunks were written under
		for (int i = 0; i < 4; i++)
			assertEquals(copy.getIndex().find(i + 1).getInfo().getId(), (long) added.get(i));
		copy.close();
	}

	@Test
	void verifyingReportsCounts() throws Exception {
		ArchiveArcInput in = open(sample());
		PrintStream old = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// setVerbose(true) prints the verification counts to System.out, captured here and
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			in.setVerbose(true);
		}
		finally {
			System.setOut(old);
		}
		// 4 entries: a.txt 1+last, big.txt 10+last, dir/ and empty.txt a first chunk each
		assertTrue(printed.toString().contains("Number of entries: 4"), printed.toString());
		assertTrue(printed.toString().contains("Number of chunks:  15"), printed.toString());
		// After that verification, next() is true and all four entries still read.
		assertTrue(in.next());
		assertEquals(4, readAll(in).size());
		in.close();
	}

	@Test
	void damagedDataFailsItsCrcWhereReadOrVerified() throws Exception {
		byte[] data = text(300);
		// 300 stored bytes in 100-byte chunks with CRCs, so the plain text lies in the file and a
		// flipped bit falls in a known chunk.
		File f = write(0, true, null, 100, "d", data);
		byte[] file = Files.readAllBytes(f.toPath());
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets in the file.
		String all = new String(file, StandardCharsets.ISO_8859_1);
		String body = new String(data, StandardCharsets.ISO_8859_1);
		// Offset 10 damages the first chunk and offset 150 the second.
		for (int at : new int[] { 10, 150 }) {
			byte[] bad = file.clone();
			bad[all.indexOf(body.substring(at, at + 20))] ^= 1;
			File g = new File(dir, "bad" + at + ".arc");
			Files.write(g.toPath(), bad);
			assertThrows(ArchiveReader.CRCError.class, () -> verify(g));

			ArchiveArcInput in = open(g);
			// A bad first chunk already fails getNextEntry; a bad later chunk fails only when the
			// stream reaches it.
			if (at < 100) {
				assertThrows(ArchiveReader.CRCError.class, () -> in.getNextEntry(false));
			}
			else {
				ArchiveEntry e = in.getNextEntry(false);
				assertThrows(ArchiveReader.CRCError.class, () -> e.getInputStream().readAllBytes());
			}
			in.close();

			// with CRC checks off the damaged data is read as it is
			ArchiveArcInput lax = open(g);
			lax.setStrict(false);
			assertEquals(300, readAll(lax).get("d").length);
			lax.close();
		}
	}

	@Test
	void badFilesFailWithoutHanging() throws Exception {
		File junk = new File(dir, "junk.arc");
		// 100 bytes of plain text, which must fail with "Not an archive".
		Files.write(junk.toPath(), text(100));
		Exception e = assertThrows(Exception.class, () -> open(junk));
		assertEquals("Not an archive", e.getMessage());

		File f = write(0, false, null, 100, "big", text(1000));
		File cut = new File(dir, "cut.arc");
		// The copy keeps only the first 500 bytes, ending inside the data; reading must fail with
		// an IOException within 20 seconds rather than wait.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), 500));
		ArchiveArcInput in = open(cut);
		ArchiveEntry entry = in.getNextEntry(false);
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertThrows(IOException.class, () -> entry.getInputStream().readAllBytes()));
		in.close();
	}

	@Test
	void lowLevelReading() throws Exception {
		File f = sample();
		ArchiveReader r = reader(f);
		ArchiveIndex toc = r.loadToc();
		// Reading the table of contents at the index's own offset gives the four items directly.
		List items = r.readTocAt(toc.getOffset());
		assertEquals(4, items.size());
		// Positions the reader at big.txt's first chunk.
		r.seek(((IndexItem) items.get(1)).getPosition());

		List<IndexRecord> got = new ArrayList<>();
		// Both chunk callbacks add to got, and the loop below waits for the chunk -1 end marker
		// that ReadTask dispatches once reading ends.
		r.setHandler(new ArchiveListener() {
			public void onEntry(IndexRecord entry) {
			}

			public void onData(IndexRecord entry, ChunkData data) {
			}

			public void onEvent(ArchiveEvent event) {
			}

			public void onChunk(IndexRecord chunk, StopCondition stop) {
				got.add(chunk);
			}

			public synchronized void onDispatch(IndexRecord chunk) {
				got.add(chunk);
				notifyAll();
			}
		});
		IndexRecord first = r.readChunk(ReadOptions.READ);
		Object[] error = { "none" };
		// The stop condition never stops; "none" marks a callback never called, so null means
		// reading ended without error.
		r.readAsync(first, () -> false, t -> error[0] = t);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			while (got.isEmpty() || got.get(got.size() - 1).getChunkId() != -1)
				Thread.sleep(10);
		});
		assertNull(error[0]);
		// first, 9 middle chunks, the last chunk and the end marker
		assertEquals(12, got.size());
		// Index 10 is the last data chunk, just before the end marker at 11.
		assertTrue(got.get(10).isLastChunk());
		// The reader is left at the next entry's first chunk, dir/.
		assertEquals("dir/", r.readChunk(ReadOptions.NOTHING).getInfo().getLabel());
		r.close();

		// the strict constructor reads on from a source whose magic and version are read
		FileSource src = new FileSource(f);
		src.read(new byte[12], 0, 12);
		ArchiveArcInput in = new ArchiveArcInput(src, true);
		assertEquals(4, readAll(in).size());
		// Once the entries run out, next() is true and reading starts again at a.txt.
		assertTrue(in.next());
		assertEquals("a.txt", in.getNextEntry(false).getName());
		in.close();
	}
}
