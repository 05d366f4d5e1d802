package arc.archive;

import markup.archive.ArchiveFormat;
import markup.archive.ArchiveInput;
import markup.archive.ArchiveOptions;
import markup.archive.ArchiveOutput;
import markup.archive.EntryName;
import markup.archive.FileSource;
import markup.archive.MimeType;
import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Static, process-wide registry. Registration order decides which format wins when several claim
 * the same MIME type or extension.
 */
public class ArchiveRegistry {

	/**
	 * A static list of {@link ArchiveFormat} objects.
	 */
	private static List formats = new Vector();

	/**
	 * Registers the given <code>ArchiveFormat</code> object with this registry
	 * so that it can be used to open and create archives.
	 */
	public static void register(ArchiveFormat format) {
		// There is no duplicate check. A format registered twice appears twice, and the earlier
		// entry still wins lookups.
		formats.add(format);
	}

	/**
	 * Iterates over the registered {@link ArchiveFormat} objects and returns the
	 * first that claims that it can handle the specified mime type.
	 */
	public static ArchiveFormat findFormat(MimeType mimeType) {
		for (int i = 0; i < formats.size(); i++) {
			ArchiveFormat format = (ArchiveFormat) formats.get(i);
			String[] formatMimeTypes = format.getMimeTypes();
			// Formats with no MIME type array are skipped. Matching uses exact, case-sensitive
			// String.equals.
			if (formatMimeTypes != null) {
				for (int j = 0; j < formatMimeTypes.length; j++) {
					if (formatMimeTypes[j].equals(mimeType.getName())) {
						return format;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Iterates over the registered {@link ArchiveFormat} objects and returns the
	 * first that claims that it can handle the specified file extension.
	 */
	public static ArchiveFormat findFormat(String ext) {
		for (int i = 0; i < formats.size(); i++) {
			ArchiveFormat format = (ArchiveFormat) formats.get(i);
			String[] formatExts = format.getExtensions();
			if (formatExts != null) {
				for (int j = 0; j < formatExts.length; j++) {
					// Extensions are compared exactly, without a leading dot and with case kept.
					if (formatExts[j].equals(ext)) {
						return format;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns a list of the mime types associated with the installed
	 * <code>ArchiveFormat</code>s.
	 */
	public static List getMimeTypes() {
		Vector ret = new Vector();
		for (int i = 0; i < formats.size(); i++) {
			ArchiveFormat format = (ArchiveFormat) formats.get(i);
			String[] formatMimeTypes = format.getMimeTypes();
			if (formatMimeTypes != null) {
				for (int j = 0; j < formatMimeTypes.length; j++) {
					EntryName mt = new EntryName(formatMimeTypes[j]);
					// Duplicates across formats are dropped using EntryName equality, and
					// first-seen order is kept.
					if (!ret.contains(mt)) {
						ret.add(mt);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Opens the archive file denoted by the given <code>java.io.File</code>
	 * object.  The type of archive is deduced from the file extension.
	 *
	 * @param f         a <code>File</code> object denoting the file to open
	 */
	public static ArchiveInput open(File f) {
		return open(f, null);
	}

	/**
	 * Opens the archive file denoted by the given <code>java.io.File</code>
	 * object.  If the mimeType parameter is not specified (null) then the type
	 * of archive is deduced from the file extension.  Fails if no registered
	 * format handles the type.
	 *
	 * @param f         a <code>File</code> object denoting the file to open
	 * @param mimeType  an optional <code>MimeType</code> object indicating the
	 *                  type of the file.
	 */
	public static ArchiveInput open(File f, MimeType mimeType) {
		try {
			ArchiveFormat format;

			// If no mime type is specified, deduce it from the file extension.
			if (mimeType == null) {
				String ext = null;
				String fileName = f.getName();
				// The last dot decides, so "backup.tar.gz" gives "gz". A name without a dot fails.
				// A trailing dot gives an empty extension.
				int dotPos = fileName.lastIndexOf('.');
				if (dotPos == -1)
					throw new Exception("Cannot determine type of archive for file " + f.getAbsolutePath());
				else
					ext = fileName.substring(dotPos + 1);

				// Once a format matches, the MIME type becomes that format's first listed type.
				format = findFormat(ext);
				if (format == null)
					throw new Exception("The archive for extension '" + ext + "' is not supported");

				// Determine appropriate MIME type, just the first one we can find
				mimeType = new EntryName(format.getMimeTypes()[0]);
			}
			else {
				format = findFormat(mimeType);
				if (format == null)
					throw new Exception("The archive type '" + mimeType.getName() + "' is not supported");
			}

			// The format's strictness is passed on as 1 or 0.
			int strict = format.isStrict() ? 1 : 0;
			return format.openArchive(new FileSource(f), mimeType, strict);
		}
		catch (Throwable t) {
			// Every failure, including the plain Exceptions above, leaves unchanged and unchecked,
			// even though open declares nothing.
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so t is rethrown as it is. The RuntimeException return type only
		// lets callers write "throw sneakyThrow(t)".
		throw (T) t;
	}

	public static String compressionLevel = "compression-level";

	public static ArchiveOutput create(File f, String mimeType, int compression, ArchiveOptions options)
			throws ExNotAnArchive, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {

		EntryName mt = new EntryName(mimeType);
		ArchiveFormat am = findFormat(mt);
		if (am == null) {
			throw new ExNotAnArchive(mimeType);
		}

		// The format is checked first, so an unsupported type throws before the file is opened or
		// truncated.
		FileOutputStream out = new FileOutputStream(f);
		try {
			return am.createArchive(out, mt, compression, null, options);
		}
		catch (Throwable t) {
			out.close();
			throw t;
		}
	}

	public static ArchiveOutput create(OutputStream stream, String mimeType, int compression, ArchiveOptions options)
			throws ExNotAnArchive, ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter, IOException {

		EntryName mt = new EntryName(mimeType);
		ArchiveFormat am = findFormat(mt);
		if (am == null) {
			throw new ExNotAnArchive(mimeType);
		}

		return am.createArchive(stream, mt, compression, null, options);
	}

	/**
	 * This extends Throwable rather than Exception, so catch (Exception) does not catch it.
	 */
	public static final class ExNotAnArchive extends Throwable {

		private static String mimeTypeList() {
			String ret = null;
			List list = ArchiveRegistry.getMimeTypes();
			for (int i = 0; i < list.size(); i++) {
				if (ret == null)
					ret = ((MimeType) list.get(i)).getName();
				else
					ret += ", " + ((MimeType) list.get(i)).getName();
			}
			// With no registered formats, the message shows empty brackets.
			if (ret == null)
				ret = "";
			return ret;
		}

		public ExNotAnArchive(String ft) {
			// The list reflects the formats registered at the moment the exception is constructed.
			super("Cannot read MIME type " + ft + " as an archive. Expected one of [" + mimeTypeList() + "]");
		}

	}
}
