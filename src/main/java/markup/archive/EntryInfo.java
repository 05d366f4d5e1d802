package markup.archive;

/**
 * What is known of an entry: its id, name, label (a MIME type, or the name where the name holds
 * the directory marker) and size, which is also the start field of the entry's first chunk.
 */
public class EntryInfo {
	private long id;
	private EntryName name;
	private String label;
	private long size;
	private boolean directory;

	public EntryInfo(long id, EntryName name, String label, long size) {
		this(id, name, label, size, false);
	}

	public EntryInfo(long id, EntryName name, String label, long size, boolean directory) {
		this.id = id;
		this.name = name;
		this.label = label;
		this.size = size;
		this.directory = directory;
	}

	public long getId() {
		return id;
	}

	public EntryName getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public long getSize() {
		return size;
	}

	public long getStart() {
		return size;
	}

	public boolean isDirectory() {
		return directory || (name != null && MimeTypes.matchesDirectory("//DIRECTORY//", name.getName()));
	}
}
