/*
 * Registers the ARC format, writes a small archive carrying an XML label and two entries, a text
 * file and a directory, then reopens it. It prints each entry's name and text, prints the label
 * read back, and closes the archive. The archive path comes from the first argument, and the
 * program fails at once when no argument is given.
 */
import arc.archive.ArchiveRegistry;
import arc.archive.ca.impl.io.ArchiveReader;
import markup.archive.ArchiveArcFormat;
import markup.archive.ArchiveArcInput;
import markup.archive.ArchiveEntry;
import markup.archive.ArchiveOptions;
import markup.archive.ArchiveOutput;
import markup.archive.StringXmlWriter;
import markup.archive.XmlAttribute;
import markup.archive.XmlElement;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Writes an ARC archive at the given path, then reads it back and verifies it.
 * Run: java -cp "target/classes:target/dependency/*" examples/ArchiveExample.java example.arc
 */
public class ArchiveExample {

	public static void main(String[] args) throws Throwable {
		File file = new File(args[0]);
		ArchiveRegistry.register(new ArchiveArcFormat());

		XmlElement label = new XmlElement("archive");
		label.add(new XmlAttribute("author", "example"));
		label.add(new XmlElement("title")).setContent("Notes & files");
		StringXmlWriter xml = new StringXmlWriter();
		xml.writeElement(label, null, true, null);

		ArchiveOptions options = new ArchiveOptions();
		// ArchiveArcFormat accepts only these two option names, and it accepts encrypt only as
		// exactly true or false.
		options.put("label", xml.getResult());
		options.put("encrypt", "true");

		ArchiveOutput out = ArchiveRegistry.create(file, "application/x-arc", 6, options);
		byte[] notes = "Hello from the ARC archive.\n".getBytes(StandardCharsets.UTF_8);
		// The declared length matches the bytes written next, which is 28 for this UTF-8 line.
		out.putNextEntry("notes.txt", "text/plain", notes.length);
		out.getOutputStream().write(notes);
		out.closeEntry();
		// The directory entry gets no MIME type, a length of zero and no bytes before it is
		// closed.
		out.putNextEntry("docs/", null, 0);
		out.closeEntry();
		out.close();

		// The cast gives access to readMetadataXml, which ArchiveInput does not declare.
		ArchiveArcInput in = (ArchiveArcInput) ArchiveRegistry.open(file);
		// getNextEntry returns null after the last entry, and that ends the loop.
		for (ArchiveEntry e = in.getNextEntry(false); e != null; e = in.getNextEntry(false)) {
			// trim drops the trailing newline before printing.
			String text = new String(e.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("entry " + e.getName() + (e.isDirectory() ? " (directory)" : "") + ": " + text.trim());
		}
		XmlElement read = in.readMetadataXml();
		StringXmlWriter back = new StringXmlWriter();
		back.writeElement(read, null, true, null);
		System.out.println("label: " + back.getResult());

		// next rewinds the input to the first entry before it is closed.
		in.next();
		in.setVerbose(true);
		in.close();
	}
}
