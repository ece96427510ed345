package xdbc.trans.documentmodel.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Orders nodes topologically by Kahn's algorithm over a flat array of edge pairs: from, to, from,
 * to, ...
 */
public class SequenceOrder {
	/**
	 * Output all the node name
	 */
	public final String[] getAllNode(String[] edges) {
		Set set = new HashSet();
		for (int i = 0; i < edges.length; i++)
			set.add(edges[i]);
		// The order is unspecified because it comes from a HashSet.
		return (String[]) set.toArray(new String[0]);
	}

	/**
	 * count the degree of the node in,return Integer
	 * 
	 * @return countDegree
	 */
	public final int countDegree(String node, String[] edges) {
		int n = 0;
		// Odd indices are edge targets, so the in-degree counts how often a node appears as a
		// target.
		for (int m = 1; m < edges.length; m = m + 2)
			if (edges[m].equals(node))
				n++;
		return n;
	}

	/**
	 * map node with the degree in,return HashMap
	 * 
	 * @return mapDegree
	 */
	public final HashMap mapDegree(String[] allNode, String[] edges) {
		HashMap degrees = new HashMap();
		for (int i = 0; i < allNode.length; i++) {
			int m = countDegree(allNode[i], edges);
			degrees.put(allNode[i], new Integer(m));
		}
		return degrees;
	}

	/**
	 * subtract the degree on the condition, return HashMap
	 * 
	 * @return subDegree
	 */
	public final HashMap subDegree(String node, String[] edges, HashMap degrees) {
		// Stops at length - 1, so a trailing unpaired entry is ignored.
		for (int i = 0; i < edges.length - 1; i = i + 2) {
			if (edges[i].equals(node)) {
				String next = edges[i + 1];
				Integer n = (Integer) degrees.get(next);
				// Every target has an entry, because all nodes were counted and a node is removed
				// only once it reaches zero.
				int m = n.intValue();
				--m;
				degrees.put(next, new Integer(m));
			}
		}
		return degrees;
	}

	/**
	 * out put the nodes at the sort of degree 0,return ArraList
	 * 
	 * @return sortAll
	 */
	public final ArrayList sortAll(String[] edges) {
		ArrayList sorted = new ArrayList();
		Stack stack = new Stack();
		String[] allNode = getAllNode(edges);
		HashMap map = mapDegree(allNode, edges);
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if (entry.getValue().equals(new Integer(0))) {
				stack.push(entry.getKey());
				iterator.remove();
			}
		}
		// Nodes on a cycle never reach zero and are left out of the result, silently.
		while (!stack.empty()) {
			String node = (String) stack.peek();
			sorted.add(node);
			stack.pop();
			map = subDegree(node, edges, map);
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry2 = (Map.Entry) it.next();
				// After removal, only entries newly dropped to zero can match, so each node is
				// pushed once.
				if (entry2.getValue().equals(new Integer(0))) {
					stack.push(entry2.getKey());
					it.remove();
				}
			}
		}

		return sorted;
	}

}
