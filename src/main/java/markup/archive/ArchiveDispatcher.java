package markup.archive;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Compresses (writing) or inflates (reading) each chunk it gets, on its threads where it has
 * any, and hands the chunks on to its listener in the order they came.
 */
public class ArchiveDispatcher implements ArchiveListener {
	private boolean reading;
	private StoreMethod method = StoreMethod.instance;
	private ExecutorService executor;
	private ArchiveListener listener;
	private volatile boolean error;

	public ArchiveDispatcher(boolean reading) {
		this.reading = reading;
	}

	public void setCompression(StoreMethod method) {
		this.method = method;
	}

	/**
	 * Replaces the threads that (de)compress; work given to the old ones still finishes.
	 */
	public void setThreads(int count) {
		if (executor != null)
			executor.shutdown();
		executor = Executors.newFixedThreadPool(count, r -> {
			Thread t = new Thread(r, "Archive Compression");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Sets the one listener; a later call replaces the earlier.
	 */
	public void addListener(ArchiveListener listener) {
		this.listener = listener;
	}

	public boolean hasError() {
		return error;
	}

	@Override
	public void onChunk(IndexRecord chunk, StopCondition stopCondition) {
		ChunkData data = new ChunkData();
		Runnable work = () -> {
			try {
				if (!reading) {
					data.set(method.compress(chunk.getData(), chunk.getSize()), method.getFlags());
					return;
				}
				if ((chunk.getFlags() & DeflateMethod.DEFLATED) != 0 && chunk.getData() != null) {
					byte[] inflated = DeflateMethod.inflate(chunk.getData(), chunk.getSize());
					chunk.setLayout(chunk.getFlags() & ~DeflateMethod.DEFLATED, inflated.length);
					chunk.updateData(chunk.getId(), inflated, inflated.length);
				}
				data.set(chunk.getData(), chunk.getFlags());
			}
			catch (Throwable t) {
				error = true;
				data.fail(t);
			}
		};
		if (executor != null)
			executor.execute(work);
		else
			work.run();
		listener.onData(chunk, data);
	}

	@Override
	public void onDispatch(IndexRecord chunk) {
		listener.onData(chunk, null);
	}

	@Override
	public void onEntry(IndexRecord entry) {
		listener.onEntry(entry);
	}

	@Override
	public void onData(IndexRecord entry, ChunkData data) {
		listener.onData(entry, data);
	}

	@Override
	public void onEvent(ArchiveEvent event) {
		listener.onEvent(event);
	}

	/**
	 * Lets the (de)compressions under way finish.
	 */
	public void close() {
		if (executor == null)
			return;
		executor.shutdown();
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
