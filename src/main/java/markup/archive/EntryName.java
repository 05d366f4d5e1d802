package markup.archive;

/**
 * A name (of an entry or a MIME type); equal to another with the same name.
 */
public class EntryName implements MimeType {
	private String name;

	public EntryName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntryName && name.equals(((EntryName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
