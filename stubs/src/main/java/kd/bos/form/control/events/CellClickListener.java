// Stand-in for the kd.bos platform's CellClickListener.
package kd.bos.form.control.events;

public interface CellClickListener {
	default void cellClick(CellClickEvent evt) {
	}

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
