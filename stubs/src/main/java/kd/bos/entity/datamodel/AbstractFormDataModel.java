// Stand-in for the kd.bos platform's AbstractFormDataModel: fields and entry rows as plain values of one
// DynamicObject; a field of an entry (named in the metadata, or found in its rows) is read in the focused row.
package kd.bos.entity.datamodel;

import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class AbstractFormDataModel implements IDataModel {
	private final String formId;
	private DynamicObject data;
	private final java.util.Map<String, Integer> focus = new java.util.HashMap<>();
	private int init;
	private boolean loaded;
	private final java.util.List<IDataModelChangeListener> listeners = new java.util.ArrayList<>();

	public AbstractFormDataModel(String formId) {
		this.formId = formId;
		this.data = new DynamicObject(Meta.type(formId));
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	private void fire(Consumer<IDataModelChangeListener> event) {
		if (init == 0) {
			for (IDataModelChangeListener l : new java.util.ArrayList<>(listeners)) {
				event.accept(l);
			}
		}
	}

	private EntryProp entryProp(String entry) {
		return (EntryProp) data.getDynamicObjectType().getProperty(entry);
	}

	private void added(String entry, int... rows) {
		RowDataEntity[] added = new RowDataEntity[rows.length];
		for (int i = 0; i < rows.length; i++) {
			added[i] = new RowDataEntity(rows[i], getEntryRowEntity(entry, rows[i]));
		}
		AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entry), added);
		fire(l -> l.afterAddRow(e));
	}

	/** Loads a stored row into the form, as the platform does for a bill opened with its pk. */
	public void load(DynamicObject row) {
		data = Store.copy(row, Meta.type(formId));
		loaded = true;
	}

	/** A new row of the form: the fields the metadata gives defaults ("defaults": field to value) have them. */
	public void createNewData() {
		data = new DynamicObject(Meta.type(formId));
		com.alibaba.fastjson.JSONObject defaults = Meta.form(formId).getJSONObject("defaults");
		if (defaults != null) {
			defaults.forEach(data::set);
		}
		loaded = true;
	}

	/** The entry that holds a field: named so in the metadata, or holding it in a row. */
	public String entryOf(String name) {
		if (data.values().containsKey(name) || data.getDynamicObjectType().isEntry(name)) {
			return null;
		}
		String entry = Meta.entryOf(formId, name);
		if (entry != null) {
			return entry;
		}
		for (java.util.Map.Entry<String, Object> e : data.values().entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
					if (row.values().containsKey(name)) {
						return e.getKey();
					}
				}
			}
		}
		return null;
	}

	@Override
	public Object getValue(String name) {
		String entry = entryOf(name);
		if (entry != null) {
			int row = getEntryCurrentRowIndex(entry);
			return row < 0 || row >= getEntryRowCount(entry) ? null : getValue(name, row);
		}
		return data.get(name);
	}

	@Override
	public Object getValue(String name, int row) {
		String entry = entryOf(name);
		return entry == null ? data.get(name) : getEntryEntity(entry).get(row).get(name);
	}

	@Override
	public void setValue(String name, Object value) {
		String entry = entryOf(name);
		if (entry != null) {
			int row = Math.max(getEntryCurrentRowIndex(entry), 0);
			setValue(name, value, row);
			return;
		}
		change(data, name, value, -1);
	}

	@Override
	public void setValue(String name, Object value, int row) {
		String entry = entryOf(name);
		if (entry == null) {
			change(data, name, value, -1);
		} else {
			change(getEntryEntity(entry).get(row), name, value, row);
		}
	}

	private void change(DynamicObject target, String name, Object value, int row) {
		if (value instanceof CharSequence && !(value instanceof String)) {
			value = value.toString();
		}
		Object old = target.get(name);
		target.set(name, value);
		Object now = target.get(name);
		if (!Objects.equals(old, now)) {
			PropertyChangedArgs e = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name),
					new ChangeData[] { new ChangeData(row, target, old, now) });
			fire(l -> l.propertyChanged(e));
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * includeEntries is ignored in this stub, which always returns the whole entity; the
	 * platform's model loads all entry rows into it only when it is true.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntries) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return (MainEntityType) data.getDynamicObjectType();
	}

	@Override
	public IDataEntityProperty getProperty(String name) {
		return data.getDynamicObjectType().getProperty(name);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entry) {
		return focus.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
	}

	@Override
	public void setEntryCurrentRowIndex(String entry, int row) {
		focus.put(entry, row);
	}

	@Override
	public int createNewEntryRow(String entry) {
		getEntryEntity(entry).addNew();
		int row = getEntryRowCount(entry) - 1;
		added(entry, row);
		return row;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			getEntryEntity(entry).addNew();
			rows[i] = getEntryRowCount(entry) - 1;
		}
		added(entry, rows);
		return rows;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
		int[] rows = new int[values.getCount()];
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = getEntryEntity(entry).addNew();
			for (int f = 0; f < values.getFields().size(); f++) {
				row.set(values.getFields().get(f), values.getRows().get(i)[f]);
			}
			rows[i] = getEntryRowCount(entry) - 1;
		}
		added(entry, rows);
		return rows;
	}

	@Override
	public int insertEntryRow(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
		added(entry, row);
		return row;
	}

	@Override
	public void deleteEntryRow(String entry, int row) {
		deleteEntryRows(entry, new int[] { row });
	}

	/** Deletes rows of an entry at once: one before-delete event for all (a plug-in may cancel), then one after. */
	public void deleteEntryRows(String entry, int[] rows) {
		BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), rows);
		fire(l -> l.beforeDeleteRow(before));
		if (!before.isCancel()) {
			int[] sorted = rows.clone();
			java.util.Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--) {
				getEntryEntity(entry).remove(sorted[i]);
			}
			AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entry), rows);
			fire(l -> l.afterDeleteRow(after));
		}
	}

	@Override
	public void deleteEntryData(String entry) {
		getEntryEntity(entry).clear();
		focus.remove(entry);
	}

	/**
	 * Empty in this stub, so rows without data are kept, while the platform's model removes them.
	 */
	@Override
	public void clearNoDataRow() {
	}

	/**
	 * Empty in this stub; the platform's model writes its data to the page cache so the next
	 * request sees it.
	 */
	@Override
	public void updateCache() {
	}

	/**
	 * The flag is ignored in this stub; on the platform it marks the model's data as changed or
	 * unchanged.
	 */
	@Override
	public void setDataChanged(boolean changed) {
	}

	@Override
	public boolean isDataLoaded() {
		return loaded;
	}

	@Override
	public void beginInit() {
		init++;
	}

	@Override
	public void endInit() {
		init = Math.max(0, init - 1);
	}
}
