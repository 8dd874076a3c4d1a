// Stand-in for the product core's MapDataUtil: base data schemas (isc_base_schema) of integration objects and the sync of a mapping rule's base data.
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The sync of the rule's source and target base data runs each as a sync job, at once; also which field names are
 * taken for a record's number or name.
 */
public class MapDataUtil {
	/** The base schema of the object; made (number and name fields guessed from its properties) when there is none. */
	public static DynamicObject createBaseSchemaIfNotExists(long dataSchemaId) {
		DynamicObject base = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id",
				new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
		if (base != null) {
			return base;
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException("集成对象(" + dataSchemaId + ")不存在。");
		}
		DynamicObject ds = MetaTable.ref(meta, "group", "isc_data_source");
		base = BusinessDataServiceHelper.newDynamicObject("isc_base_schema");
		base.set("data_schema", meta);
		base.set("data_source", ds);
		base.set("number", meta.getString("number"));
		base.set("name", (ds == null ? "" : ds.getString("name") + "-") + meta.getString("name"));
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			String name = p.getString("prop_name");
			if (D.s(base.get("number_field")) == null && existNumber(name)) {
				base.set("number_field", name);
			} else if (D.s(base.get("name_field")) == null && existName(name)) {
				base.set("name_field", name);
			}
		}
		base.set("creator", RequestContext.get().getUserId());
		base.set("createtime", new Timestamp(System.currentTimeMillis()));
		Object id = SaveServiceHelper.save(new DynamicObject[] { base })[0];
		return BusinessDataServiceHelper.loadSingle(id, "isc_base_schema");
	}

	/** Syncs the base data of the rule's source and target objects. */
	public static void syncBaseData(Object ruleId) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		if (rule == null) {
			throw new IscBizException("值转换规则(" + ruleId + ")不存在。");
		}
		for (String side : new String[] { "source_data_schema", "target_data_schema" }) {
			DynamicObject base = createBaseSchemaIfNotExists(D.l(rule.get(side)));
			JobEngine.start(SynDataUtil.createSynJob(D.l(base.getPkValue()), base.getString("number")));
		}
	}

	/** Whether a field of that name holds numbers (number, code, ...). */
	public static boolean existNumber(String field) {
		String f = field == null ? "" : field.toLowerCase();
		return f.equals("number") || f.equals("fnumber") || f.equals("code") || f.endsWith("_number") || f.endsWith("_code")
				|| f.equals("no");
	}

	/** Whether a field of that name holds names. */
	public static boolean existName(String field) {
		String f = field == null ? "" : field.toLowerCase();
		return f.equals("name") || f.equals("fname") || f.endsWith("_name") || f.equals("title");
	}
}
