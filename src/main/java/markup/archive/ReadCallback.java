package markup.archive;

public interface ReadCallback {

	/**
	 * Reading ended; error is what was thrown, or null.
	 */
	void readEnded(Throwable error);
}
