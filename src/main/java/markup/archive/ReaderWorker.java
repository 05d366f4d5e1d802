package markup.archive;

import arc.archive.ca.impl.io.ArchiveReader;

/**
 * A reader thread's body: runs its task, offers itself back to the reader and waits for the
 * next task or the stop.
 */
public class ReaderWorker implements Runnable {
	private ArchiveReader reader;
	private Runnable task;
	private boolean stopped;

	public ReaderWorker(ArchiveReader reader, Runnable task) {
		this.reader = reader;
		this.task = task;
	}

	public synchronized void assign(Runnable task) {
		this.task = task;
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public void run() {
		try {
			for (Runnable r = nextTask(); r != null; r = nextTask()) {
				r.run();
				reader.recycleWorker(this);
			}
		}
		finally {
			reader.workerFinished(this);
		}
	}

	// a task already assigned still runs after stop: it holds the reader's claim
	private synchronized Runnable nextTask() {
		while (task == null && !stopped) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				return null;
			}
		}
		Runnable r = task;
		task = null;
		return r;
	}
}
