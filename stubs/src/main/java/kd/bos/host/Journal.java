// Part of the console host that stands in for the kd.bos platform: what a user would see, step by step
// (messages, fields and controls that changed, forms opened, files offered, rows saved or deleted).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Journal {
	/** One thing the user sees: its kind (tip, success, error, message, confirm, field, control, open, download, saved, deleted, ...) and text. */
	public static final class Entry {
		public final String kind;
		public final String text;

		Entry(String kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		@Override
		public String toString() {
			return kind + ": " + text;
		}
	}

	private static final List<Entry> ENTRIES = new ArrayList<>();

	private Journal() {
	}

	public static synchronized void add(String kind, String text) {
		ENTRIES.add(new Entry(kind, text));
	}

	public static synchronized int size() {
		return ENTRIES.size();
	}

	public static synchronized List<Entry> since(int mark) {
		return new ArrayList<>(ENTRIES.subList(Math.min(mark, ENTRIES.size()), ENTRIES.size()));
	}

	/** The texts of one kind, oldest first. */
	public static synchronized List<String> texts(String kind) {
		return ENTRIES.stream().filter(e -> e.kind.equals(kind)).map(e -> e.text).collect(Collectors.toList());
	}

	public static synchronized String last(String kind) {
		List<String> t = texts(kind);
		return t.isEmpty() ? null : t.get(t.size() - 1);
	}

	public static synchronized void clear() {
		ENTRIES.clear();
	}

	public static String show(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> e : o.values().entrySet()) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(e.getKey()).append('=').append(show(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) v).stream().map(Journal::show).collect(Collectors.joining(", ", "[", "]"));
		}
		return String.valueOf(v);
	}
}
