/*
 * Exports selected mapping-data records of one mapping rule to an Excel sheet and returns a
 * temporary download URL. The constructor looks up the rule's number by id. download() builds a
 * streaming workbook, and writeSheet writes the header. writeData then opens a database connection
 * and reads rows from t_isc_mapping_data in batches of at most QUERY_MAX ids, writing one sheet
 * row per result row. Each row shows the rule number, the source and target id, number and name,
 * and a status text derived from fenable. Failures while reading are rethrown as IscBizException.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class MappingResultXlsDownload extends AbstractMappingResultDownload implements FileDownload,ExcelFileExport  {
    /**
     * Ids of the mapping-data records to export; they are bound as BIGINT parameters.
     */
    private List<Object> pks;
    /**
     * Read once in the constructor and used both in the file name and in column 1 of every row.
     */
    private String rule_number;
    /**
     * Largest number of ids placed into a single IN clause.
     */
    public static final int QUERY_MAX = 300;

    public MappingResultXlsDownload(List<Object> pks,Object id) {
        this.pks = pks;
        this.rule_number = getRuleNumber(id);
}


    @Override
    public List<ExcelColumnInfo> getExcelInfos() {
        List<ExcelColumnInfo> infos = new ArrayList<>(9);
        // Header titles are fixed keys rather than localized text; their order matches the cell
        // indexes in setBasicValue.
        infos.add(new ExcelColumnInfo("index", 1792));
        infos.add(new ExcelColumnInfo("rule_number", 5376));
        infos.add(new ExcelColumnInfo("source_id", 5376));
        infos.add(new ExcelColumnInfo("source_number", 5376));
        infos.add(new ExcelColumnInfo("source_name", 5376));
        infos.add(new ExcelColumnInfo("target_id", 5376));
        infos.add(new ExcelColumnInfo("target_number", 5376));
        infos.add(new ExcelColumnInfo("target_name", 5376));
        infos.add(new ExcelColumnInfo("sign", 2048));
        return infos;
    }

    @Override
    public String download() throws IOException{
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (Workbook workbook = new SXSSFWorkbook(100)) {
                writeSheet(workbook);
                workbook.write(out);

                try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
                    // The %s in the loaded pattern receives the rule number.
                    String filename = DownloadUtil.getXlsFileName(String.format(ResManager.loadKDString("人工映射_%s_匹配结果_", "MappingResultXlsDownload_3", "isc-iscb-platform-formplugin", new Object[0]), this.rule_number));
                    return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 10 * 60);
                }
            }
        }
    }

    private void writeSheet(Workbook workbook) {
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("人工映射匹配结果", "MappingResultXlsDownload_2", "isc-iscb-platform-formplugin", new Object[0]));
        CellStyle headStyle = DownloadUtil.createHeadStyle(workbook);
        CellStyle contentStyle = DownloadUtil.createContentStyle(workbook);

        DownloadUtil.createHead(sheet, headStyle, getExcelInfos());
        writeData(sheet,contentStyle);

    }


    private void writeData(Sheet sheet,CellStyle contentStyle) {
        // The connection stays open until every batch has been written and is then closed by
        // try-with-resources. Any exception, including one from closing, is rethrown with its
        // cascaded message.
        try(Connection cn = TX.__getConnection("ISCB", true)){
            writeSheet(sheet, contentStyle, cn);


        }catch (Exception e){

            throw new IscBizException(StringUtil.getCascadeMessage(e), e);
        }

    }

    private void writeSheet(Sheet sheet, CellStyle contentStyle,Connection cn){
        // rowIndex is not reset between batches, so row numbers continue across all queries.
        int rowIndex=0;
        int max_limit=0;
        ObjectReader<DataRow> reader=null;
        try{
            List<List<Object>> lists=getPartition(pks);
            for(List<Object> list:lists){
                // reader holds the result of the current batch only.
                reader=getReader(cn,list);
                // read() returns null once the batch's result is exhausted.
                for (DataRow row = reader.read(); row != null; row=reader.read()) {
                    Map<String, Object> map = row.toMap();
                    // The running value from checkMaxLimit carries across batches as well as rows.
                    max_limit=DownloadUtil.checkMaxLimit(max_limit,map);
                    rowIndex = writeRow(map, sheet, rowIndex,contentStyle);
                }


            }
        }finally {

            DbUtil.close(reader);
        }
    }

    /**
     * Splits ids into consecutive batches of QUERY_MAX. For example, 650 ids give batches of 300,
     * 300 and 50. No batch is ever empty, and an empty input gives no batches, so the sheet then
     * holds only the header.
     */
    private List<List<Object>> getPartition(List<Object> pks) {
        List<List<Object>> lists=new ArrayList<>(pks.size()/QUERY_MAX);
        List<Object> list=new ArrayList<>(QUERY_MAX);
        for(Object pk:pks){
            list.add(pk);
            if(list.size()==QUERY_MAX){
                lists.add(list);
                list=new ArrayList<>(QUERY_MAX);
            }
        }
        if(!list.isEmpty()){
            lists.add(list);
        }
        return lists;

    }

    /**
     * Builds one placeholder per id with a matching BIGINT type; three ids produce "fid in
     * (?,?,?)". The list is never empty because getPartition emits only non-empty batches.
     */
    private ObjectReader<DataRow> getReader(Connection cn,List<Object> list) {
        List<Integer> types=new ArrayList<>(list.size());
        StringBuilder querySql=new StringBuilder();
        querySql.append("select fmapping_rule,fnumber,fsource_id,ftarget_id,fsource_number,ftarget_number,fsource_name,ftarget_name,fenable from t_isc_mapping_data  where  fid in (");
        for(int i=0;i<list.size();i++){
            types.add(Types.BIGINT);
            querySql.append('?');
            if(i<list.size()-1){
                querySql.append(',');
            }
        }
        querySql.append(')');
        return DbUtil.executeQuery(cn, querySql.toString(),list,types);
    }



    private int writeRow(Map<String, Object> map, Sheet sheet, int currentRow,CellStyle contentStyle) {
        // Pre-increment puts the first data row at index 1 below the header. The same index is
        // shown in column 0, so numbering runs 1, 2, 3 across batches.
        currentRow++;
        Row row = sheet.createRow(currentRow);
        setBasicValue(map,row, currentRow, contentStyle);

        return currentRow;
    }

    private String getRuleNumber(Object id) {
        // Loads only the number field of the conversion rule whose id matches.
        DynamicObject objs=BusinessDataServiceHelper.loadSingle("isc_value_conver_rule","number", new QFilter[]{new QFilter("id","=",id)});
        return D.s(objs.get("number"));
    }

    /**
     * 根据业务数据获得——状态描述
     *
     * @param srcEnable
     */
    private String getDesc(String srcEnable) {
        // Any value other than "1" or "0", such as an empty one, yields null.
        if("1".equals(srcEnable)) {
            return "valid";
        }
        if("0".equals(srcEnable)){
            return "unconfirmed";
        }
        return null;
    }




    /**
     * Column 0 gets the sheet row index and column 1 the rule number held by the object; the other
     * columns come from the query row.
     */
    private void setBasicValue(Map<String, Object> map, Row row, int currentRow,CellStyle contentStyle) {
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
        Cell c6 = row.createCell(6);
        c6.setCellStyle(contentStyle);
        Cell c7 = row.createCell(7);
        c7.setCellStyle(contentStyle);
        Cell c8 = row.createCell(8);
        c8.setCellStyle(contentStyle);

        c0.setCellValue(currentRow);
        c1.setCellValue(this.rule_number);
        c2.setCellValue(D.s(map.get("fsource_id")));
        c3.setCellValue(D.s(map.get("fsource_number")));
        c4.setCellValue(D.s(map.get("fsource_name")));
        c5.setCellValue(D.s(map.get("ftarget_id")));
        c6.setCellValue(D.s(map.get("ftarget_number")));
        c7.setCellValue(D.s(map.get("ftarget_name")));
        c8.setCellValue(getDesc(D.s(map.get("fenable"))));
    }






}
