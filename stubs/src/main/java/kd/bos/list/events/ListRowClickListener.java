// Stand-in for the kd.bos platform's ListRowClickListener.
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent evt) {
	}

	default void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
