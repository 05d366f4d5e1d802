/*
 * Ties the ARC format to one MIME type and the extension arc. It turns ArchiveOptions into the
 * constructor arguments of ArchiveArcOutput. Only two option names are accepted, and anything else
 * stops creation with a checked exception.
 */
package markup.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExUnexpectedParameter;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * The ARC archive format: opens {@link ArchiveArcInput} and creates {@link ArchiveArcOutput}.
 * Options: <code>label</code> (the archive's metadata) and <code>encrypt</code> (true or false:
 * a CRC on every data chunk).
 */
public class ArchiveArcFormat implements ArchiveFormat {

	@Override
	public String[] getMimeTypes() {
		return new String[] { "application/x-arc" };
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "arc" };
	}

	@Override
	public boolean isStrict() {
		return false;
	}

	@Override
	public ArchiveInput openArchive(ArchiveSource source, MimeType mimeType, int strict) {
		// Only a strict value of 1 opens the archive in strict mode; the MIME type is not used.
		return new ArchiveArcInput(source, strict == 1);
	}

	@Override
	public ArchiveOutput createArchive(OutputStream output, MimeType mimeType, int compression, String label, ArchiveOptions options)
			throws ExInvalidParameterValue, ExUnexpectedParameter {
		boolean encrypt = false;
		if (options != null) {
			// Options are checked in insertion order, so the first bad one throws. A label option
			// replaces the label argument. encrypt must be exactly "true" or "false"; for example,
			// "yes" or "TRUE" raises ExInvalidParameterValue.
			for (Iterator it = options.getValues().entrySet().iterator(); it.hasNext();) {
				Map.Entry option = (Map.Entry) it.next();
				String value = (String) option.getValue();
				if ("label".equals(option.getKey()))
					label = value;
				else if (!"encrypt".equals(option.getKey()))
					throw new ExUnexpectedParameter("Unexpected parameter: " + option.getKey());
				else if ("true".equals(value) || "false".equals(value))
					encrypt = "true".equals(value);
				else
					throw new ExInvalidParameterValue("Invalid value for parameter encrypt: " + value);
			}
		}
		return new ArchiveArcOutput(output, compression, label, encrypt);
	}
}
