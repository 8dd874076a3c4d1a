// Stand-in for the kd.bos platform's BillList: the grid of a list, its rows from the store and the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Query;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
	private String entity;
	private final List<QFilter> filters = new ArrayList<>();
	private QFilter filter;
	private String orderBy;
	private List<DynamicObject> rows = new ArrayList<>();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private ListSelectedRow current;

	public void setEntity(String entity, List<QFilter> filters, String orderBy) {
		this.entity = entity;
		this.filters.addAll(filters);
		this.orderBy = orderBy;
	}

	public String getEntityId() {
		return entity;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public QFilter getFilter() {
		return filter;
	}

	/** Reads the list's rows again: those of the store that meet the list's filters. */
	public void refresh() {
		List<QFilter> all = new ArrayList<>(filters);
		if (filter != null) {
			all.add(filter);
		}
		rows = Query.select(entity, all.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy, -1);
		show("rows=" + rows.size());
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	/** The user selects rows by their ids; the last becomes the current row. */
	public void select(Object... pks) {
		selected.clear();
		for (Object pk : pks) {
			DynamicObject row = rows.stream().filter(r -> Values.normalizeId(r.getPkValue()).equals(Values.normalizeId(pk)))
					.findFirst().orElse(null);
			selected.add(new ListSelectedRow(Values.normalizeId(pk), row == null ? null : row.getString("number"),
					row == null ? null : row.getString("name"), row == null ? -1 : rows.indexOf(row)));
		}
		current = selected.isEmpty() ? null : selected.get(selected.size() - 1);
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(selected);
		return copy;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return current;
	}

	public Object getFocusRowPkId() {
		return current == null ? null : current.getPrimaryKeyValue();
	}

	public void clearSelection() {
		selected.clear();
		current = null;
	}
}
