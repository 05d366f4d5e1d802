/*
 * Links the input's worker pool back to the input: each data callback adds the record to the
 * input's current entry, if there is one, and other callbacks do nothing.
 */
package markup.archive;

class ArchiveArcInputListener implements ArchiveListener {
	final ArchiveArcInput input;

	ArchiveArcInputListener(ArchiveArcInput input) {
		this.input = input;
	}

	@Override
	public void onEntry(IndexRecord entry) {
	}

	@Override
	public void onData(IndexRecord entry, ChunkData data) {
		if (input.currentEntry != null) {
			input.currentEntry.addChunk(entry);
		}
	}

	@Override
	public void onEvent(ArchiveEvent event) {
	}
}
