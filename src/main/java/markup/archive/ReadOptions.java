package markup.archive;

/**
 * What to do with a chunk's data when its header is read: read it, skip it, or leave it for a
 * later call.
 */
public enum ReadOptions {
	READ, SKIP, NOTHING
}
