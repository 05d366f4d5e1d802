package markup.archive;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Hands what it is given to its listener in order, on one thread of its own, waiting for each
 * chunk's data. At most <code>size</code> records wait; a listener error is kept and thrown by
 * submitEntry and shutdown.
 */
public class WorkerPool implements ArchiveListener {
	private static final int ENTRY = 0, DATA = 1, EVENT = 2, STOP = 3;

	private BlockingQueue queue;
	private ArchiveListener listener;
	private Thread thread;
	private volatile boolean aborted;
	private volatile Throwable error;

	private static class Task {
		int kind;
		Object item;
		ChunkData data;
		CountDownLatch done;

		Task(int kind, Object item, ChunkData data) {
			this.kind = kind;
			this.item = item;
			this.data = data;
		}
	}

	public WorkerPool(int size) {
		queue = new ArrayBlockingQueue(size);
	}

	public void setListener(ArchiveListener listener) {
		this.listener = listener;
	}

	/**
	 * Hands on a record with its data, or, with null data, as an entry.
	 */
	public void submit(IndexRecord record, ChunkData data) {
		put(new Task(data == null ? ENTRY : DATA, record, data));
	}

	/**
	 * Hands on the end of an entry; returns once all before it is handed on.
	 */
	public void submitEntry(long id, long crc) throws IOException {
		Task task = new Task(EVENT, new ArchiveEvent(id, crc), null);
		task.done = new CountDownLatch(1);
		put(task);
		try {
			task.done.await();
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
		throwError();
	}

	@Override
	public void onEntry(IndexRecord entry) {
		put(new Task(ENTRY, entry, null));
	}

	@Override
	public void onData(IndexRecord entry, ChunkData data) {
		put(new Task(DATA, entry, data));
	}

	@Override
	public void onEvent(ArchiveEvent event) {
		put(new Task(EVENT, event, null));
	}

	/**
	 * Hands on what waits, then stops.
	 */
	public void shutdown() throws IOException {
		if (thread != null) {
			put(new Task(STOP, null, null));
			try {
				thread.join();
			}
			catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		throwError();
	}

	/**
	 * Stops, dropping what waits.
	 */
	public void abort() {
		aborted = true;
		queue.clear();
		if (thread != null)
			queue.offer(new Task(STOP, null, null));
	}

	private void throwError() throws IOException {
		if (error instanceof IOException)
			throw (IOException) error;
		if (error != null)
			throw new IOException(error);
	}

	private void put(Task task) {
		synchronized (this) {
			if (thread == null && task.kind != STOP) {
				thread = new Thread(this::work, "Archive Worker");
				thread.setDaemon(true);
				thread.start();
			}
		}
		try {
			queue.put(task);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void work() {
		while (true) {
			Task task;
			try {
				task = (Task) queue.take();
			}
			catch (InterruptedException e) {
				return;
			}
			if (task.kind == STOP)
				return;
			if (!aborted)
				deliver(task);
			if (task.done != null)
				task.done.countDown();
		}
	}

	private void deliver(Task task) {
		try {
			if (task.kind == ENTRY)
				listener.onEntry((IndexRecord) task.item);
			else if (task.kind == EVENT)
				listener.onEvent((ArchiveEvent) task.item);
			else {
				if (task.data != null)
					task.data.getBytes();
				listener.onData((IndexRecord) task.item, task.data);
			}
		}
		catch (Throwable t) {
			if (error == null)
				error = t;
		}
	}
}
