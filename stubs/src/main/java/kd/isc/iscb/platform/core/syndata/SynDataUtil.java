// Stand-in for the product core's SynDataUtil: syncs a base data schema's records into its basic data (isc_basic_data, by oid; records gone are removed), logged in isc_sync_data_log.
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * A TABLE object is read over JDBC, an ENUM object from its constants; an ENTITY needs the product's connector. Runs
 * at once, as a job or with its progress in the app cache ISCB_SYNC_<id> (progress, text, log_id).
 */
public class SynDataUtil {
	private static final String[] FIELDS = { "number_field", "name_field", "cus_field1", "cus_field2", "cus_field3" };
	private static final String[] TARGETS = { "number", "name", "cus_field1", "cus_field2", "cus_field3" };

	public static void startSynData(Long id, String number) {
		IAppCache cache = AppCache.get("ISCB_SYNC_" + id);
		run(cache, p -> sync(id, p, cache));
	}

	public static Job createSynJob(long baseSchemaId, String number) {
		return new Job() {
			@Override
			public String getOwnerId() {
				return String.valueOf(baseSchemaId);
			}

			@Override
			public String getTitle() {
				return "同步参照数据：" + number;
			}

			@Override
			public void run(JobInfo info) {
				info.setProgress(100, sync(baseSchemaId, info::setProgress, null));
			}
		};
	}

	public static AbstractSynData getSynDataWithoutLog(String type, DynamicObject baseSchema) {
		if ("TABLE".equals(type) || "VIEW".equals(type)) {
			return new TableData(baseSchema);
		}
		if ("ENUM".equals(type)) {
			return new EnumData(baseSchema);
		}
		throw new IscBizException("类型为" + type + "的集成对象需要产品的连接器，这里只支持数据表、视图和枚举。");
	}

	/** Runs a sync with its progress and outcome in the app cache. */
	static void run(IAppCache cache, Function<BiConsumer<Integer, String>, String> work) {
		try {
			cache.put("text", work.apply((p, t) -> cache.put("progress", String.valueOf(p))));
		} catch (RuntimeException e) {
			cache.put("text", StringUtil.getCascadeMessage(e));
		}
		cache.put("progress", "100");
	}

	/** Syncs the base schema's basic data; what it did (an error when it failed). */
	static String sync(long baseSchemaId, BiConsumer<Integer, String> progress, IAppCache cache) {
		DynamicObject base = BusinessDataServiceHelper.loadSingle(baseSchemaId, "isc_base_schema");
		if (base == null) {
			throw new IscBizException("参照数据方案(" + baseSchemaId + ")不存在。");
		}
		DynamicObject log = log("base_schema", base, cache);
		try {
			DynamicObject meta = MetaTable.ref(base, "data_schema", "isc_metadata_schema");
			if (meta == null) {
				throw new IscBizException("参照数据方案(" + base.getString("number") + ")没有集成对象。");
			}
			AbstractSynData data = getSynDataWithoutLog(meta.getString("type"), base);
			List<Map<String, Object>> records;
			if (data instanceof EnumData) {
				records = data.read(null, meta);
			} else {
				try (ConnectionWrapper cn = MetaTable.of(meta).connect()) {
					records = data.read(cn, meta);
				}
			}
			Map<String, DynamicObject> old = new HashMap<>();
			for (DynamicObject b : BusinessDataServiceHelper.load("isc_basic_data", "id,oid", new QFilter[] { new QFilter("baseschema", "=", baseSchemaId) })) {
				old.put(b.getString("oid"), b);
			}
			Set<String> seen = new HashSet<>();
			for (int i = 0; i < records.size(); i++) {
				Map<String, Object> r = records.get(i);
				String oid = D.s(r.get("oid"));
				if (oid == null || !seen.add(oid)) {
					continue;
				}
				DynamicObject b = old.containsKey(oid) ? old.get(oid) : BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
				b.set("oid", oid);
				for (String t : TARGETS) {
					b.set(t, D.s(r.get(t)));
				}
				b.set("baseschema", base);
				b.set("dataschema", meta);
				SaveServiceHelper.save(new DynamicObject[] { b });
				progress.accept(100 * (i + 1) / records.size(), oid);
			}
			List<Object> gone = new ArrayList<>();
			old.forEach((oid, b) -> {
				if (!seen.contains(oid)) {
					gone.add(b.getPkValue());
				}
			});
			OperationServiceHelper.executeOperate("delete", "isc_basic_data", gone.toArray(), OperateOption.create());
			return end(log, null, String.format("同步%d条，删除%d条。", seen.size(), gone.size()), seen.size());
		} catch (RuntimeException e) {
			end(log, e, null, 0);
			throw e;
		}
	}

	/** A running (R) log of a sync for a base schema or a mapping rule. */
	static DynamicObject log(String field, DynamicObject owner, IAppCache cache) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sync_data_log");
		log.set(field, owner);
		log.set("state", "R");
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		Object id = SaveServiceHelper.save(new DynamicObject[] { log })[0];
		if (cache != null) {
			cache.put("log_id", String.valueOf(log.getPkValue()));
		}
		return BusinessDataServiceHelper.loadSingle(id, "isc_sync_data_log");
	}

	static String end(DynamicObject log, RuntimeException error, String text, long count) {
		log.set("state", error == null ? "S" : "F");
		log.set("total_count", count);
		log.set("message", error == null ? text : StringUtil.getCascadeMessage(error));
		log.set("end_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
		return text;
	}

	private static final class TableData extends AbstractSynData {
		TableData(DynamicObject baseSchema) {
			super(baseSchema);
		}

		@Override
		public long queryCount(ConnectionWrapper cn, DynamicObject dataSchema) {
			return MetaTable.of(dataSchema).count(cn, null, null);
		}

		@Override
		protected List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema) {
			MetaTable mt = MetaTable.of(dataSchema);
			List<String> keys = mt.columns(true);
			String number = D.s(baseSchema.get("number_field"));
			if (number == null) {
				throw new IscBizException("参照数据方案(" + baseSchema.getString("number") + ")没有编码字段。");
			}
			String oid = keys.isEmpty() ? number : keys.get(0);
			Set<String> columns = new LinkedHashSet<>();
			columns.add(oid);
			for (String f : FIELDS) {
				if (D.s(baseSchema.get(f)) != null) {
					columns.add(MetaTable.name(baseSchema.getString(f)));
				}
			}
			List<Map<String, Object>> records = new ArrayList<>();
			for (Map<String, Object> row : mt.select(cn, columns, null, null, 0, 0)) {
				Map<String, Object> r = new LinkedHashMap<>();
				r.put("oid", row.get(oid));
				for (int i = 0; i < FIELDS.length; i++) {
					String f = D.s(baseSchema.get(FIELDS[i]));
					r.put(TARGETS[i], f == null ? null : row.get(f));
				}
				records.add(r);
			}
			return records;
		}
	}

	private static final class EnumData extends AbstractSynData {
		EnumData(DynamicObject baseSchema) {
			super(baseSchema);
		}

		@Override
		public long queryCount(ConnectionWrapper cn, DynamicObject dataSchema) {
			return dataSchema.getDynamicObjectCollection("consts_entryentity").size();
		}

		@Override
		protected List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema) {
			List<Map<String, Object>> records = new ArrayList<>();
			for (DynamicObject c : dataSchema.getDynamicObjectCollection("consts_entryentity")) {
				Map<String, Object> r = new LinkedHashMap<>();
				r.put("oid", c.get("const_value"));
				r.put("number", c.get("const_value"));
				r.put("name", c.get("const_label"));
				records.add(r);
			}
			return records;
		}
	}
}
