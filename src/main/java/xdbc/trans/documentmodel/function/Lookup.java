/*
 * Translates a code into its display value through a static map set by generateMap, which must be
 * called before lookup.
 */
package xdbc.trans.documentmodel.function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Lookup {
	private static HashMap map;

	/**
	 * @param newMap
	 *            The lookup map to set.
	 */
	public static void generateMap(HashMap newMap) {

		map = newMap;

	}

	/**
	 * Keys are compared after trimming, so " 0" matches "0"; every entry is scanned, the trimmed
	 * value is returned, and the trimmed key comes back when nothing matches.
	 */
	public static String lookup(String key) {
		String value = null;

		Iterator iter = map.entrySet().iterator();
		Map.Entry entry;

		String entryKey;

		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			entryKey = (String) entry.getKey();
			entryKey = entryKey.trim();
			if (entryKey.equals(key.trim())) {
				value = (String) entry.getValue();
				value = value.trim();
			}
		}
		if (value == null)
			value = key.trim();
		return value;
	}

	public static void main(String args[]) {
		HashMap map = new HashMap();
		map.put("0", "男");
		map.put("1", "女");
		Lookup.generateMap(map);
		System.out.println(Lookup.lookup("0"));

	}

}
