// Stand-in for the product core's DataFileUtils: the jobs of data file triggers (one at a time per trigger), the files uploaded for them, templates of a file schema, and the file server (here a folder of this machine).
package kd.isc.iscb.platform.core.dc.f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class DataFileUtils {
	public enum InitType {
		MANUAL
	}

	/** A new job of the trigger (created, C) with its params; null while another of the trigger is not ended. */
	public static DynamicObject createDataFileJob(DynamicObject trigger, Map<String, ?> params, InitType type, DataFileAction action) {
		QFilter busy = new QFilter("trigger", "=", trigger.getPkValue()).and("state", "in", new String[] { "C", "R" });
		if (QueryServiceHelper.exists(action.getJobFormId(), new QFilter[] { busy })) {
			return null;
		}
		DynamicObject job = BusinessDataServiceHelper.newDynamicObject(action.getJobFormId());
		job.set("number", DataCopyTask.generateExecutionNumber(trigger));
		job.set("trigger", trigger);
		job.set("state", "C");
		job.set("init_type", type.name());
		job.set("params", params == null ? null : Json.toString(params));
		job.set("creator", RequestContext.get().getUserId());
		job.set("createtime", new Timestamp(System.currentTimeMillis()));
		Object id = SaveServiceHelper.save(new DynamicObject[] { job })[0];
		return BusinessDataServiceHelper.loadSingle(id, action.getJobFormId());
	}

	/** Keeps the uploaded files (file_name, upload_url, file_size, file_type) on the job (its "files"). */
	public static void bindingAttachments(List<Map<String, String>> files, Object jobId) {
		for (DataFileAction action : DataFileAction.values()) {
			DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, action.getJobFormId());
			if (job != null) {
				List<Map<String, String>> kept = new ArrayList<>();
				for (Map<String, String> f : files) {
					Map<String, String> k = new LinkedHashMap<>();
					for (String key : new String[] { "file_name", "upload_url", "file_size", "file_type" }) {
						k.put(key, f.get(key));
					}
					kept.add(k);
				}
				job.set("files", Json.toString(kept));
				SaveServiceHelper.save(new DynamicObject[] { job });
				return;
			}
		}
		throw new IscBizException("任务(" + jobId + ")不存在。");
	}

	/** Offers a file of the type with the schema's fields as its header and no rows. */
	public static void downloadTemplate(IFormView view, DataFileType type, DynamicObject fileSchema) throws IOException {
		if (fileSchema == null) {
			throw new IscBizException("文件方案不存在。");
		}
		List<String> fields = new ArrayList<>();
		for (DynamicObject f : fileSchema.getDynamicObjectCollection("fields")) {
			if (D.s(f.get("field")) != null) {
				fields.add(f.getString("field"));
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		if (type == DataFileType.JSON) {
			Map<String, Object> row = new LinkedHashMap<>();
			fields.forEach(f -> row.put(f, ""));
			rows.add(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		type.write(fields, rows, null, out);
		String name = fileSchema.getString("number") + "_template." + type.name().toLowerCase();
		view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 600));
	}

	/** Keeps the file on the file server; its url. */
	public static String uploadFileToServer(InputStream in, String name) throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), "isc-file-server/" + UUID.randomUUID());
		Files.createDirectories(dir.toPath());
		File file = new File(dir, new File(name == null ? "file" : name).getName());
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.toURI().toString();
	}
}
