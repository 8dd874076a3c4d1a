/*
 * Builds an Excel workbook of execution logs and returns a temporary download URL for it.
 * download() creates a streaming workbook and calls writeSheet, which writes the header from
 * getExcelInfos. writeSheet then takes each id in order, fetches its log map through buildLog and
 * passes it to writeRow. writeRow spreads the source data, target data and log text over as many
 * rows as DownloadUtil.calLength reports, and repeats the basic columns on every one of those
 * rows. The finished bytes are saved to the temp file cache, and download permission is added for
 * the URL before it is returned.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 执行日志下载
 */
public class ExecLogXlsDownload extends AbstractExecLogDownload implements FileDownload,ExcelFileExport {
    /**
     * Ids of the executions to export; their order sets the order of blocks in the sheet and the
     * sequence numbers in column 0.
     */
    private List<Object> execIds;

    public ExecLogXlsDownload(final List<Object> execIds) {
        this.execIds = execIds;
    }

    @Override
    public String download() throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A streaming workbook keeps a window of 100 rows in memory and flushes older rows, so
            // large exports do not hold every row at once.
            try (Workbook workbook = new SXSSFWorkbook(100)) {
                writeSheet(workbook);
                workbook.write(out);
                // The byte copy is taken only after workbook.write has finished, so the cache
                // receives the complete file.
                try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
                    String filename = DownloadUtil.getXlsFileName(ResManager.loadKDString("执行日志_", "ExecLogXlsDownload_0", "isc-iscb-platform-formplugin", new Object[0]));
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 10 * 60);
                    // Permission is registered for the URL under these keys before the URL is
                    // returned to the caller.
                    FileUtil.addDownloadPermission("isc_data_copy_exec_log", urls, "iscb");
                    return urls;
                }
            }
        }
    }

    private void writeSheet(Workbook workbook) {
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("执行日志", "ExecLogXlsDownload_1", "isc-iscb-platform-formplugin", new Object[0]));
        CellStyle headStyle = DownloadUtil.createHeadStyle(workbook);
        CellStyle contentStyle = DownloadUtil.createContentStyle(workbook);
        DownloadUtil.createHead(sheet, headStyle, getExcelInfos());
        // writeRow increments before creating a row, so the first data row has index 1 and row 0
        // stays free for the header.
        int row = 0;
        int num = 0;
        int max_limit = 0;
        for (final Object id : this.execIds) {
            Map<String, Object> log = buildLog(id);
            // The value returned by checkMaxLimit is fed into the next call, so the check runs on
            // a total carried across all logs.
            max_limit = DownloadUtil.checkMaxLimit(max_limit, log);
            // num is a 1-based sequence per log; every row written for the same log shows the same
            // number.
            num++;
            // writeRow returns the last row index it used, and the next log continues from there.
            row = writeRow(log, sheet, row, num, contentStyle);
        }

    }

    private int writeRow(Map<String, Object> log,Sheet sheet,int currentRow,int num,CellStyle contentStyle) {
        //读取数据

        String srcDatas = Json.toString(log.get("data_src"));
        String tarDatas = Json.toString(log.get("data_tar"));
        String messages = D.s(log.get("log"));
        // The loop runs r + 1 times, so a log always gets at least one row; for example, r = 2
        // with currentRow 0 writes rows 1, 2 and 3 and returns 3.
        int r=DownloadUtil.calLength(srcDatas,tarDatas,messages);
        for(int i=0;i<=r;i++) {
            currentRow++;
            Row row = sheet.createRow(currentRow);
            setBasicValue(log,row,num, contentStyle);

            // Columns 6, 7 and 8 match the source data, target data and log headers; i picks which
            // slice of each text goes into this row.
            DownloadUtil.setMultiCells(row,contentStyle,srcDatas,i,6);
            DownloadUtil.setMultiCells(row,contentStyle,tarDatas,i,7);
            DownloadUtil.setMultiCells(row,contentStyle,messages,i,8);
        }

        return currentRow;
    }

    /**
     * Fills columns 0 to 5 in header order; apart from the sequence number, values are written as
     * strings produced by D.s.
     */
    private void setBasicValue(Map<String, Object> log, Row row, int num,CellStyle contentStyle){
        Cell c0 = row.createCell(0);
        c0.setCellStyle(contentStyle);
        Cell c1 = row.createCell(1);
        c1.setCellStyle(contentStyle);
        Cell c2 = row.createCell(2);
        c2.setCellStyle(contentStyle);
        Cell c3 = row.createCell(3);
        c3.setCellStyle(contentStyle);
        Cell c4 = row.createCell(4);
        c4.setCellStyle(contentStyle);
        Cell c5 = row.createCell(5);
        c5.setCellStyle(contentStyle);

        c0.setCellValue(num);
        c1.setCellValue(D.s(log.get("log_id")));
        c2.setCellValue( D.s(log.get("src_jf")));
        c3.setCellValue( D.s(log.get("trigger_number")));
        c4.setCellValue(D.s(log.get("execution_number")));
        c5.setCellValue(D.s(log.get("exec_state")));
    }

    @Override
    public List<ExcelColumnInfo> getExcelInfos() {
        // Nine columns whose order must match the cell indexes used in setBasicValue (0 to 5) and
        // writeRow (6 to 8); titles come from localized resources.
        List<ExcelColumnInfo> infos = new ArrayList<>(9);
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("序号", "ExecLogXlsDownload_3", "isc-iscb-platform-formplugin", new Object[0]),1792));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("日志ID", "ExecLogXlsDownload_4", "isc-iscb-platform-formplugin", new Object[0]),5120));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("源单候选键", "ExecLogXlsDownload_5", "isc-iscb-platform-formplugin", new Object[0]),5120));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("启动方案编码", "ExecLogXlsDownload_6", "isc-iscb-platform-formplugin", new Object[0]),5120));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("执行结果编码", "ExecLogXlsDownload_7", "isc-iscb-platform-formplugin", new Object[0]),5120));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("执行状态", "ExecLogXlsDownload_8", "isc-iscb-platform-formplugin", new Object[0]),2560));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("源单数据", "ExecLogXlsDownload_9", "isc-iscb-platform-formplugin", new Object[0]),7680));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("目标单数据", "ExecLogXlsDownload_10", "isc-iscb-platform-formplugin", new Object[0]),7680));
        infos.add(new ExcelColumnInfo(ResManager.loadKDString("日志", "ExecLogXlsDownload_11", "isc-iscb-platform-formplugin", new Object[0]),7680));

        return infos;
    }
}
