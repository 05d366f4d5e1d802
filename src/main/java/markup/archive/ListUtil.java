package markup.archive;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

	/**
	 * Appends to the list, making it when it is null.
	 */
	public static List append(List list, Object o) {
		if (list == null)
			list = new ArrayList();
		list.add(o);
		return list;
	}
}
