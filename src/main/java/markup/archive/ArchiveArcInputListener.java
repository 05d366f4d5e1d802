package markup.archive;

class ArchiveArcInputListener implements ArchiveListener {
	final ArchiveArcInput outer;

	ArchiveArcInputListener(ArchiveArcInput input) {
		outer = input;
	}

	@Override
	public void onEntry(IndexRecord entry) {
	}

	@Override
	public void onData(IndexRecord entry, ChunkData data) {
		// Chunks that arrive while there is no current entry are dropped. Entry and event
		// callbacks do nothing.
		if (outer.currentEntry != null) {
			outer.currentEntry.addChunk(entry);
		}
	}

	@Override
	public void onEvent(ArchiveEvent event) {
	}
}
