/*
 * Contract that a format implements so it can be found by MIME type or extension, open archives
 * for reading and create them for writing. createArchive may reject options with the declared
 * exceptions.
 */
package markup.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.io.OutputStream;

public interface ArchiveFormat {

	String[] getMimeTypes();

	String[] getExtensions();

	boolean isStrict();

	ArchiveInput openArchive(ArchiveSource source, MimeType mimeType, int strict);

	ArchiveOutput createArchive(OutputStream output, MimeType mimeType, int compression, String label, ArchiveOptions options)
			throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter;
}
