package markup.archive;

public class MimeTypes {

	/**
	 * True for the directory marker itself or a name ending in "/".
	 */
	public static boolean matchesDirectory(String marker, String name) {
		return name != null && (name.equals(marker) || name.endsWith("/"));
	}
}
