/*
 * Draws a bar chart of the five sources with the most failed executions, with category labels on
 * the Y axis and counts on the X axis. When new data is created, afterCreateNewData styles the
 * chart through getBarChart and fills it with data-copy scheme failures. A change of the inst_type
 * field makes changeView pick another SQL query and entity: service flows, API logs or message
 * subscriptions. Each path runs a grouped TOP 5 query and reads it through getObjectMap into an
 * id-keyed map. It then looks up display names, sorts ascending by count and passes labels and
 * numbers to setChartProp, which sets the axes and series style and refreshes the chart.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class OperatingConditionFormPlugin extends AbstractFormPlugin {


    /**
     * The value "datefield" differs from the constant's name; a change of this field only resets
     * the chart's right margin in propertyChanged.
     */
    private static final String DATAFIELD = "datefield";
    private static final String INST_TYPE = "inst_type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both field keys get click listeners; their value changes arrive in propertyChanged.
        addClickListeners(DATAFIELD, INST_TYPE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Control barchartap = getControl("barchartap");
        // A missing control or one of another type leaves the form without a chart.
        if (!(barchartap instanceof BarChart)) {
            return;
        }

        BarChart barChart = getBarChart((BarChart) barchartap);
        // Counts rows in state 'F' per scheme id, so column 0 is the id and column 1 the count;
        // the text matches the data_schema case in changeView.
        String sql = "SELECT TOP 5 FDATA_COPY_SCHAMA schemaId , count(FDATA_COPY_SCHAMA) errcount FROM t_isc_data_copy_execution where  FSTATE = 'F' group by FDATA_COPY_SCHAMA order by errcount desc;";
        showBarChart(barChart, sql, "isc_data_copy", ResManager.loadKDString("集成方案", "OperatingConditionFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
    }

    private void showBarChart(BarChart barChart, String sql, String entity, String title) {

        BarSeries errSeries = barChart.createSeries(ResManager.loadKDString("失败数量TOP5", "OperatingConditionFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));

        // Holds id to count, kept in the query's descending count order.
        Map<Object, Object> top5Map = getTOP5ErrCount(sql);

        // Fetches all names in a single query with an "in" filter on the collected ids.
        DynamicObjectCollection objects = QueryServiceHelper.query(entity, "name,id", new QFilter[]{new QFilter("id", "in", top5Map.keySet())});
        List<Pair<Long, String>> array = new ArrayList<>();
        for (DynamicObject object : objects) {
            // Removing the entry means an id returned twice is charted once; ids the entity query
            // does not return are never charted.
            Object count = top5Map.remove(object.get("id"));
            if (count != null) {
                String name = StringUtil.trim(object.get("name"), 15);
                array.add(new Pair<>(D.l(count), name));
            }
        }
        // Sorts ascending by count, e.g. counts 9, 4, 7 become 4, 7, 9, so the largest bar comes
        // last.
        Collections.sort(array, new Comparator<Pair<Long, String>>() {

            @Override
            public int compare(Pair<Long, String> a, Pair<Long, String> b) {
                return Long.compare(a.getKey(), b.getKey());
            }
        });
        List<String> list = new ArrayList<>(array.size());
        Number[] numbers = new Number[array.size()];
        // Starting at -1 lets the pre-increment write index 0 first, keeping numbers aligned by
        // position with the labels in list.
        int i = -1;
        for (Pair<Long, String> p : array) {
            list.add(p.getValue());
            numbers[++i] = p.getKey();
        }

        setChartProp(barChart, title, errSeries, list, numbers);

    }

    /**
     * API variant: the query's third column names the entity that holds each id, so rows can point
     * at different entities and each name needs its own queryOne.
     */
    private void showBarChartApi(BarChart barChart, String sql, String title) {

        BarSeries errSeries = barChart.createSeries(ResManager.loadKDString("失败实例TOP5", "OperatingConditionFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));

        Map<Object, Object> top5Map = getTOP5ErrCount(sql);
        // Runs the same SQL a second time, reading column 2 so each id maps to its FAPI_TYPE
        // entity name.
        Map<Object, Object> top5MapApi = getTOP5ApiErrType(sql);// key entity


        List<Pair<Long, String>> array = new ArrayList<>(top5Map.size());
        for (Map.Entry<Object, Object> entry : top5Map.entrySet()) {
            Object key = entry.getKey();
            String entity = D.s(top5MapApi.get(key));
            long count = D.l(top5Map.get(key));
            DynamicObject object = QueryServiceHelper.queryOne(entity, "name,id", new QFilter[]{new QFilter("id", "=", key)});
            // Ids not found in their entity are skipped and get no bar.
            if (object == null) {
                continue;
            }
            String name = StringUtil.trim(object.get("name"), 15);
            array.add(new Pair<>(count, name));
        }

        Collections.sort(array, new Comparator<Pair<Long, String>>() {

            @Override
            public int compare(Pair<Long, String> a, Pair<Long, String> b) {
                return Long.compare(a.getKey(), b.getKey());
            }
        });
        List<String> list = new ArrayList<>(array.size());
        Number[] numbers = new Number[array.size()];
        int i = -1;
        for (Pair<Long, String> p : array) {
            list.add(p.getValue());
            numbers[++i] = p.getKey();
        }

        setChartProp(barChart, title, errSeries, list, numbers);

    }

    /**
     * Builds the Y axis from the labels with a visible black axis line, the X axis with a count
     * caption, a 40px left margin and the styled series; refresh sends the result to the client.
     */
    private void setChartProp(BarChart barChart, String title, BarSeries errSeries, List<String> list, Number[] numbers) {
        Axis yAxis = barChart.createYAxis(title, list);
        Map<Object, Object> showy = new HashMap<>(3);
        showy.put("show", true);
        Map<Object, Object> style = new HashMap<>(2);
        style.put("color", "#000000");
        showy.put("lineStyle", style);
        yAxis.setPropValue("axisLine", showy);
        Axis xAxis = barChart.createXAxis(ResManager.loadKDString("数量/条", "OperatingConditionFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));

        Map<Object, Object> show = new HashMap<>(2);
        show.put("show", true);
        xAxis.setPropValue("axisLine", show);
        barChart.setMargin(Position.left, "40px");
        setProperties(errSeries, numbers);

        barChart.refresh();
    }

    private Map<Object, Object> getTOP5ErrCount(String sql) {
        return getObjectMap(sql, 1);
    }

    private Map<Object, Object> getTOP5ApiErrType(String sql) {
        return getObjectMap(sql, 2);
    }

    /**
     * Column 0 is always the key and column selects the value. The LinkedHashMap keeps SQL order,
     * and a repeated key keeps its first position but takes the last value. The DataSet is closed
     * in finally even when iteration throws.
     */
    private Map<Object, Object> getObjectMap(String sql, int column) {
        DataSet ds = DB.queryDataSet("Query_getErrorCount", DBRoute.of("iscb"), sql);
        Map<Object, Object> map = new LinkedHashMap<>(5);
        try {
            for (Row r : ds) {
                Object schemaId = r.get(0);
                Object errtype = r.get(column);
                map.put(schemaId, errtype);
            }
        } finally {
            ds.close();
        }
        return map;
    }


    /**
     * Sets a fixed red-brown colour, the stack group "total", 16px bars and labels shown to the
     * right of each bar.
     */
    private void setProperties(BarSeries sucSeries, Number[] sucNumbers) {
        sucSeries.setData(sucNumbers);
        sucSeries.setColor("#b3433e");
        sucSeries.setType(ChartType.bar);
        sucSeries.setStack("total");
        sucSeries.setBarWidth("16px");
        Map<Object, Object> itemStyle = new HashMap<>(2);
        Map<Object, Object> normal = new HashMap<>(3);
        normal.put("position", "right");
        normal.put("show", true);
        itemStyle.put("normal", normal);
        sucSeries.setPropValue("label", itemStyle);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A datefield change only adjusts the right margin and does not reload data.
        if (DATAFIELD.equals(name)) {
            Control barchartap = getControl("barchartap");
            if (barchartap instanceof BarChart) {
                BarChart barChart = (BarChart) barchartap;
                barChart.setMargin(Position.right, "60px");
            }
        } else if (INST_TYPE.equals(name)) {
            changeView(e);

        }
    }

    private void changeView(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // With no change set nothing is redrawn; otherwise only the first change's new value is
        // used.
        if (changeSet == null) {
            return;
        }
        Control barchartap = getControl("barchartap");
        BarChart barChart = getBarChart((BarChart) barchartap);
        String sql = "";
        String newValue = D.s(changeSet[0].getNewValue());

        // Values other than the four cases leave the chart as it was.
        switch (newValue) {
            case "data_schema": // 数据方案
                sql = "SELECT TOP 5 FDATA_COPY_SCHAMA schemaId , count(FDATA_COPY_SCHAMA) errcount FROM t_isc_data_copy_execution where  FSTATE = 'F' group by FDATA_COPY_SCHAMA order by errcount desc;";
                showBarChart(barChart, sql, "isc_data_copy", ResManager.loadKDString("集成方案", "OperatingConditionFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                break;
            case "service_flow": // 服务流程
                // Joins process instances to released flows so failures are grouped by flow id
                // rather than by released version; only rows in state 'Failed' count.
                sql = "SELECT TOP 5 T.FFLOW_ID schemaId , count(T.FFLOW_ID) errcount FROM\n" +
                        "  (SELECT T2.FFLOW_ID,T1.FSTATE FROM t_isc_sf_proc_inst T1\n" +
                        "                   RIGHT JOIN T_ISC_SERVICE_FLOW_R T2 ON T1.FRELEASED_FLOW = T2.FID) T\n" +
                        "where  T.FSTATE = 'Failed' group by T.FFLOW_ID order by errcount desc;";
                showBarChart(barChart, sql, "isc_service_flow", ResManager.loadKDString("服务流程", "OperatingConditionFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                break;
            case "api_integrate": // api集成
                // Adds FAPI_TYPE as column 2 and groups on it as well, so the same API with two
                // types yields two rows.
                sql = "SELECT TOP 5 fapi_ref schemaId , count(fapi_ref) errcount,FAPI_TYPE type FROM t_iscb_apic_log where  FSTATE = 'F' group by fapi_ref,FAPI_TYPE order by errcount desc;\n";
                showBarChartApi(barChart, sql, "API");
                break;
            case "message": // 消息集成
                sql = "SELECT TOP 5 fsubscriber schemaId , count(fsubscriber) errcount FROM t_iscb_biz_execution where  FSTATE = 'F' group by fsubscriber order by errcount desc;";
                showBarChart(barChart, sql, "isc_mq_bill_data_sub", ResManager.loadKDString("单据消息任务", "OperatingConditionFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                break;
        }
    }

    /**
     * Modifies and returns the same control: right margin 60px, legend at the top right and
     * tooltips on.
     */
    private BarChart getBarChart(BarChart barchartap) {
        barchartap.setMargin(Position.right, "60px");
        // 显示图例
        barchartap.setShowLegend(true);
        barchartap.setLegendAlign(XAlign.right, YAlign.top);
        barchartap.setShowTooltip(true);
        return barchartap;
    }
}
