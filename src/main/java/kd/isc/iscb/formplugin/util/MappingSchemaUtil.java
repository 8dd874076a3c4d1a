/*
 * Finds the bills that reference a given record and opens them as a list, and answers questions
 * about the reference-data schemas used for sync. getRelationIds maps a table.column pair through
 * RELATIONS to a bill entity and a field, loads every bill of that entity, and keeps those whose
 * header or any nested entry row holds the id. The sync helpers look up the base schema bound to a
 * data schema and check its sync log for running entries.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 值转换规则、参照数据方案与消息订阅的关联查询工具
 */
public class MappingSchemaUtil {
	/** 表及其字段 → 单据与其中（表头或分录）引用所查对象的字段 */
	private static final Map<String, String[]> RELATIONS = Map.of(
			"t_iscb_data_copy_mapping.fvalue_conver_rule", new String[] { "isc_data_copy", "value_conver_rule" },
			"t_isc_value_conv_sub_rule.fsub_rule", new String[] { "isc_value_conver_rule", "sub_rule" },
			"t_isc_service_flow_res.fresouce", new String[] { "isc_service_flow", "res_ref" },
			"t_isc_data_copy_trigger.fsubscriber_queue", new String[] { "isc_data_copy_trigger", "subscriber_queue" });

	private MappingSchemaUtil() {
	}

	/**
	 * 引用了该对象的单据的id：表头或任一分录的对应字段等于该id
	 */
	public static List<Object> getRelationIds(Object id, String table, String column) {
		// The key is lowercased, so an upper-case table.column pair still matches; an unknown pair
		// throws IscBizException instead of returning an empty list.
		String[] relation = RELATIONS.get((table + '.' + column).toLowerCase());
		if (relation == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的关联：%s", "MappingSchemaUtil_0",
					"isc-iscb-platform-formplugin"), table + '.' + column));
		}
		List<Object> ids = new ArrayList<>();
		// All bills of the entity are queried and loaded in full, because the field may sit inside
		// entries at any depth; the work grows with the number of bills.
		Object[] pks = QueryServiceHelper.query(relation[0], "id", null).stream().map(k -> k.get("id")).toArray();
		for (DynamicObject row : BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(relation[0]))) {
			if (refers(row, relation[1], D.l(id))) {
				ids.add(row.getPkValue());
			}
		}
		return ids;
	}

	private static boolean refers(DynamicObject row, String field, long id) {
		Object v = row.get(field);
		// Values are compared as strings: a reference field compares its object's pk, and a plain
		// field compares the value itself, so pk 42L and id 42 both give "42". A null field gives
		// "null" and does not match a numeric id.
		if (String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).equals(String.valueOf(id))) {
			return true;
		}
		// Recurses into every entry collection of the row, at any depth, looking for the same
		// field name.
		for (Object e : row.values().values()) {
			if (e instanceof DynamicObjectCollection) {
				for (DynamicObject r : (DynamicObjectCollection) e) {
					if (refers(r, field, id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 集成对象的参照数据是否正在同步
	 */
	public static boolean isSyncDataRunning(long dataSchemaId) {
		DynamicObject base = getBaseSchema(dataSchemaId);
		// False when the data schema has no base schema.
		return base != null && hasLogRunning(base.getPkValue());
	}

	/**
	 * 集成对象的参照数据方案编码；没有时为null
	 */
	public static String getBaseSchemaNumber(long dataSchemaId) {
		DynamicObject base = getBaseSchema(dataSchemaId);
		return base == null ? null : base.getString("number");
	}

	/**
	 * 参照数据方案是否有正在执行（R）的同步日志
	 */
	public static boolean hasLogRunning(Object baseSchemaId) {
		// True when any log row of the base schema has state R; the id is converted with D.l
		// before filtering.
		return QueryServiceHelper.exists("isc_sync_data_log",
				new QFilter[] { new QFilter("base_schema", "=", D.l(baseSchemaId)), new QFilter("state", "=", "R") });
	}

	public static void openBill(AbstractFormPlugin p, String entity, List<Object> ids) {
		openBill(p, entity, ids, null);
	}

	/**
	 * 打开这些单据的列表；没有时提示
	 */
	public static void openBill(AbstractFormPlugin p, String entity, List<Object> ids, String caption) {
		// An empty list shows a tip and opens nothing.
		if (ids.isEmpty()) {
			p.getView().showTipNotification(ResManager.loadKDString("没有关联的单据。", "MappingSchemaUtil_1", "isc-iscb-platform-formplugin"));
			return;
		}
		List<QFilter> filters = Collections.singletonList(new QFilter("id", "in", ids));
		// A null caption uses the overload without caption, which keeps the list's own title.
		if (caption == null) {
			FormOpener.openBillList(p, entity, filters);
		} else {
			FormOpener.openBillList(p, entity, filters, caption);
		}
	}

	private static DynamicObject getBaseSchema(long dataSchemaId) {
		// Loads only id and number, the two fields the callers read.
		return BusinessDataServiceHelper.loadSingle("isc_base_schema", "id,number",
				new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
	}
}
