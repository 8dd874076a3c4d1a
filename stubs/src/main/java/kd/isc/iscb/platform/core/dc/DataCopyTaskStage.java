// Stand-in for the product core's DataCopyTaskStage: a task stage (isc_data_copy_taskstage) runs a trigger's copy in batches of the trigger's taskSize.
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * It counts the source rows (TABLE or VIEW over JDBC), then runs one execution per batch, keeping the numbers of
 * rows, batches, and batches done or failed; a cancelled stage (X) stops.
 */
public class DataCopyTaskStage {
	private static final String STAGE = "isc_data_copy_taskstage";

	/** A new task stage of the trigger (created, C), saved. */
	public static DynamicObject create(DynamicObject trigger) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DynamicObject stage = BusinessDataServiceHelper.newDynamicObject(STAGE);
		stage.set("number", DataCopyTask.generateExecutionNumber(trigger));
		stage.set("name", generateTaskStageName(trigger));
		stage.set("data_trigger", trigger);
		stage.set("data_copy", MetaTable.ref(trigger, "data_copy", "isc_data_copy"));
		stage.set("state", "C");
		stage.set("status", "C");
		stage.set("enable", "1");
		stage.set("host", Instance.getInstanceId());
		stage.set("creator", RequestContext.get().getUserId());
		for (String f : new String[] { "createtime", "begin_time", "modifytime" }) {
			stage.set(f, now);
		}
		for (String f : new String[] { "total_count", "total_batch", "total_success", "total_failed" }) {
			stage.set(f, -1);
		}
		DataCopyTask.createParams(trigger, stage, null);
		Object id = SaveServiceHelper.save(new DynamicObject[] { stage })[0];
		return BusinessDataServiceHelper.loadSingle(id, STAGE);
	}

	public static String generateTaskStageName(DynamicObject trigger) {
		return trigger.getString("name") + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** The task that runs a stage's batches. */
	public static class taskStageThread extends Task {
		private final Object id;

		public taskStageThread(Object id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return String.valueOf(id);
		}

		@Override
		public void run() {
			DynamicObject stage = BusinessDataServiceHelper.loadSingle(id, STAGE);
			if (stage == null) {
				throw new IscBizException("启动报告(" + id + ")不存在。");
			}
			List<String> log = new ArrayList<>();
			int batches = 0;
			int done = 0;
			try {
				DynamicObject trigger = MetaTable.ref(stage, "data_trigger", "isc_data_copy_trigger");
				DynamicObject schema = MetaTable.ref(trigger, "data_copy", "isc_data_copy");
				int size = trigger.getInt("taskSize");
				if (schema == null || size <= 0) {
					throw new IscBizException("启动方案没有集成方案或分批大小。");
				}
				MetaTable src = MetaTable.of(MetaTable.ref(schema, "source_schema", "isc_metadata_schema"));
				long total;
				try (ConnectionWrapper cn = src.connect()) {
					total = src.count(cn, null, null);
				}
				batches = (int) ((total + size - 1) / size);
				stage.set("state", "R");
				stage.set("total_count", total);
				stage.set("total_batch", batches);
				save(stage);
				Map<String, Object> params = new LinkedHashMap<>();
				for (DynamicObject p : stage.getDynamicObjectCollection("params_entryentity")) {
					params.put(p.getString("params_name"), p.get("params_value"));
				}
				for (int b = 0; b < batches; b++) {
					if ("X".equals(BusinessDataServiceHelper.loadSingle(id, STAGE).getString("state"))) {
						return;
					}
					params.put("$offset", (long) b * size);
					params.put("$limit", size);
					DynamicObject exe = DataCopyTask.create(trigger, params, DataCopyTask.InitType.MANUAL);
					if (exe == null) {
						throw new IscBizException("本启动方案正在执行，必须结束后才能再次执行！");
					}
					exe.set("taskstage", stage);
					SaveServiceHelper.save(new DynamicObject[] { exe });
					DataCopyTask.start(exe);
					DynamicObject ended = BusinessDataServiceHelper.loadSingle(exe.getPkValue(), "isc_data_copy_execution");
					if ("S".equals(ended.getString("state"))) {
						done++;
					} else {
						log.add(ended.getString("number") + ": " + D.s(ended.get("log")));
					}
				}
			} catch (RuntimeException e) {
				log.add(0, StringUtil.getCascadeMessage(e));
			}
			stage = BusinessDataServiceHelper.loadSingle(id, STAGE);
			stage.set("total_success", done);
			stage.set("total_failed", batches - done);
			stage.set("state", log.isEmpty() ? "S" : done > 0 ? "P" : "F");
			stage.set("log", log.isEmpty() ? null : StringUtil.trim(StringUtil.join(log, "\n"), 2000));
			stage.set("end_time", new Timestamp(System.currentTimeMillis()));
			save(stage);
		}

		private static void save(DynamicObject stage) {
			stage.set("modifytime", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { stage });
		}
	}
}
