/*
 * Lets users build a tree of target-to-source field mappings in the mapping_entries grid. The
 * auto_map operation runs AutoMapProcess over the two schemas and flattens its nested items into
 * rows linked by id and pid, with pid 0 for top-level rows. Double-clicking a source or target
 * cell opens a property tree dialog, and its closed callback writes the chosen property into that
 * row; if both sides are entries, it rebuilds the rows beneath it by auto mapping again. Typing in
 * a column cell either clears that side of the row or rebuilds its full name from the parent row.
 * After rows are deleted, group flags on rows with no remaining children are cleared, and
 * write_mapping hands all rows back to the opening form.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.mapping.AutoMapProcess;
import kd.isc.iscb.platform.core.mapping.bean.FieldMappingItem;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class AutoMappingFormPlugin extends AbstractFormPlugin implements CellClickListener {

	/**
	 * Keys of header fields on the form model (schemas, data source and target, algorithm, ratio)
	 * and of columns in each mapping entry row.
	 */
	private static final String SOURCE_SCHEMA = "source_schema";
	private static final String SOURCE_SCHEMA_ID = "source_schema_id";
	private static final String TARGET_SCHEMA = "target_schema";
	private static final String TARGET_SCHEMA_ID = "target_schema_id";
	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String MAPPING_ENTRIES = "mapping_entries";
	private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
	private static final String TAR_DESC = "tar_desc";
	private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
	private static final String SRC_DESC = "src_desc";
	private static final String SIMILAR = "similar";
	private static final String TAR_MODEL = "tar_model";
	private static final String SRC_MODEL = "src_model";
	private static final String TAR_IS_ENTRY = "tar_is_entry";
	private static final String SRC_IS_ENTRY = "src_is_entry";

	private static final String TAR_COLUMN = "tar_column";
	private static final String TAR_LABEL = "tar_label";
	private static final String SRC_COLUMN = "src_column";
	private static final String SRC_LABEL = "src_label";

	private static final String ALGORITHM = "algorithm";
	private static final String RATIO = "ratio";

	private static final String DATA_SOURCE = "data_source";
	private static final String DATA_TARGET = "data_target";
	private static final String DATA_SOURCE_ID = "data_source_id";
	private static final String DATA_TARGET_ID = "data_target_id";

	private static final String SRC_DETAILED_LABEL = "src_detailed_label";
	private static final String TAR_DETAILED_LABEL = "tar_detailed_label";

	private static final String AUTO_MAP = "auto_map";
	private static final String WRITE_MAPPING = "write_mapping";
	private static final String DELETEENTRY = "deleteentry";
	private static final String IS_GROUP_NODE = "isGroupNode";
	private static final String ISC_META_PROPERTY_TREE = "isc_meta_property_tree";
	private static final String SET_PROPERTY = "set_property";

	/**
	 * Copies the four ids passed in the form's custom show parameters into the model before the
	 * view binds them.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue(SOURCE_SCHEMA, D.l(params.get("source_schema_id")));
		getModel().setValue(TARGET_SCHEMA, D.l(params.get("target_schema_id")));
		getModel().setValue(DATA_SOURCE, D.l(params.get("data_source_id")));
		getModel().setValue(DATA_TARGET, D.l(params.get("data_target_id")));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin so that cellDoubleClick receives double-clicks on the mapping
		// grid.
		EntryGrid mappingEntries = (EntryGrid) getView().getControl(MAPPING_ENTRIES);
		mappingEntries.addCellClickListener(this);
	}

	/**
	 * Reacts only to edits of the short source or target column name, and only when one row
	 * changed; batch change sets are ignored.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ((SRC_COLUMN.equals(propertyName) || TAR_COLUMN.equals(propertyName)) && changeSet.length == 1) {
			innerHandleChange(propertyName, changeSet[0]);
		}
	}

	private void innerHandleChange(String propertyName, ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, rowIndex);
		// A new value that D.s turns into null means the user emptied the cell, so that whole side
		// of the row is cleared instead of rebuilt.
		if (D.s(changeData.getNewValue()) == null) {
			clearColumn(propertyName, row);
		} else {
			resetFullname(propertyName, rowIndex, row);
		}
	}

	/**
	 * Treats the typed text as both name and label, with data type "UNKNOWN" and an empty schema;
	 * as that type is not "ENTRIES", the row is marked as a non-entry and its model is set to
	 * null.
	 */
	private void resetFullname(String propertyName, int rowIndex, DynamicObject row) {
		if (SRC_COLUMN.equals(propertyName)) {
			resetSrcColumns(row.getString(SRC_COLUMN), row.getString(SRC_COLUMN), "UNKNOWN", "", rowIndex, row);
		} else if (TAR_COLUMN.equals(propertyName)) {
			resetTarColumns(row.getString(TAR_COLUMN), row.getString(TAR_COLUMN), "UNKNOWN", "", rowIndex, row);
		}

		this.getView().updateView(MAPPING_ENTRIES);
	}

	/**
	 * Only the edited side is cleared, but either clear also drops the similarity score, because
	 * it belonged to the old pair.
	 */
	private void clearColumn(String propertyName, DynamicObject row) {
		if (SRC_COLUMN.equals(propertyName)) {
			clearSrcColumns(row);
		} else if (TAR_COLUMN.equals(propertyName)) {
			clearTarColumns(row);
		}

		this.getView().updateView(MAPPING_ENTRIES);
	}

	/**
	 * Resets every target-side column the other methods fill, so no stale full name or model id
	 * remains for a later double-click.
	 */
	private void clearTarColumns(DynamicObject row) {
		row.set(TAR_DESC, "");
		row.set(MAPPING_TAR_COLUMN, "");
		row.set(TAR_LABEL, "");
		row.set(TAR_DETAILED_LABEL, "");
		row.set(TAR_IS_ENTRY, false);
		row.set(TAR_MODEL, null);
		row.set(SIMILAR, null);
	}

	private void clearSrcColumns(DynamicObject row) {
		row.set(SRC_DESC, "");
		row.set(MAPPING_SRC_COLUMN, "");
		row.set(SRC_LABEL, "");
		row.set(SRC_DETAILED_LABEL, "");
		row.set(SRC_IS_ENTRY, false);
		row.set(SRC_MODEL, null);
		row.set(SIMILAR, null);
	}

	/**
	 * Every failure from the three operations, even an Error, is shown to the user as a message
	 * and not thrown out of the event.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			if (AUTO_MAP.equals(args.getOperateKey())) {
				autoMap();
			} else if (WRITE_MAPPING.equals(args.getOperateKey())) {
				// Hands the whole entry collection to the parent form as return data, then closes
				// this form.
				getView().returnDataToParent(getModel().getValue(MAPPING_ENTRIES));
				this.getView().close();
			} else if (DELETEENTRY.equals(args.getOperateKey())) {
				// 删除分录后维护isGroup属性
				resetIsGroupAfterDeleteEntry();
			}
		} catch (Throwable e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Recomputes group flags from the pid links that remain after the delete, then refreshes the
	 * grid.
	 */
	private void resetIsGroupAfterDeleteEntry() {
		DynamicObjectCollection mappingEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);
		Set<Long> groupNodeIds = findGroupIds(mappingEntries);
		resetIsGroupAttr(mappingEntries, groupNodeIds);
		this.getView().updateView(MAPPING_ENTRIES);
	}

	/**
	 * Only clears flags; a row whose children are still present keeps its flag, and no flag is set
	 * to true here.
	 */
	private void resetIsGroupAttr(DynamicObjectCollection mappingEntries, Set<Long> groupNodeIds) {
		for (DynamicObject mappingEntry : mappingEntries) {
			if (isGroupAndHaveNoChildNow(groupNodeIds, mappingEntry)) {
				mappingEntry.set(IS_GROUP_NODE, false);
			}
		}
	}

	/**
	 * True for a row still flagged as a group whose id no remaining row uses as its pid.
	 */
	private boolean isGroupAndHaveNoChildNow(Set<Long> groupNodeIds, DynamicObject mappingEntry) {
		return mappingEntry.getBoolean(IS_GROUP_NODE) && !groupNodeIds.contains(mappingEntry.getLong("id"));
	}

	/**
	 * Collects every pid above 0, which is the set of row ids that still have at least one child;
	 * top-level rows with pid 0 add nothing.
	 */
	private Set<Long> findGroupIds(DynamicObjectCollection mappingEntries) {
		Set<Long> groupNodeIds = new HashSet<>(mappingEntries.size());
		for (DynamicObject mappingEntry : mappingEntries) {
			long pid = mappingEntry.getLong("pid");
			if (pid > 0L) {
				groupNodeIds.add(pid);
			}
		}
		return groupNodeIds;
	}

	/**
	 * Reads both schema ids and the matching settings, then replaces all grid rows with a fresh
	 * auto-mapped tree.
	 */
	private void autoMap() {
		long sourceSchemaId = D.l(getModel().getValue(SOURCE_SCHEMA_ID));
		long targetSchemaId = D.l(getModel().getValue(TARGET_SCHEMA_ID));
		String algorithm = D.s(getModel().getValue(ALGORITHM));
		String s = D.s(getModel().getValue(RATIO));
		// An empty ratio field falls back to 0.5; a value such as "0.8" parses to 0.8, and
		// non-numeric text throws, which afterDoOperation shows as an error.
		double ratio = s == null ? 0.5 : Double.parseDouble(s);

		DynamicObjectCollection mappingEntries = initMappingEntries(sourceSchemaId, targetSchemaId, algorithm, ratio);
		getModel().setValue(MAPPING_ENTRIES, mappingEntries);
		getView().updateView(MAPPING_ENTRIES);
	}

	/**
	 * Discards all existing rows, including manual edits, and rebuilds them from the process
	 * result with top-level parent id 0.
	 */
	private DynamicObjectCollection initMappingEntries(long sourceSchemaId, long targetSchemaId, String algorithm,
			double ratio) {
		List<FieldMappingItem> mappingItems = new AutoMapProcess(sourceSchemaId, targetSchemaId, algorithm, ratio)
				.handle();
		DynamicObjectCollection mappingEntries = getModel().getDataEntity().getDynamicObjectCollection(MAPPING_ENTRIES);
		mappingEntries.clear();
		addEntry(0L, mappingEntries, mappingItems);
		return mappingEntries;
	}

	/**
	 * Adds rows depth-first, so each parent row is followed by all its descendants before the next
	 * sibling.
	 */
	private void addEntry(long parentId, DynamicObjectCollection mappingEntries, List<FieldMappingItem> mappingItems) {
		for (FieldMappingItem mappingItem : mappingItems) {
			PropertyModel tarProp = mappingItem.getTarProp();

			// 跳过实体主键和附件字段
			if ((tarProp.isPrimaryKey() && "ENTITY".equals(tarProp.getMetaType()))
					|| tarProp.isAttachmentField()) {
				// A skipped item's child items are skipped as well, because recursion happens only
				// inside newEntry.
				continue;
			}
			newEntry(parentId, mappingEntries, mappingItem, tarProp);
		}
	}

	/**
	 * Creates one row with a new id, records its parent id, fills the target side, and then
	 * recurses with that id as parent for any child items.
	 */
	private void newEntry(long parentId, DynamicObjectCollection mappingEntries, FieldMappingItem mappingItem,
			PropertyModel tarProp) {
		DynamicObject entry = mappingEntries.addNew();
		long id = IDService.get().genLongId();
		entry.set("id", id);
		entry.set("pid", parentId);
		setTarColumnsFromProp(tarProp, entry);

		PropertyModel srcProp = mappingItem.getSrcProp();
		// Target-only items leave the source columns and the similarity score unset, so the row
		// shows a target with no source.
		if (srcProp != null) {
			setSrcColumnsFromProp(mappingItem, entry, srcProp);
		}

		List<FieldMappingItem> childMappingItems = mappingItem.getChildMappingItems();
		if (childMappingItems != null) {
			addEntry(id, mappingEntries, childMappingItems);
		}
	}

	/**
	 * Stores the short name, the full dotted name and the detailed label; TAR_MODEL keeps the meta
	 * id that later double-clicks on child rows use to open the right tree.
	 */
	private void setTarColumnsFromProp(PropertyModel tarProp, DynamicObject entry) {
		entry.set(TAR_COLUMN, tarProp.getName());
		entry.set(TAR_LABEL, tarProp.getLabel());
		entry.set(MAPPING_TAR_COLUMN, tarProp.getFullname());
		entry.set(TAR_DESC, tarProp.getDetailedDesc());
		entry.set(TAR_MODEL, tarProp.getMetaId());
		entry.set(TAR_IS_ENTRY, tarProp.isEntry());

		entry.set(TAR_DETAILED_LABEL, tarProp.getDetailedLabel());
	}

	/**
	 * Copies the source side and the similarity score from the item; it is called only when a
	 * source property exists.
	 */
	private void setSrcColumnsFromProp(FieldMappingItem mappingItem, DynamicObject entry, PropertyModel srcProp) {
		entry.set(SRC_COLUMN, srcProp.getName());
		entry.set(SRC_LABEL, srcProp.getLabel());
		entry.set(SRC_DETAILED_LABEL, srcProp.getDetailedLabel());
		entry.set(MAPPING_SRC_COLUMN, srcProp.getFullname());
		entry.set(SRC_DESC, srcProp.getDetailedDesc());
		entry.set(SRC_MODEL, srcProp.getMetaId());
		entry.set(SRC_IS_ENTRY, srcProp.isEntry());

		entry.set(SIMILAR, mappingItem.getSimilar());
	}

	/**
	 * Single clicks are ignored; only double-clicks start field selection.
	 */
	public void cellClick(CellClickEvent evt) {
	}

	public void cellDoubleClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		if (TAR_COLUMN.equals(fieldKey) || SRC_COLUMN.equals(fieldKey)) {
			selectField(evt, fieldKey);
		}
	}

	/**
	 * Resolves which model to browse for the clicked row; when the id resolves to 0 or less, no
	 * dialog opens.
	 */
	private void selectField(CellClickEvent evt, String fieldKey) {
		DynamicObjectCollection entries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);
		int row = evt.getRow();
		if (TAR_COLUMN.equals(fieldKey)) {
			long tarMetaId = getMetaId(entries, row, TARGET_SCHEMA_ID, TAR_MODEL);
			if (tarMetaId > 0) {
				selectTarField(row, tarMetaId);
			}
		} else if (SRC_COLUMN.equals(fieldKey)) {
			long srcMetaId = getMetaId(entries, row, SOURCE_SCHEMA_ID, SRC_MODEL);
			if (srcMetaId > 0) {
				selectSrcField(row, srcMetaId);
			}
		}
	}

	/**
	 * Top-level rows browse the schema stored on the form header; rows with a parent browse the
	 * model stored in the parent's TAR_MODEL or SRC_MODEL column.
	 */
	private long getMetaId(DynamicObjectCollection entries, int row, String schemaField, String entrySchemaField) {
		long metaId;
		metaId = D.l(getModel().getValue(schemaField));
		DynamicObject currentEntry = (DynamicObject) entries.get(row);
		long pid = currentEntry.getLong("pid");
		if (pid > 0L) {
			metaId = getMetaId(entries, entrySchemaField, metaId, pid);
		}
		return metaId;
	}

	/**
	 * Scans every row with no early exit, so if no row has that id the header schema id passed in
	 * is returned unchanged.
	 */
	private long getMetaId(DynamicObjectCollection entries, String entrySchemaField, long metaId, long pid) {
		for (DynamicObject entry : entries) {
			if (pid == entry.getLong("id")) {
				metaId = entry.getLong(entrySchemaField);
			}
		}
		return metaId;
	}

	/**
	 * The "$type" and "$row" values are sent so the dialog can return them and updateRow knows
	 * which side of which row to change.
	 */
	private void selectSrcField(int row, long srcMetaId) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("id", srcMetaId);
		param.put("$type", "src");
		param.put("$row", row);
		param.put("$group_id", this.getModel().getValue(DATA_SOURCE_ID));
		// Uses the SET_PROPERTY action id so closedCallBack can route the dialog result to
		// setProp.
		FormOpener.showForm(this, ISC_META_PROPERTY_TREE,
				ResManager.loadKDString("选择源对象属性", "AutoMappingFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
				param, SET_PROPERTY);
	}

	private void selectTarField(int row, long tarMetaId) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("id", tarMetaId);
		param.put("$type", "tar");
		param.put("$row", row);
		param.put("$group_id", this.getModel().getValue(DATA_TARGET_ID));
		FormOpener.showForm(this, ISC_META_PROPERTY_TREE,
				ResManager.loadKDString("选择目标对象属性", "AutoMappingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
				param, SET_PROPERTY);
	}

	/**
	 * Catches failures, including the entry-type rule violations raised below, and shows them as
	 * messages; the row change is then not made.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (SET_PROPERTY.equals(action)) {
			try {
				setProp(evt);
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	/**
	 * Returns without changes when the dialog closes without a map, such as when it is cancelled
	 * with no data.
	 */
	private void setProp(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData instanceof Map) {
			updateRow((Map<String, Object>) returnData);
		}
	}

	/**
	 * Expects the returned map to carry "$row" and "$type" as they were sent, along with
	 * full_number, full_name, data_type and data_schema for the chosen property.
	 */
	private void updateRow(Map<String, Object> data) {
		Object rowValue = data.get("$row");
		if (rowValue != null) {
			int index = D.i(rowValue);
			DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, index);
			String type = D.s(data.get("$type"));
			if ("src".equals(type)) {
				handleSrcPropChange(data, index, row);
			} else if ("tar".equals(type)) {
				handleTarPropChange(data, index, row);
			}
			// The grid refreshes only when a row index came back.
			this.getView().updateView(MAPPING_ENTRIES);
		}
	}

	/**
	 * Keeps both sides of a row the same kind: an entry maps only to an entry, but a target may be
	 * an entry when the source column is still empty.
	 */
	private void handleTarPropChange(Map<String, Object> data, int index, DynamicObject row) {
		boolean srcIsEntry = row.getBoolean(SRC_IS_ENTRY);
		boolean tarIsEntryNow = "ENTRIES".equals(data.get("data_type"));

		if (srcIsEntry && tarIsEntryNow) {
			// 原来有分录，而且新的数据还是分录，则重新映射
			remappingByNewTarModel(data, index, row);
		} else if (srcIsEntry) {
			throw new IscBizException(
					ResManager.loadKDString("因源字段是分录类型，目标字段需选择分录类型。", "AutoMappingFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		} else if (tarIsEntryNow && D.s(row.get(SRC_COLUMN)) != null) {
			// Raised only when the source side holds a non-entry field; an empty source lets the
			// entry target through to resetTarColumns.
			throw new IscBizException(
					ResManager.loadKDString("因源字段不是分录类型，目标字段不能选择分录类型。", "AutoMappingFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			resetTarColumns(data, index, row);
		}
	}

	/**
	 * Points an entry row at a new target entry model and regenerates its child rows by auto
	 * mapping the unchanged source model against it.
	 */
	private void remappingByNewTarModel(Map<String, Object> data, int index, DynamicObject row) {
		long srcModelId = row.getLong(SRC_MODEL);
		long dataTargetId = D.l(this.getModel().getValue(DATA_TARGET_ID));
		long tarModelId = PropertyUtil.getMetaIdByNumber(dataTargetId, D.s(data.get("data_schema")));
		String algorithm = D.s(getModel().getValue(ALGORITHM));
		String s = D.s(getModel().getValue(RATIO));
		double ratio = s == null ? 0.5 : Double.parseDouble(s);
		// The old prefix must be read before resetTarColumns overwrites the full name, so the
		// children of the previous target entry can still be found and removed.
		String oldTarNamePrefix = row.getString(MAPPING_TAR_COLUMN) + '.';
		resetTarColumns(data, index, row);
		// Prefixes come from the updated row, so generated children get full names such as
		// "newentry.qty" under the row's new target name.
		String srcNamePrefix = row.getString(MAPPING_SRC_COLUMN) + '.';
		String srcLabelPrefix = row.getString(SRC_DETAILED_LABEL) + '.';
		String tarNamePrefix = row.getString(MAPPING_TAR_COLUMN) + '.';
		String tarLabelPrefix = row.getString(TAR_DETAILED_LABEL) + '.';
		List<FieldMappingItem> mappingItems = new AutoMapProcess(srcModelId, tarModelId, srcNamePrefix, srcLabelPrefix,
				tarNamePrefix, tarLabelPrefix, algorithm, ratio).handle();
		DynamicObjectCollection mappingEntries = getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);

		// Removes every descendant at any depth, since all their full names start with the old
		// name plus a dot; the row itself has no trailing dot and stays.
		mappingEntries.removeIf(e -> e.getString(MAPPING_TAR_COLUMN).startsWith(oldTarNamePrefix));

		// New child rows take this row's id as their pid, so the grid tree and group lookups link
		// to them.
		addEntry(row.getLong("id"), mappingEntries, mappingItems);
	}

	/**
	 * Applies the same entry-type rules as handleTarPropChange with the sides swapped, then either
	 * remaps the children, rejects the choice, or resets the source columns.
	 */
	private void handleSrcPropChange(Map<String, Object> data, int index, DynamicObject row) {
		boolean tarIsEntry = row.getBoolean(TAR_IS_ENTRY);
		boolean srcIsEntryNow = "ENTRIES".equals(data.get("data_type"));

		if (tarIsEntry && srcIsEntryNow) {
			// 原来有分录，而且新的数据还是分录，则重新映射
			remappingRowByNewSrcModel(data, index, row);
		} else if (tarIsEntry) {
			throw new IscBizException(
					ResManager.loadKDString("因目标字段是分录类型，源字段需选择分录类型。", "AutoMappingFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		} else if (srcIsEntryNow && D.s(row.get(TAR_COLUMN)) != null) {
			throw new IscBizException(
					ResManager.loadKDString("因目标字段不是分录类型，源字段不能选择分录类型。", "AutoMappingFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			resetSrcColumns(data, index, row);
		}
	}

	/**
	 * Remaps the children of an entry row after its source entry changes; the target model and
	 * prefix stay as they were.
	 */
	private void remappingRowByNewSrcModel(Map<String, Object> data, int index, DynamicObject row) {
		long tarModelId = row.getLong(TAR_MODEL);
		long dataSourceId = D.l(this.getModel().getValue(DATA_SOURCE_ID));
		long srcModelId = PropertyUtil.getMetaIdByNumber(dataSourceId, D.s(data.get("data_schema")));
		String algorithm = D.s(getModel().getValue(ALGORITHM));
		String s = D.s(getModel().getValue(RATIO));
		double ratio = s == null ? 0.5 : Double.parseDouble(s);
		resetSrcColumns(data, index, row);
		String srcNamePrefix = row.getString(MAPPING_SRC_COLUMN) + '.';
		String srcLabelPrefix = row.getString(SRC_DETAILED_LABEL) + '.';
		String tarNamePrefix = row.getString(MAPPING_TAR_COLUMN) + '.';
		String tarLabelPrefix = row.getString(TAR_DETAILED_LABEL) + '.';
		List<FieldMappingItem> mappingItems = new AutoMapProcess(srcModelId, tarModelId, srcNamePrefix, srcLabelPrefix,
				tarNamePrefix, tarLabelPrefix, algorithm, ratio).handle();
		DynamicObjectCollection mappingEntries = getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);

		// The target full name is unchanged here, so the current target prefix matches the
		// existing children to be replaced.
		mappingEntries.removeIf(e -> e.getString(MAPPING_TAR_COLUMN).startsWith(tarNamePrefix));

		addEntry(row.getLong("id"), mappingEntries, mappingItems);
	}

	/**
	 * Unpacks the dialog result: full_number becomes the short name and full_name the label.
	 */
	private void resetTarColumns(Map<String, Object> data, int index, DynamicObject row) {
		resetTarColumns(D.s(data.get("full_number")), D.s(data.get("full_name")), D.s(data.get("data_type")),
				D.s(data.get("data_schema")), index, row);
	}

	/**
	 * Builds the full name and detailed label by joining them to the parent row's values; e.g.
	 * parent "entry" and number "qty" give "entry.qty", while a top-level row keeps "qty".
	 */
	private void resetTarColumns(String number, String label, String dataType, String dataSchema, int index,
			DynamicObject row) {
		DynamicObjectCollection mappingEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);
		DynamicObject parentEntry = findEntryById(row.getLong("pid"), mappingEntries);
		String fullnumber, detailedLabel;
		if (parentEntry != null) {
			fullnumber = parentEntry.getString(MAPPING_TAR_COLUMN) + '.' + number;
			detailedLabel = parentEntry.getString(TAR_DETAILED_LABEL) + '.' + label;
		} else {
			fullnumber = number;
			detailedLabel = label;
		}
		row.set(TAR_COLUMN, number);
		row.set(TAR_LABEL, label);
		row.set(MAPPING_TAR_COLUMN, fullnumber);
		row.set(TAR_DETAILED_LABEL, detailedLabel);
		// Description joins the detailed label and data type, e.g. "Entry.Qty - DECIMAL".
		row.set(TAR_DESC, detailedLabel + " - " + dataType);
		boolean tarIsEntry = "ENTRIES".equals(dataType);
		row.set(TAR_IS_ENTRY, tarIsEntry);
		setTarModel(dataSchema, row, tarIsEntry);
		// A hand-picked target invalidates any similarity score from auto mapping.
		row.set(SIMILAR, null);
		// Writes the updated row back into the collection at its index.
		mappingEntries.set(index, row);
	}

	/**
	 * Only entry fields need a model id, so child rows can open their own property tree; it is
	 * looked up by schema number within the data target, and non-entries get null.
	 */
	private void setTarModel(String dataSchema, DynamicObject row, boolean tarIsEntry) {
		if (tarIsEntry) {
			long dataTargetId = D.l(this.getModel().getValue(DATA_TARGET_ID));
			row.set(TAR_MODEL, PropertyUtil.getMetaIdByNumber(dataTargetId, dataSchema));
		} else {
			row.set(TAR_MODEL, null);
		}
	}

	/**
	 * Mirrors resetTarColumns for the source side, using the parent row's source full name and
	 * detailed label as prefixes.
	 */
	private void resetSrcColumns(String number, String label, String dataType, String dataSchema, int index,
			DynamicObject row) {
		DynamicObjectCollection mappingEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);
		DynamicObject parentEntry = findEntryById(row.getLong("pid"), mappingEntries);
		String fullnumber, detailedLabel;
		if (parentEntry != null) {
			fullnumber = parentEntry.getString(MAPPING_SRC_COLUMN) + '.' + number;
			detailedLabel = parentEntry.getString(SRC_DETAILED_LABEL) + '.' + label;
		} else {
			fullnumber = number;
			detailedLabel = label;
		}
		row.set(SRC_COLUMN, number);
		row.set(SRC_LABEL, label);
		row.set(MAPPING_SRC_COLUMN, fullnumber);
		row.set(SRC_DETAILED_LABEL, detailedLabel);
		row.set(SRC_DESC, detailedLabel + " - " + dataType);
		boolean srcIsEntry = "ENTRIES".equals(dataType);
		row.set(SRC_IS_ENTRY, srcIsEntry);
		setSrcModel(dataSchema, row, srcIsEntry);
		row.set(SIMILAR, null);
		mappingEntries.set(index, row);
	}

	/**
	 * Looks up the entry's model id in the data source the same way setTarModel does for the
	 * target; non-entries get null.
	 */
	private void setSrcModel(String dataSchema, DynamicObject row, boolean srcIsEntry) {
		if (srcIsEntry) {
			long dataSourceId = D.l(this.getModel().getValue(DATA_SOURCE_ID));
			row.set(SRC_MODEL, PropertyUtil.getMetaIdByNumber(dataSourceId, dataSchema));
		} else {
			row.set(SRC_MODEL, null);
		}
	}

	/**
	 * Unpacks the dialog result for the source side in the same way as the target variant.
	 */
	private void resetSrcColumns(Map<String, Object> data, int index, DynamicObject row) {
		resetSrcColumns(D.s(data.get("full_number")), D.s(data.get("full_name")), D.s(data.get("data_type")),
				D.s(data.get("data_schema")), index, row);
	}

	/**
	 * Ids of 0 or less mean a top-level row and return null without scanning; otherwise the first
	 * row with a matching id is returned, or null if none has it.
	 */
	private DynamicObject findEntryById(long id, DynamicObjectCollection entries) {
		if (id > 0) {
			for (DynamicObject entry : entries) {
				if (id == entry.getLong("id")) {
					return entry;
				}
			}
		}
		return null;
	}
}
