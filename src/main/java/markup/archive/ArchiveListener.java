package markup.archive;

/**
 * Receives what an archive is made of, in order: entries, chunks with their data, and events.
 */
public interface ArchiveListener {

	void onEntry(IndexRecord entry);

	void onData(IndexRecord entry, ChunkData data);

	void onEvent(ArchiveEvent event);

	/**
	 * A chunk as the reader or writer produced it, before any (de)compression.
	 */
	default void onChunk(IndexRecord chunk, StopCondition stopCondition) {
	}

	/**
	 * A record to hand on as it is.
	 */
	default void onDispatch(IndexRecord chunk) {
	}
}
