// Stand-in for the product core's SyncBaseDataTask: matches a mapping rule's source base data to its target base data.
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A source record without a mapping gets one to the target record of the same number (valid, "1"), else of the same
 * name (to be confirmed, "0"); logged in isc_sync_data_log. Runs at once, as a job or with its progress in the app
 * cache ISCB_SYNC_<rule id>.
 */
public class SyncBaseDataTask {
	public static void autoMapData(long ruleId) {
		IAppCache cache = AppCache.get("ISCB_SYNC_" + ruleId);
		SynDataUtil.run(cache, p -> map(ruleId, p, cache));
	}

	public static Job createMapJob(long ruleId) {
		return new Job() {
			@Override
			public String getOwnerId() {
				return String.valueOf(ruleId);
			}

			@Override
			public String getTitle() {
				return "自动匹配：" + ruleId;
			}

			@Override
			public void run(JobInfo info) {
				info.setProgress(100, map(ruleId, info::setProgress, null));
			}
		};
	}

	private static String map(long ruleId, BiConsumer<Integer, String> progress, IAppCache cache) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		if (rule == null || !"mapping".equals(rule.getString("rule_type"))) {
			throw new IscBizException("人工映射值转换规则(" + ruleId + ")不存在。");
		}
		DynamicObject log = SynDataUtil.log("mapping_rule", rule, cache);
		try {
			DynamicObject[] src = basicData(rule, "source_data_schema");
			Map<String, DynamicObject> byNumber = new HashMap<>();
			Map<String, DynamicObject> byName = new HashMap<>();
			for (DynamicObject t : basicData(rule, "target_data_schema")) {
				byNumber.putIfAbsent(t.getString("number"), t);
				byName.putIfAbsent(t.getString("name"), t);
			}
			Set<String> mapped = new HashSet<>();
			for (DynamicObject m : BusinessDataServiceHelper.load("isc_mapping_data", "source_id",
					new QFilter[] { new QFilter("mapping_rule", "=", ruleId) })) {
				mapped.add(m.getString("source_id"));
			}
			int added = 0;
			for (int i = 0; i < src.length; i++) {
				DynamicObject s = src[i];
				DynamicObject t = byNumber.get(s.getString("number"));
				boolean sure = t != null;
				t = sure ? t : byName.get(s.getString("name"));
				if (t != null && D.s(s.get("oid")) != null && mapped.add(s.getString("oid"))) {
					DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_mapping_data");
					m.set("mapping_rule", rule);
					for (String f : new String[] { "id", "number", "name" }) {
						m.set("source_" + f, s.get("id".equals(f) ? "oid" : f));
						m.set("target_" + f, t.get("id".equals(f) ? "oid" : f));
					}
					m.set("enable", sure ? "1" : "0");
					m.set("modifytime", new Timestamp(System.currentTimeMillis()));
					SaveServiceHelper.save(new DynamicObject[] { m });
					added++;
				}
				progress.accept(100 * (i + 1) / src.length, s.getString("number"));
			}
			return SynDataUtil.end(log, null, String.format("匹配%d条源数据，新增%d条映射。", src.length, added), added);
		} catch (RuntimeException e) {
			SynDataUtil.end(log, e, null, 0);
			throw e;
		}
	}

	private static DynamicObject[] basicData(DynamicObject rule, String side) {
		DynamicObject base = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id",
				new QFilter[] { new QFilter("data_schema", "=", D.l(rule.get(side))) });
		if (base == null) {
			throw new IscBizException("请先同步" + ("source_data_schema".equals(side) ? "源" : "目标") + "集成基础数据。");
		}
		return BusinessDataServiceHelper.load("isc_basic_data", "oid,number,name",
				new QFilter[] { new QFilter("baseschema", "=", base.getPkValue()) });
	}
}
