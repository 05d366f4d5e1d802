package markup.archive;

import java.io.IOException;

/**
 * A chunk's data being prepared on another thread: the (de)compression result and its flags.
 */
public class ChunkData {
	private byte[] bytes;
	private int flags;
	private Throwable error;
	private boolean done;

	public synchronized void set(byte[] bytes, int flags) {
		this.bytes = bytes;
		this.flags = flags;
		done = true;
		notifyAll();
	}

	public synchronized void fail(Throwable error) {
		this.error = error;
		done = true;
		notifyAll();
	}

	/**
	 * Waits for the data; throws what preparing it threw.
	 */
	public synchronized byte[] getBytes() throws IOException, InterruptedException {
		while (!done)
			wait();
		if (error instanceof IOException)
			throw (IOException) error;
		if (error != null)
			throw new IOException(error);
		return bytes;
	}

	public synchronized int getFlags() {
		return flags;
	}
}
