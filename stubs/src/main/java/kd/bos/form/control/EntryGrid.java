// Stand-in for the kd.bos platform's EntryGrid: the grid of an entry; its focused row is the model's.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	/** The grid's state: the focused row. */
	public class EntryState {
		public int getFocusRow() {
			return model().getEntryCurrentRowIndex(key);
		}
	}

	/** The grid's rows. */
	public class EntryData {
		public DynamicObject[] getDataEntitys() {
			return model().getEntryEntity(key).toArray(new DynamicObject[0]);
		}
	}

	private int[] selectRows = new int[0];
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private final List<CellClickListener> cellListeners = new ArrayList<>();

	private IDataModel model() {
		return view.getModel();
	}

	public EntryState getEntryState() {
		return new EntryState();
	}

	public EntryData getEntryData() {
		return new EntryData();
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	public void selectRows(int row) {
		selectRows(new int[] { row }, row);
	}

	public void selectRows(int[] rows, int focusRow) {
		selectRows = rows.clone();
		model().setEntryCurrentRowIndex(key, focusRow);
	}

	public void focusCell(int row, String field) {
		model().setEntryCurrentRowIndex(key, row);
	}

	public void setCellStyle(List<CellStyle> styles) {
		show("cell styles " + styles);
	}

	public void setRowBackcolor(String color, int[] rows) {
		show("rows " + java.util.Arrays.toString(rows) + " back " + color);
	}

	public void addCellClickListener(CellClickListener listener) {
		cellListeners.add(listener);
	}

	/** The user clicks (or double-clicks) a cell: its row gets the focus, and the listeners are told (a double click is the row's too). */
	public void cellClick(String field, int row, boolean twice) {
		selectRows(row);
		for (CellClickListener l : new ArrayList<>(cellListeners)) {
			if (twice) {
				l.cellDoubleClick(new CellClickEvent(this, field, row));
			} else {
				l.cellClick(new CellClickEvent(this, field, row));
			}
		}
		if (twice) {
			for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
				l.entryRowDoubleClick(new RowClickEvent(this, row));
			}
		}
	}

	public void setPageIndex(int index) {
		show("page=" + index);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperListeners.add(listener);
	}

	/** The user clicks a row: it becomes the focused and selected row, and the listeners are told. */
	public void rowClick(int row) {
		selectRows(row);
		for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
			l.entryRowClick(new RowClickEvent(this, row));
		}
	}

	/** The user clicks a hyperlink cell. */
	public void hyperLinkClick(String field, int row) {
		selectRows(row);
		for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
			l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
		}
	}
}
