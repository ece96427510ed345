/*
 * Buffers one record found at an XPath: node names mapped to text values, plus a fixed row of
 * boolean flags that all start true. Two buffers are equal when their paths match and both maps
 * hold equal values for every key in either map.
 */
package xdbc.trans.adapters2.import2rdb;

import java.util.HashMap;
import java.util.Iterator;

public class Record_Buffer {

	private String xpath;
	private HashMap<String, String> node_value;
	/**
	 * Valid flag positions run from 0 to flag_size minus 1. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean[] flag = null;

	public Record_Buffer(String xpath, int flag_size) {
		this.xpath = xpath;
		node_value = new HashMap<String, String>();
		this.flag = new boolean[flag_size];
		for (int i = 0; i < flag_size; i++) {
			flag[i] = true;
		}
	}

	public String getXpath() {
		return xpath;
	}

	public HashMap<String, String> getNode_value() {
		return node_value;
	}

	public void addNode_value(String nodename, String value) {
		node_value.put(nodename, value);
	}

	public void setFlag(int flag_position, boolean value) {
		flag[flag_position] = value;
	}

	public boolean getFlag(int flag_position) {
		return flag[flag_position];
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Record_Buffer) {
			Record_Buffer record = (Record_Buffer) o;
			// Example: path a/b with {x=1} compared to a/b with {x=1, y=2}. The first pass
			// succeeds; the second finds y absent here and returns false.
			if (!this.xpath.equals(record.xpath)) {
				return false;
			}
			Iterator<String> iter = this.node_value.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value1 = this.node_value.get(key);
				String value2 = record.node_value.get(key);
				if (!value1.equals(value2)) {
					return false;
				}
			}
			iter = record.node_value.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value1 = record.node_value.get(key);
				String value2 = this.node_value.get(key);
				if (!value1.equals(value2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
