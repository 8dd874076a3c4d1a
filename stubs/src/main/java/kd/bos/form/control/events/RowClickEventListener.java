// Stand-in for the kd.bos platform's RowClickEventListener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}

	default void entryRowDoubleClick(RowClickEvent evt) {
	}
}
