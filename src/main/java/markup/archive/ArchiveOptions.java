package markup.archive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named option values handed to {@link ArchiveFormat#createArchive}.
 */
public class ArchiveOptions {
	private Map values = new LinkedHashMap();

	public void put(String name, String value) {
		values.put(name, value);
	}

	public Map getValues() {
		return values;
	}
}
