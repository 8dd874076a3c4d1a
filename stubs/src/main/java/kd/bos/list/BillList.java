// Stand-in for the kd.bos platform's BillList: the grid of a list, its rows from the store (through the list's
// data provider) and the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Values;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.QueryRealCountEvent;
import kd.bos.list.events.QueryRealCountListener;
import kd.bos.list.events.SetFilterEvent;
import kd.bos.list.events.SetFilterListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
	private String entity;
	private final List<QFilter> filters = new ArrayList<>();
	private QFilter filter;
	private List<QFilter> treeFilters = new ArrayList<>();
	private String orderBy;
	private FilterParameter filterParameter = new FilterParameter();
	private ListDataProvider provider = new ListDataProvider();
	private List<DynamicObject> rows = new ArrayList<>();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private ListSelectedRow current;
	private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
	private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
	private final List<QueryRealCountListener> countListeners = new ArrayList<>();
	/** The set-filter listeners registered when the form opened; the others last one request. */
	private int kept;

	public void setEntity(String entity, List<QFilter> filters, String orderBy) {
		this.entity = entity;
		this.filters.addAll(filters);
		this.orderBy = orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getEntityId() {
		return entity;
	}

	/** The filters of the list's tree (the tree list's model keeps them). */
	public void setTreeFilters(List<QFilter> treeFilters) {
		this.treeFilters = treeFilters;
	}

	public void setDataProvider(ListDataProvider provider) {
		this.provider = provider;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public QFilter getFilter() {
		return filter;
	}

	public FilterParameter getFilterParameter() {
		return filterParameter;
	}

	public void setFilterParameter(FilterParameter filterParameter) {
		this.filterParameter = filterParameter;
	}

	public void addSetFilterListener(SetFilterListener listener) {
		setFilterListeners.add(listener);
	}

	/** The listeners registered so far stay (registerListener runs at every request of the platform). */
	public void keepListeners() {
		kept = setFilterListeners.size();
	}

	/** The request ends: set-filter listeners added during it are dropped, as the platform's plug-ins are made anew. */
	public void endRequest() {
		while (setFilterListeners.size() > kept) {
			setFilterListeners.remove(setFilterListeners.size() - 1);
		}
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		rowClickListeners.add(listener);
	}

	public boolean hasListRowClickListener(Object listener) {
		return rowClickListeners.contains(listener);
	}

	public void addQueryRealCountListener(QueryRealCountListener listener) {
		countListeners.add(listener);
	}

	/** Reads the list's rows again: those of the store that meet all its filters, as its data provider gives them. */
	public void refresh() {
		List<QFilter> all = new ArrayList<>(filters);
		all.addAll(treeFilters);
		all.addAll(filterParameter.getQFilters());
		if (filterParameter.getFilter() != null) {
			all.add(filterParameter.getFilter());
		}
		if (filter != null) {
			all.add(filter);
		}
		SetFilterEvent e = new SetFilterEvent(all);
		for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
			l.setFilter(e);
		}
		provider.setRows(Meta.type(entity), Query.select(entity, all.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy, -1));
		rows = new ArrayList<>(provider.getData(0, -1));
		QueryRealCountEvent count = new QueryRealCountEvent(this, rows.size());
		for (QueryRealCountListener l : new ArrayList<>(countListeners)) {
			l.queryRealCount(count);
		}
		StringBuilder sb = new StringBuilder("rows=" + rows.size());
		for (int i = 0; i < rows.size() && i < 10; i++) {
			DynamicObject r = rows.get(i);
			sb.append(i == 0 ? " [" : ", ").append(r.getPkValue());
			Object label = r.values().containsKey("number") ? r.get("number") : r.get("name");
			if (label != null) {
				sb.append(':').append(label);
			}
		}
		show(sb.append(rows.isEmpty() ? "" : rows.size() > 10 ? ", ...]" : "]").toString());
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

	public void setSelectedAll(boolean all) {
		if (all) {
			select(rows.stream().map(DynamicObject::getPkValue).toArray());
		} else {
			clearSelection();
		}
	}

	/** The user clicks row N: it is selected, and the listeners are told. */
	public void rowClick(int index) {
		select(rows.get(index).getPkValue());
		ListRowClickEvent e = new ListRowClickEvent(this, current, getSelectedRows());
		for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
			l.listRowClick(e);
		}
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
