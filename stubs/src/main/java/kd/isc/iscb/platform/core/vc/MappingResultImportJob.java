// Stand-in for the product core's MappingResultImportJob: imports mapping data (isc_mapping_data) from an Excel file.
package kd.isc.iscb.platform.core.vc;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * The file is laid out as the mapping result download writes it (index, rule number, source id, number, name, target
 * id, number, name, "valid" or "unconfirmed") and is the one kept on the Excel upload row (isc_excel_tmp, "url")
 * named by the params' excel_tmp_id. A row updates the mapping of the same rule and source id, or adds one.
 */
public class MappingResultImportJob extends Job {
	private final Map<String, Object> params;
	private final String title;

	public MappingResultImportJob(String json, String title) {
		this.params = Json.toObject(json);
		this.title = title;
	}

	@Override
	public String getOwnerId() {
		Object rule = params.get("ID");
		return "MappingResultImport/" + (rule == null ? params.get("excel_tmp_id") : rule);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) throws Exception {
		DynamicObject tmp = BusinessDataServiceHelper.loadSingle(params.get("excel_tmp_id"), "isc_excel_tmp");
		String url = tmp == null ? null : D.s(tmp.get("url"));
		if (url == null) {
			throw new IscBizException("没有找到上传的Excel文件。");
		}
		List<String[]> rows = new ArrayList<>();
		DataFormatter fmt = new DataFormatter();
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
				Workbook wb = WorkbookFactory.create(in)) {
			Sheet sheet = wb.getSheetAt(0);
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row != null && D.s(fmt.formatCellValue(row.getCell(1))) != null) {
					String[] cells = new String[9];
					for (int c = 0; c < 9; c++) {
						cells[c] = D.s(fmt.formatCellValue(row.getCell(c)));
					}
					rows.add(cells);
				}
			}
		}
		int done = 0;
		List<String> errors = new ArrayList<>();
		for (String[] c : rows) {
			try {
				save(c);
				done++;
			} catch (IscBizException e) {
				errors.add(c[0] + ": " + e.getMessage());
			}
			info.setProgress(100 * (done + errors.size()) / rows.size(), null);
		}
		String text = String.format("导入%d行，成功%d行，失败%d行。", rows.size(), done, errors.size());
		if (!errors.isEmpty()) {
			throw new IscBizException(text + "\n" + String.join("\n", errors));
		}
		info.setProgress(100, text);
	}

	private static void save(String[] c) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle("isc_value_conver_rule", "id,rule_type",
				new QFilter[] { new QFilter("number", "=", c[1]) });
		if (rule == null || !"mapping".equals(rule.getString("rule_type"))) {
			throw new IscBizException("人工映射值转换规则(" + c[1] + ")不存在。");
		}
		if (c[2] == null || c[5] == null) {
			throw new IscBizException("源数据id和目标数据id不能为空。");
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_mapping_data", "id", new QFilter[] {
				new QFilter("mapping_rule", "=", rule.getPkValue()), new QFilter("source_id", "=", c[2]) });
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject("isc_mapping_data");
			row.set("mapping_rule", rule);
		}
		String[] fields = { "source_id", "source_number", "source_name", "target_id", "target_number", "target_name" };
		for (int i = 0; i < fields.length; i++) {
			row.set(fields[i], c[i + 2]);
		}
		row.set("enable", "valid".equals(c[8]) ? "1" : "0");
		row.set("modifytime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
