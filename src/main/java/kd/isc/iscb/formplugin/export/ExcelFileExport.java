package kd.isc.iscb.formplugin.export;

import java.util.List;

/**
 * 导出为Excel的文件：表头的各列
 */
public interface ExcelFileExport {

	/**
	 * 表头各列的标题和宽度，按列的顺序
	 */
	List<ExcelColumnInfo> getExcelInfos();
}
