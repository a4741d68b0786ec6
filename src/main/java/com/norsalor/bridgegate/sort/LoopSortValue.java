package com.norsalor.bridgegate.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A node of sorted loop output: the output of one loop pass with the values of the loop's sort
 * keys, and the passes of the loops inside it. The root (made with no values) collects the
 * passes of the outermost loop; the output is written by walking the tree in sorted order.
 */
public class LoopSortValue {

	private final List<String> sortValues;
	private final StringBuilder data = new StringBuilder();
	private final List<LoopSortValue> children = new ArrayList<LoopSortValue>();

	/** The root node. */
	public LoopSortValue() {
		this(Collections.<String>emptyList());
	}

	public LoopSortValue(List<String> sortValues) {
		this.sortValues = new ArrayList<String>(sortValues);
	}

	/** Adds the node of a loop pass with the values of the sort keys, in key order. */
	public LoopSortValue addChild(List<String> sortValues) {
		LoopSortValue child = new LoopSortValue(sortValues);
		children.add(child);
		return child;
	}

	public void appendData(String text) {
		data.append(text);
	}

	public List<String> getSortValues() {
		return Collections.unmodifiableList(sortValues);
	}

	public List<LoopSortValue> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * This node's output followed by its children's, each level ordered by the keys (given in the
	 * order of the values; passes with equal values keep their order).
	 */
	public String getSortedData(List<SortKey> keys) {
		StringBuilder out = new StringBuilder();
		write(out, keys);
		return out.toString();
	}

	private void write(StringBuilder out, final List<SortKey> keys) {
		out.append(data);
		List<LoopSortValue> sorted = new ArrayList<LoopSortValue>(children);
		sorted.sort(new Comparator<LoopSortValue>() {
			@Override
			public int compare(LoopSortValue a, LoopSortValue b) {
				for (int i = 0; i < keys.size(); i++) {
					String va = i < a.sortValues.size() ? a.sortValues.get(i) : null;
					String vb = i < b.sortValues.size() ? b.sortValues.get(i) : null;
					int c = keys.get(i).compare(va, vb);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
		for (LoopSortValue child : sorted)
			child.write(out, keys);
	}
}
