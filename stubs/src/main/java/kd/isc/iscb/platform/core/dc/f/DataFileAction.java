// Stand-in for the product core's DataFileAction: exporting an integration object's data to a file, or importing files into it, each with its trigger, file schema and job entities.
package kd.isc.iscb.platform.core.dc.f;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * A job runs at once: the object (the file schema's "obj") must be a TABLE or VIEW (JDBC); the schema's "fields"
 * entry names the columns ("field"; import keys: is_judge_key) and "filetype" the kind of file. Export writes the
 * rows (the params naming columns filter them) to a file kept on the job (file_url); import writes each uploaded
 * file's rows into the table.
 */
public enum DataFileAction {
	EXPORT("导出", "isc_export_file"), IMPORT("导入", "isc_import_file");

	private final String name;
	private final String prefix;

	DataFileAction(String name, String prefix) {
		this.name = name;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public String getTriggerFormId() {
		return prefix + "_trigger";
	}

	/** The file schema entity. */
	public String getFormId() {
		return prefix + "_schema";
	}

	public String getJobFormId() {
		return prefix + "_job";
	}

	/** Runs the job: running (R), then done (S), partly done (P) or failed (F), with its counts and log. */
	@SuppressWarnings("unchecked")
	public void startJob(DynamicObject job) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getPkValue(), getJobFormId());
		row.set("state", "R");
		row.set("start_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { row });
		long[] counts = { 0, 0 };
		List<String> errors = new ArrayList<>();
		try {
			DynamicObject trigger = MetaTable.ref(row, "trigger", getTriggerFormId());
			DynamicObject schema = MetaTable.ref(trigger, "file_schema", getFormId());
			if (schema == null) {
				throw new IscBizException("启动方案没有文件方案。");
			}
			MetaTable obj = MetaTable.of(MetaTable.ref(schema, "obj", "isc_metadata_schema"));
			DataFileType type = DataFileType.valueOf(schema.getString("filetype").toUpperCase());
			List<String> fields = new ArrayList<>();
			List<String> keys = new ArrayList<>();
			for (DynamicObject f : schema.getDynamicObjectCollection("fields")) {
				String name = D.s(f.get("field"));
				if (name != null && name.indexOf('.') < 0) {
					fields.add(MetaTable.name(name));
					if (f.getBoolean("is_judge_key")) {
						keys.add(name);
					}
				}
			}
			if (fields.isEmpty()) {
				fields = obj.columns(false);
			}
			String p = D.s(row.get("params"));
			Map<String, Object> params = p == null ? new LinkedHashMap<>() : Json.toObject(p);
			if (this == EXPORT) {
				export(row, obj, type, fields, params, counts);
			} else {
				String files = D.s(row.get("files"));
				for (Object file : files == null ? new ArrayList<>() : (List<Object>) Json.toObject(files)) {
					String url = D.s(((Map<String, Object>) file).get("upload_url"));
					try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
						load(obj, (List<Map<String, Object>>) type.read(in).get("data"), fields, keys, counts, errors);
					}
				}
			}
		} catch (Exception e) {
			errors.add(0, StringUtil.getCascadeMessage(e));
		}
		row.set("total_count", counts[0] + counts[1]);
		row.set("success_count", counts[0]);
		row.set("failed_count", counts[1]);
		row.set("state", errors.isEmpty() ? "S" : counts[0] > 0 ? "P" : "F");
		row.set("log", errors.isEmpty() ? null : StringUtil.trim(StringUtil.join(errors, "\n"), 2000));
		row.set("end_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	private static void export(DynamicObject job, MetaTable obj, DataFileType type, List<String> fields, Map<String, Object> params,
			long[] counts) throws Exception {
		Map<String, Object> filter = new LinkedHashMap<>();
		List<String> all = obj.columns(false);
		params.forEach((k, v) -> {
			if (all.contains(k) && D.s(v) != null && !"*".equals(D.s(v))) {
				filter.put(k, v);
			}
		});
		List<Object> args = new ArrayList<>();
		List<Map<String, Object>> rows;
		try (ConnectionWrapper cn = obj.connect()) {
			rows = obj.select(cn, fields, MetaTable.where(filter, args), args, 0, 0);
		}
		DynamicObject link = MetaTable.ref(obj.getDataSource(), "dblink", "isc_database_link");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		type.write(fields, rows, link == null ? null : D.s(link.get("database_type")), out);
		String name = obj.getMeta().getString("number") + "_" + job.getString("number") + "." + type.name().toLowerCase();
		job.set("file_url", DataFileUtils.uploadFileToServer(new ByteArrayInputStream(out.toByteArray()), name));
		counts[0] = rows.size();
	}

	private static void load(MetaTable obj, List<Map<String, Object>> rows, List<String> fields, List<String> keys, long[] counts,
			List<String> errors) {
		try (ConnectionWrapper cn = obj.connect()) {
			for (Map<String, Object> r : rows) {
				Map<String, Object> values = new LinkedHashMap<>();
				fields.forEach(f -> {
					if (r.containsKey(f)) {
						values.put(f, r.get(f));
					}
				});
				try {
					obj.save(cn, values, keys);
					counts[0]++;
				} catch (RuntimeException e) {
					counts[1]++;
					errors.add(r + ": " + e.getMessage());
				}
			}
		}
	}
}
