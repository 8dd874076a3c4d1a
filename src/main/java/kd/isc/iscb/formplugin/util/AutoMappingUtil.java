/*
 * Fills field mapping rows on a form from three sources. The first is properties the user picked
 * (setReturnListValues, setMappingColumnValues). The second is an automatic match between the
 * source and target integration objects (createMapping with the recursive addRows). The third is a
 * value conversion rule built from the selected row's reference fields (doCreateConvertRule with
 * refSchema and ref). A set of columns already present prevents duplicate columns in
 * setReturnListValues and createMapping, and each method that changes rows ends with updateView.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.mapping.AutoMapProcess;
import kd.isc.iscb.platform.core.mapping.bean.FieldMappingItem;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 字段映射分录（mapping_entries）的填写工具：选择的属性、自动映射和按所选行创建值转换规则
 */
public class AutoMappingUtil {
	private static final String MAPPING_ENTRIES = "mapping_entries";
	private static final String PROJECT = "isc-iscb-platform-formplugin";

	private AutoMappingUtil() {
	}

	/**
	 * 批量选择的属性：字段映射中为尚未映射的目标字段各加一行；数据对比（isc_data_comp）中为数据范围（data_scope）各加一行过滤字段
	 */
	public static void setReturnListValues(List<Map<String, Object>> data, IFormView view) {
		// In a data comparison form, the picks go to the data_scope entry as filter columns; in
		// any other form they go to mapping_entries as target columns.
		boolean comp = "isc_data_comp".equals(view.getEntityId());
		String entry = comp ? "data_scope" : MAPPING_ENTRIES;
		DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
		Set<String> present = new HashSet<>();
		for (DynamicObject row : rows) {
			present.add(row.getString(comp ? "filter_column" : "mapping_tar_column"));
		}
		for (Map<String, Object> prop : data) {
			String number = number(prop);
			// Set.add returns false for a column already in the grid or earlier in the same pick,
			// so duplicates are skipped, as are props without a number.
			if (number == null || !present.add(number)) {
				continue;
			}
			DynamicObject row = rows.addNew();
			if (comp) {
				// The filter column uses the plain number when present and falls back to
				// full_number, while the mapping side uses full_number first.
				row.set("filter_column", prop.get("number") == null ? number : prop.get("number"));
				row.set("filter_label", prop.get("name"));
			} else {
				row.set("mapping_tar_column", number);
				row.set("tar_desc", desc(prop));
			}
		}
		view.updateView(entry);
	}

	/**
	 * 选择的一个属性（$type 为 src 或 tar）写入字段映射的一行
	 */
	public static void setMappingColumnValues(Map<String, Object> data, int row, IFormView view) {
		// Any $type other than src, including a missing one, writes the target side.
		String side = "src".equals(D.s(data.get("$type"))) ? "src" : "tar";
		DynamicObject r = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, row);
		// Column names are built from the side; src gives mapping_src_column and src_desc.
		r.set("mapping_" + side + "_column", number(data));
		r.set(side + "_desc", desc(data));
		view.updateView(MAPPING_ENTRIES);
	}

	/**
	 * 自动映射源、目标集成对象的属性（含分录的属性），写入字段映射；append 为 true 时保留已有行，只加未映射的目标字段
	 */
	public static void createMapping(long srcId, long tarId, IFormView view, boolean append) {
		List<FieldMappingItem> items = new AutoMapProcess(srcId, tarId, null, 0.5).handle();
		DynamicObjectCollection rows = view.getModel().getEntryEntity(MAPPING_ENTRIES);
		Set<String> present = new HashSet<>();
		// Append mode keeps the existing rows and seeds the set with their targets; otherwise all
		// rows are removed first, so only automatic matches remain.
		if (append) {
			rows.forEach(r -> present.add(r.getString("mapping_tar_column")));
		} else {
			rows.clear();
		}
		addRows(items, rows, present);
		view.updateView(MAPPING_ENTRIES);
	}

	private static void addRows(List<FieldMappingItem> items, DynamicObjectCollection rows, Set<String> present) {
		for (FieldMappingItem item : items) {
			PropertyModel tar = item.getTarProp();
			PropertyModel src = item.getSrcProp();
			// Target primary keys of ENTITY type and attachment fields are never mapped. Because
			// && binds before ||, attachment fields are skipped whatever their key status.
			if (tar.isPrimaryKey() && "ENTITY".equals(tar.getMetaType()) || tar.isAttachmentField()) {
				continue;
			}
			// Items with child mappings add only their children's rows, which go flat into the
			// same grid and share the same set.
			if (item.getChildMappingItems() != null) {
				addRows(item.getChildMappingItems(), rows, present);
			} else if (!tar.isEntry() && present.add(tar.getFullname())) {
				DynamicObject row = rows.addNew();
				row.set("mapping_tar_column", tar.getFullname());
				row.set("tar_desc", tar.getDetailedDesc());
				row.set("mapping_src_column", src == null ? null : src.getFullname());
				row.set("src_desc", src == null ? null : src.getDetailedDesc());
			}
		}
	}

	/**
	 * 为所选行的源、目标引用字段所引用的集成对象创建（已有则取出）人工映射值转换规则；不能创建时提示并返回null
	 */
	public static DynamicObject doCreateConvertRule(long srcSchemaId, long tarSchemaId, IFormView view) {
		int[] selected = ((EntryGrid) view.getControl(MAPPING_ENTRIES)).getSelectRows();
		// Exactly one selected row is required; zero or several rows give a tip and return null.
		if (selected.length != 1) {
			view.showTipNotification(ResManager.loadKDString("请选择 1 条记录!", "AutoMappingUtil_0", PROJECT));
			return null;
		}
		DynamicObject row = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, selected[0]);
		DynamicObject src = refSchema(srcSchemaId, row.getString("mapping_src_column"));
		DynamicObject tar = refSchema(tarSchemaId, row.getString("mapping_tar_column"));
		// Both columns must be REF-typed properties whose data_schema resolves to an integration
		// object.
		if (src == null || tar == null) {
			view.showTipNotification(ResManager.loadKDString("只有源字段和目标字段都引用了集成对象时才能创建值转换规则。", "AutoMappingUtil_1", PROJECT));
			return null;
		}
		// The rule number comes from both schema numbers, so schemas A and B give VC_A_B. An
		// existing rule with that number is returned, loaded with only its id field, instead of
		// creating a duplicate.
		String number = "VC_" + src.getString("number") + "_" + tar.getString("number");
		DynamicObject rule = BusinessDataServiceHelper.loadSingle("isc_value_conver_rule", "id",
				new QFilter[] { new QFilter("number", "=", number) });
		if (rule != null) {
			return rule;
		}
		rule = BusinessDataServiceHelper.newDynamicObject("isc_value_conver_rule");
		rule.set("number", number);
		rule.set("name", src.getString("name") + "-" + tar.getString("name"));
		rule.set("rule_type", "mapping");
		rule.set("source_data_schema", src);
		rule.set("target_data_schema", tar);
		// group may be a loaded object or an id, and ref loads the data source only in the id
		// case.
		rule.set("source_data_source", ref(src, "group", "isc_data_source"));
		rule.set("target_data_source", ref(tar, "group", "isc_data_source"));
		rule.set("enable", "1");
		rule.set("creator", RequestContext.get().getUserId());
		rule.set("createtime", new Timestamp(System.currentTimeMillis()));
		// The first element of the save result is used as the new id, and the rule is then
		// reloaded in full.
		Object id = SaveServiceHelper.save(new DynamicObject[] { rule })[0];
		return BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule");
	}

	/** 集成对象中该字段所引用的集成对象（同一数据源中编码为其 data_schema 者）；不是引用时为null */
	private static DynamicObject refSchema(long schemaId, String field) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
		if (schema == null || field == null) {
			return null;
		}
		for (DynamicObject p : schema.getDynamicObjectCollection("prop_entryentity")) {
			String type = p.getString("data_type");
			// The first property whose name matches and whose data_type contains REF decides the
			// result. A matching property without REF or without a data_schema is passed over, and
			// the loop continues.
			if (field.equals(p.getString("prop_name")) && type != null && type.contains("REF") && D.s(p.get("data_schema")) != null) {
				// The referenced schema is looked up by number within the same group; 0 means none
				// was found.
				long id = PropertyUtil.getMetaIdByNumber(D.l(schema.get("group")), p.getString("data_schema"));
				return id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
			}
		}
		return null;
	}

	private static DynamicObject ref(DynamicObject row, String field, String entity) {
		Object v = row.get(field);
		return v instanceof DynamicObject || v == null ? (DynamicObject) v : BusinessDataServiceHelper.loadSingle(v, entity);
	}

	private static String number(Map<String, Object> prop) {
		String n = D.s(prop.get("full_number"));
		return n == null ? D.s(prop.get("number")) : n;
	}

	private static String desc(Map<String, Object> prop) {
		String name = D.s(prop.get("full_name"));
		// full_name is preferred, and the data type is appended when present; name Amount with
		// type DECIMAL gives "Amount - DECIMAL".
		name = name == null ? D.s(prop.get("name")) : name;
		String type = D.s(prop.get("data_type"));
		return type == null ? name : name + " - " + type;
	}
}
