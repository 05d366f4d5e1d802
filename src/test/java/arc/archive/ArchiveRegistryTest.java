/*
 * Tests the archive format registry with two formats registered once for the whole class, the
 * second claiming the first's MIME type and extension plus one of each of its own. The tests check
 * which format lookups by type or by extension return. They check that archives made through the
 * registry open again by extension or by a given type, and they check the error messages for
 * unsupported types and extensions and for bad or unknown options.
 */
package arc.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExUnexpectedParameter;
import markup.archive.ArchiveArcFormat;
import markup.archive.ArchiveArcInput;
import markup.archive.ArchiveArcOutput;
import markup.archive.ArchiveEntry;
import markup.archive.ArchiveInput;
import markup.archive.ArchiveOptions;
import markup.archive.ArchiveOutput;
import markup.archive.EntryName;
import markup.archive.MimeType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ArchiveRegistryTest {
	/**
	 * An instance field, so each test gets a directory of its own.
	 */
	@TempDir
	File dir;

	// a second format claiming the ARC MIME type and a type and extension of its own
	static class OtherFormat extends ArchiveArcFormat {
		@Override
		public String[] getMimeTypes() {
			return new String[] { "application/x-arc", "application/x-other" };
		}

		@Override
		public String[] getExtensions() {
			return new String[] { "arc", "oth" };
		}
	}

	/**
	 * Static fields so that the very instances registered below can be compared by identity with
	 * assertSame.
	 */
	static ArchiveArcFormat arc = new ArchiveArcFormat();
	static OtherFormat other = new OtherFormat();

	/**
	 * Runs once before all tests; arc is registered first, and the lookups below expect it to win
	 * the shared type and extension.
	 */
	@BeforeAll
	static void register() {
		ArchiveRegistry.register(arc);
		ArchiveRegistry.register(other);
	}

	@Test
	void findsFormatsInRegistrationOrder() {
		// The shared type resolves to arc; only other declares application/x-other, so that lookup
		// gives other.
		assertSame(arc, ArchiveRegistry.findFormat(new EntryName("application/x-arc")));
		assertSame(other, ArchiveRegistry.findFormat(new EntryName("application/x-other")));
		assertSame(arc, ArchiveRegistry.findFormat("arc"));
		assertSame(other, ArchiveRegistry.findFormat("oth"));
		// Extensions are matched as given: upper-case "ARC" finds no format.
		assertNull(ArchiveRegistry.findFormat("ARC"));
		List types = ArchiveRegistry.getMimeTypes();
		// The shared type must appear only once in the list, though both formats declare it.
		assertEquals(types.size(), types.stream().distinct().count());
		assertTrue(types.contains(new EntryName("application/x-other")));
	}

	@Test
	void createsAndOpensArchives() throws Throwable {
		File f = new File(dir, "made.arc");
		ArchiveOptions options = new ArchiveOptions();
		// The label comes back as the metadata text, and encrypt "true" as isEncrypted, checked
		// below.
		options.put("label", "<l/>");
		options.put("encrypt", "true");
		ArchiveOutput out = ArchiveRegistry.create(f, "application/x-arc", 6, options);
		assertInstanceOf(ArchiveArcOutput.class, out);
		out.putNextEntry("x.txt", "text/plain", 3);
		out.getOutputStream().write("abc".getBytes());
		out.close();

		// Opened by its .arc extension alone.
		ArchiveArcInput in = (ArchiveArcInput) ArchiveRegistry.open(f);
		assertEquals("<l/>", in.getMetadataText());
		assertTrue(in.isEncrypted());
		assertEquals("abc", new String(in.getNextEntry(false).getInputStream().readAllBytes()));
		in.close();

		File g = new File(dir, "noext");
		Files.copy(f.toPath(), g.toPath());
		// A copy without an extension needs an explicit type; other's own type still reads the
		// file, since OtherFormat inherits ArchiveArcFormat.
		ArchiveInput byType = ArchiveRegistry.open(g, new EntryName("application/x-other"));
		ArchiveEntry e = byType.getNextEntry(false);
		assertEquals("x.txt", e.getName());
		byType.close();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Null options and level 0 are accepted, and even an archive with no entries writes more
		// than 25 bytes.
		ArchiveRegistry.create(bytes, "application/x-arc", 0, null).close();
		assertTrue(bytes.size() > 25);
	}

	@Test
	void refusesUnknownTypesAndOptions() throws Exception {
		File f = new File(dir, "noext");
		// With no extension to go by, the type cannot be determined.
		Exception e = assertThrows(Exception.class, () -> ArchiveRegistry.open(f));
		assertEquals("Cannot determine type of archive for file " + f.getAbsolutePath(), e.getMessage());
		e = assertThrows(Exception.class, () -> ArchiveRegistry.open(new File(dir, "x.zip")));
		assertEquals("The archive for extension 'zip' is not supported", e.getMessage());
		MimeType zip = new EntryName("application/zip");
		e = assertThrows(Exception.class, () -> ArchiveRegistry.open(f, zip));
		assertEquals("The archive type 'application/zip' is not supported", e.getMessage());

		// The message lists the registered types, and creating a file for an unsupported type must
		// leave no file behind.
		ArchiveRegistry.ExNotAnArchive na = assertThrows(ArchiveRegistry.ExNotAnArchive.class,
				() -> ArchiveRegistry.create(new ByteArrayOutputStream(), "application/zip", 0, null));
		assertTrue(na.getMessage().startsWith("Cannot read MIME type application/zip as an archive. Expected one of ["));
		assertTrue(na.getMessage().contains("application/x-arc, application/x-other"));
		assertThrows(ArchiveRegistry.ExNotAnArchive.class,
				() -> ArchiveRegistry.create(new File(dir, "z"), "application/zip", 0, null));
		assertFalse(new File(dir, "z").exists());

		ArchiveOptions bad = new ArchiveOptions();
		// "yes" is refused as a value for encrypt, and an unknown key such as colour is refused as
		// unexpected.
		bad.put("encrypt", "yes");
		assertThrows(ExInvalidParameterValue.class,
				() -> ArchiveRegistry.create(new ByteArrayOutputStream(), "application/x-arc", 0, bad));
		ArchiveOptions unknown = new ArchiveOptions();
		unknown.put("colour", "red");
		assertThrows(ExUnexpectedParameter.class,
				() -> ArchiveRegistry.create(new FileOutputStream(new File(dir, "u.arc")), "application/x-arc", 0, unknown));
	}
}
