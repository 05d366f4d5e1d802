package markup.archive;

import java.util.Arrays;

/**
 * Stores chunk data as it is (flag 0).
 */
public class StoreMethod {
	public static final StoreMethod instance = new StoreMethod();

	public int getFlags() {
		return 0;
	}

	public byte[] compress(byte[] data, int size) {
		return Arrays.copyOf(data, size);
	}
}
