/*
 * Builds a report form that splits one data-copy execution into read, convert and load times and
 * shows tuning advice for each phase. afterBindData loads the execution record by the id passed in
 * the form's custom parameters. setMaxTimeDesc then picks the slowest phase and returns a code E,
 * T or L, which drawChart and setTime both use to paint that phase orange. Four init methods
 * refill the advice grids with fixed localized rows. initResourceDesc reloads the copy scheme to
 * describe the source and target systems and how the target is written.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyExecutionTimeAnalysisPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // The form must be opened with an "id" custom parameter; its value is used as the primary
        // key of the isc_data_copy_execution record that every later step reads.
        Map<String, Object> objectMap = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(objectMap.get("id"), "isc_data_copy_execution");

        // This must run before drawChart and setTime, because both branch on the phase code it
        // returns rather than comparing the times again.
        String desc = setMaxTimeDesc(execution);


        drawChart(execution,desc);

        setTime(execution,desc);

        // Each init method clears its grid before adding rows, so binding the form again rebuilds
        // the advice instead of appending duplicate rows.
        initTriggerEntry();
        initReadEntry();
        initConvertEntry();
        initLoadEntry();

        initResourceDesc(execution);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Only the "refresh" operation forces a view update; every other operation just goes
        // through the superclass handling.
        if("refresh".equals(afterDoOperationEventArgs.getOperateKey())){
            this.getView().updateView();
        }

    }

    private void initResourceDesc(DynamicObject execution) {
        DynamicObject dataCopySchama = execution.getDynamicObject("data_copy_schama");
        // The scheme reference stored on the execution is reloaded by its primary key from
        // isc_data_copy before its schema, script, handler and action fields are read.
        dataCopySchama = BusinessDataServiceHelper.loadSingle(dataCopySchama.getPkValue(),"isc_data_copy");

        // One helper serves both sides. Its arguments name the execution's real-system field, the
        // scheme's schema field, the model field that receives the description and the label that
        // shows the system name.
        serResDesc(execution,dataCopySchama, "real_source_system", "source_schema", "readdesc","srcsystem");
        serResDesc(execution,dataCopySchama, "real_target_system", "target_schema", "loaddesc","tarsystem");

        Label label = (Label)this.getView().getControl("loaddescaction");
        DynamicObjectCollection collection = dataCopySchama.getDynamicObjectCollection("target_actions");
        // Precedence for the write-action label: a target script tag wins, then a target handler
        // class, then the target action list. The generic save-operation text is used only when
        // the list is empty.
        if(D.s(dataCopySchama.get("target_script_tag")) != null){
            label.setText(ResManager.loadKDString("目标处理脚本","DataCopyExecutionTimeAnalysisPlugin_0",
                "isc-iscb-platform-formplugin", new Object[0]));
        }else if(D.s(dataCopySchama.get("target_handler")) != null){
            label.setText(ResManager.loadKDString("目标处理类","DataCopyExecutionTimeAnalysisPlugin_1",
                "isc-iscb-platform-formplugin", new Object[0]));
        }else {
            if(collection.isEmpty()){
                label.setText(ResManager.loadKDString("保存操作接口","DataCopyExecutionTimeAnalysisPlugin_2",
                    "isc-iscb-platform-formplugin", new Object[0]));
            }else {
                // Action numbers are joined with '+' and no trailing separator, e.g. actions save
                // and submit give "save+submit".
                StringBuilder builder = new StringBuilder();
                for(int i=0;i<collection.size();i++){
                    builder.append(((DynamicObject)collection.get(i)).get("tar_action_number"));
                    if(i != collection.size()-1){
                        builder.append('+');
                    }
                }
                // The localized template has one %s slot, which receives the joined action
                // numbers.
                label.setText(String.format(ResManager.loadKDString("目标操作%s",
                    "DataCopyExecutionTimeAnalysisPlugin_51",
                    "isc-iscb-platform-formplugin", new Object[0]),builder));
            }
        }

    }

    /**
     * Writes "system【schema name】type" into the model field named by label and shows the system
     * name alone on the label control named by system. The system comes from the execution's
     * realSourceSystem field, or from the schema's group when that field is empty. Only type, name
     * and group are loaded for the schema.
     */
    private void serResDesc(DynamicObject execution, DynamicObject dataCopySchama, String realSourceSystem, String schemaField, String label, String system) {
        DynamicObject schema = dataCopySchama.getDynamicObject(schemaField);
        schema = BusinessDataServiceHelper.loadSingle(schema.getPkValue(),"isc_metadata_schema","type,name,group");
        DynamicObject sourceSystem = execution.getDynamicObject(realSourceSystem);
        // When the execution has no real system recorded, the schema's group stands in as the
        // system whose name is shown.
        if(sourceSystem == null){
            sourceSystem = schema.getDynamicObject("group");
        }

        // The zh_CN value of the name is read whatever the user's locale is, and it passes through
        // StringUtil.trim with argument 10 before use.
        String srcDatasourceDesc = StringUtil.trim(D.s(sourceSystem.get("name.zh_CN")), 10);
        // The stored type string must match an enum constant name exactly. Otherwise valueOf
        // throws IllegalArgumentException, or NullPointerException for null, and the binding
        // fails.
        this.getModel().setValue(label, srcDatasourceDesc + "【" + schema.get("name.zh_CN") + "】" + MetaDataType.valueOf(D.s(schema.get("type"))).getName());

        Label systemLabel = (Label)this.getView().getControl(system);
        systemLabel.setText(srcDatasourceDesc);
        // Refreshes only this model field, so the value just set becomes visible.
        this.getView().updateView(label);
    }

    private void setTime(DynamicObject dynamicObject, String desc) {
        Label read_time = (Label)this.getView().getControl("readtime");
        read_time.setText(D.s(dynamicObject.get("read_time")));
        // "fc" metadata with the same orange used for the slowest chart slice is applied to the
        // slowest phase's time label below.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#ff991c");


        Label convert_time = (Label)this.getView().getControl("converttime");
        convert_time.setText(D.s(dynamicObject.get("convert_time")));

        Label load_time = (Label)this.getView().getControl("loadtime");
        load_time.setText(D.s(dynamicObject.get("load_time")));



        // The code is always one of E, T or L, so exactly one of the three time labels is
        // recoloured.
        if ("E".equals(desc)) {
            this.getView().updateControlMetadata("readtime", map);
        } else if ("T".equals(desc)) {
            this.getView().updateControlMetadata("converttime", map);
        } else if ("L".equals(desc)) {
            this.getView().updateControlMetadata("loadtime", map);
        }
    }

    private void initLoadEntry() {
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("loadentity");
        // Four fixed rows follow: business operation cost, business optimization, batch size for
        // target records and indexes on target candidate keys.
        collection.clear();

        DynamicObject object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("业务操作","DataCopyExecutionTimeAnalysisPlugin_4",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("loadentrysug", ResManager.loadKDString("写数快慢一般取决于业务操作本身的耗时。建议先通过测试代码确定目标操作逻辑耗时，或借助jprofiler工具分析业务操作是否为性能耗时点",
            "DataCopyExecutionTimeAnalysisPlugin_5",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("业务优化","DataCopyExecutionTimeAnalysisPlugin_6",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("loadentrysug", ResManager.loadKDString("目标对象是苍穹实体时，利用 monitor分析是否是调用业务操作时的耗时长，提单反馈给对应业务老师看是否有优化空间",
            "DataCopyExecutionTimeAnalysisPlugin_7",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("目标单分批","DataCopyExecutionTimeAnalysisPlugin_8",
            "isc-iscb-platform-formplugin", new Object[0]));
        // The batch-size advice and the note that it should stay under 1000 are two localized
        // strings joined with a newline into one cell.
        object.set("loadentrysug", ResManager.loadKDString("初始化操作在目标系统推送数据时尽可能采用批处理模式以提高性能。方法：在启动方案中将「目标单批量大小」设置为>1，则推送数据时使用指定批量大小；",
            "DataCopyExecutionTimeAnalysisPlugin_52",
            "isc-iscb-platform-formplugin", new Object[0])
            + "\n"
            + ResManager.loadKDString("建议：批量大小的设置根据实际情况逐步增大调优，但不建议超过1000",
            "DataCopyExecutionTimeAnalysisPlugin_10",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("建立索引","DataCopyExecutionTimeAnalysisPlugin_11",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("loadentrysug", ResManager.loadKDString("建议为目标对象候选键添加必要的索引。在执行数据集成时，可根据候选键快速找到目标对象的那条数据",
            "DataCopyExecutionTimeAnalysisPlugin_12",
            "isc-iscb-platform-formplugin", new Object[0]));

        this.getView().updateView("loadentity");
    }

    private void initConvertEntry() {
        // Four fixed rows about conversion cost follow: script loops, whether value-conversion
        // rules are needed, the relative speed of rule types and caching of conversion results.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("convertentity");
        collection.clear();

        DynamicObject object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("优化脚本","DataCopyExecutionTimeAnalysisPlugin_13",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("convertentrysug", ResManager.loadKDString("检查转换脚本中是否循环对某条数据的分录做大量的转换逻辑处理；",
            "DataCopyExecutionTimeAnalysisPlugin_14",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换规则必要性","DataCopyExecutionTimeAnalysisPlugin_15",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("convertentrysug", ResManager.loadKDString("值转换规则是否必须，如源/目标基础资料映射，如两边编码等一致，直接可用【.属性】配置即可完成映射，如目标字段 creator.number <— 源字段 creator.number",
            "DataCopyExecutionTimeAnalysisPlugin_16",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换类型","DataCopyExecutionTimeAnalysisPlugin_17",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("convertentrysug", ResManager.loadKDString("合理选择恰当的值转换类型，转换效率：常量转换 > 人工映射 > SQL 规则 = 脚本规则 > 候选键映射 > 组合映射",
            "DataCopyExecutionTimeAnalysisPlugin_18",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换规则缓存","DataCopyExecutionTimeAnalysisPlugin_19",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("convertentrysug", ResManager.loadKDString("对于数据重复度高的值转换，在值转换规则中打开“缓存转换结果”开关，可以将已转换的数据缓存起来，减少转换耗时",
            "DataCopyExecutionTimeAnalysisPlugin_20",
            "isc-iscb-platform-formplugin", new Object[0]));

        this.getView().updateView("convertentity");
    }

    private void initReadEntry() {
        // Four fixed rows about read cost follow: source infrastructure, flow control,
        // candidate-key choice and indexes.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("readentity");
        collection.clear();

        DynamicObject object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("基础设施","DataCopyExecutionTimeAnalysisPlugin_21",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("readentrysug", ResManager.loadKDString("读数快慢一般取决于源系统提供的基础设施",
            "DataCopyExecutionTimeAnalysisPlugin_22",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("流量控制","DataCopyExecutionTimeAnalysisPlugin_23",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("readentrysug", ResManager.loadKDString("1、检查对应源系统本身是否有流量控制；2、检查对应集成云登记的连接配置上是否设置了流量控制；",
            "DataCopyExecutionTimeAnalysisPlugin_24",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("候选键选择","DataCopyExecutionTimeAnalysisPlugin_25",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("readentrysug", ResManager.loadKDString("候选键将作为源对象取数的过滤条件，因此，候选键在保证过滤唯一一条数据的同时，应尽可能选择区分度较高的字段",
            "DataCopyExecutionTimeAnalysisPlugin_26",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        // Reuses resource key DataCopyExecutionTimeAnalysisPlugin_11, the same "build index" title
        // used in the load grid.
        object.set("readentrydesc", ResManager.loadKDString("建立索引","DataCopyExecutionTimeAnalysisPlugin_11",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("readentrysug", ResManager.loadKDString("确保源对象候选键、过滤条件添加了必要的索引。",
            "DataCopyExecutionTimeAnalysisPlugin_27",
            "isc-iscb-platform-formplugin", new Object[0]));

        this.getView().updateView("readentity");
    }

    private void initTriggerEntry() {
        // Three general rows follow: turning off logging switches, limiting the thread count and
        // checking script or value-conversion timing.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("triggerentity");
        collection.clear();

        DynamicObject object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("关闭日志开关","DataCopyExecutionTimeAnalysisPlugin_28",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("triggersug", ResManager.loadKDString("建议数据集成方案中关闭「记录源单/目标单 ID关联关系」和「记录单据集成日志」开关，启动方案中关闭「保存全部日志」开关，以提高集成效率",
            "DataCopyExecutionTimeAnalysisPlugin_29",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("多线程","DataCopyExecutionTimeAnalysisPlugin_30",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("triggersug", ResManager.loadKDString("建议在启动方案中「最大线程数」设置不大于 5 的线程数目，启用该指定数目的线程执行集成方案以减少总时长",
            "DataCopyExecutionTimeAnalysisPlugin_31",
            "isc-iscb-platform-formplugin", new Object[0]));

        object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("检查脚本/值转换耗时","DataCopyExecutionTimeAnalysisPlugin_32",
            "isc-iscb-platform-formplugin", new Object[0]));
        object.set("triggersug", ResManager.loadKDString("若存在来源数据处理脚本、转换脚本、值转换规则等，可通过菜单：监控统计-脚本及值转换耗时统计，查看对应脚本/值转换规则的平均耗时",
            "DataCopyExecutionTimeAnalysisPlugin_33",
            "isc-iscb-platform-formplugin", new Object[0]));
        this.getView().updateView("triggerentity");
    }

    /**
     * Shows the localized name of the slowest phase on the maxtimedesc label and returns its code:
     * E for read, T for convert, L for load.
     */
    private String setMaxTimeDesc(DynamicObject dynamicObject) {
        long time = 0;
        String desc = "";
        String code = "";
        // Read wins only if it is strictly greater than convert; on a tie convert is chosen. For
        // example, read 500 and convert 500 gives T.
        if (D.l(dynamicObject.get("read_time"))>D.l(dynamicObject.get("convert_time"))){
            desc = ResManager.loadKDString("读取","DataCopyExecutionTimeAnalysisPlugin_34",
                "isc-iscb-platform-formplugin", new Object[0]);
            time = D.l(dynamicObject.get("read_time"));
            code = "E";
        }else {
            desc = ResManager.loadKDString("转换","DataCopyExecutionTimeAnalysisPlugin_35",
                "isc-iscb-platform-formplugin", new Object[0]);
            time = D.l(dynamicObject.get("convert_time"));
            code = "T";
        }


        // Load replaces the earlier pick only when strictly greater. For example, read 300,
        // convert 200, load 300 keeps E; with all three equal the result is T.
        if (D.l(dynamicObject.get("load_time"))>time){
            desc = ResManager.loadKDString("加载","DataCopyExecutionTimeAnalysisPlugin_36",
                "isc-iscb-platform-formplugin", new Object[0]);
            code = "L";
        }


        Label label = (Label)this.getView().getControl("maxtimedesc");

        label.setText(desc);
        return code;
    }


    //绘制环形图
    private void drawChart(DynamicObject dynamicObject,String desc) {
        // The pie control is drawn as a ring by the inner and outer radius set in setChartStyle,
        // with one unnamed series holding the three phase times.
        PieChart pieChart = (PieChart) this.getControl("piechartap");
        PieSeries series = pieChart.createSeries("");

        // All three slots are always filled, because the code from setMaxTimeDesc is always one of
        // the three tested values.
        ItemValue[] itemValues = new ItemValue[3];
        // The slowest phase's slice is always orange #ff991c. The other two take green #73D13D and
        // blue #46B9ff: E gives convert green and load blue, T gives read green and load blue, L
        // gives convert green and read blue.
        if("E".equals(desc)) {
            itemValues[0] = new ItemValue(ResManager.loadKDString("读取时间", "DataCopyExecutionTimeAnalysisPlugin_37",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("read_time")), "#ff991c");
            itemValues[1] = new ItemValue(ResManager.loadKDString("转换时间", "DataCopyExecutionTimeAnalysisPlugin_38",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("convert_time")), "#73D13D");
            itemValues[2] = new ItemValue(ResManager.loadKDString("加载时间", "DataCopyExecutionTimeAnalysisPlugin_39",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("load_time")), "#46B9ff");
        }
        if("T".equals(desc)){
            itemValues[0] = new ItemValue(ResManager.loadKDString("读取时间", "DataCopyExecutionTimeAnalysisPlugin_37",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("read_time")), "#73D13D");
            itemValues[1] = new ItemValue(ResManager.loadKDString("转换时间", "DataCopyExecutionTimeAnalysisPlugin_38",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("convert_time")), "#ff991c");
            itemValues[2] = new ItemValue(ResManager.loadKDString("加载时间", "DataCopyExecutionTimeAnalysisPlugin_39",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("load_time")), "#46B9ff");
        }
        if("L".equals(desc)){
            itemValues[0] = new ItemValue(ResManager.loadKDString("读取时间", "DataCopyExecutionTimeAnalysisPlugin_37",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("read_time")), "#46B9ff");
            itemValues[1] = new ItemValue(ResManager.loadKDString("转换时间", "DataCopyExecutionTimeAnalysisPlugin_38",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("convert_time")), "#73D13D");
            itemValues[2] = new ItemValue(ResManager.loadKDString("加载时间", "DataCopyExecutionTimeAnalysisPlugin_39",
                "isc-iscb-platform-formplugin", new Object[0]), D.l(dynamicObject.get("load_time")), "#ff991c");
        }

        // Slices are always added in read, convert, load order; only their colours depend on the
        // slowest phase.
        series.addData(itemValues[0]);
        series.addData(itemValues[1]);
        series.addData(itemValues[2]);
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(true);
        // Slice labels are shown and placed inside-left.
        label.setPosition(Position.insideLeft);
        series.setLabel(label);

        // Styling and the centred total title are set before refresh, so they reach the client in
        // the same update.
        setChartStyle(pieChart, series, dynamicObject);

        pieChart.refresh();

    }

    private void setChartStyle(PieChart pieChart, PieSeries series, DynamicObject dynamicObject) {
        pieChart.setShowTitle(true);

        // The title total is the plain sum of the three times. For example, 1200 + 300 + 500 gives
        // a title of total, 2000, then the millisecond unit, on three lines.
        long sum = D.l(dynamicObject.get("read_time"))+D.l(dynamicObject.get("convert_time"))+D.l(dynamicObject.get("load_time"));

        pieChart.setName(new LocaleString(ResManager.loadKDString("总计","DataCopyExecutionTimeAnalysisPlugin_53",
            "isc-iscb-platform-formplugin", new Object[0])+"\n"+sum+"\n" + ResManager.loadKDString("毫秒","DataCopyExecutionTimeAnalysisPlugin_54",
            "isc-iscb-platform-formplugin", new Object[0])));
        // Centring the title both ways puts the total in the hole of the ring.
        pieChart.setTitleAlign(XAlign.center, YAlign.center);


        // The emphasis block shows a bold 40-point label for the slice under the pointer.
        Map<String,Object> label = new HashMap<>();
        label.put("show",Boolean.TRUE);
        label.put("fontSize",40);
        label.put("fontWeight","bold");
        series.setPropValue("emphasis",label);
        series.setPropValue("borderRadius",10);
        Map<String,Object> normal = new HashMap<>();
        normal.put("borderRadius",20);
        normal.put("borderColor","#fff");
        normal.put("borderWidth",2);
        // Rounded radius, white border and width 2 are set under itemStyle.normal, with a radius
        // also set directly on itemStyle and on the series.
        Map<String,Object> itemStyle = new HashMap<>();
        itemStyle.put("normal",normal);
        itemStyle.put("borderRadius",10);
        series.setPropValue("itemStyle",itemStyle);


        // An inner radius of 40% and an outer radius of 70% turn the pie into a ring, leaving room
        // for the centred total.
        series.setRadius("40%", "70%");

        pieChart.setShowTooltip(true);
        // The legend position is set but the legend is then hidden, so only slice labels and
        // tooltips name the phases.
        pieChart.setLegendAlign(XAlign.center, YAlign.top);

        pieChart.setShowLegend(false);

    }

    /**
     * The constant names are matched against the stored schema type text by valueOf in serResDesc,
     * so renaming a constant breaks lookup of that type.
     */
    private enum MetaDataType {
        TABLE(new MultiLangEnumBridge("数据表", "DataCopyExecutionTimeAnalysisPlugin_42",
            "isc-iscb-platform-formplugin")),
        ENTITY(new MultiLangEnumBridge("实体", "DataCopyExecutionTimeAnalysisPlugin_43",
            "isc-iscb-platform-formplugin")),
        ENUM(new MultiLangEnumBridge("枚举", "DataCopyExecutionTimeAnalysisPlugin_44",
            "isc-iscb-platform-formplugin")),
        VIEW(new MultiLangEnumBridge("视图", "DataCopyExecutionTimeAnalysisPlugin_45",
            "isc-iscb-platform-formplugin")),
        SERVICE(new MultiLangEnumBridge("加载服务", "DataCopyExecutionTimeAnalysisPlugin_46",
            "isc-iscb-platform-formplugin")),
        QUERY(new MultiLangEnumBridge("查询服务", "DataCopyExecutionTimeAnalysisPlugin_47",
            "isc-iscb-platform-formplugin")),
        STRUCT(new MultiLangEnumBridge("结构", "DataCopyExecutionTimeAnalysisPlugin_48",
            "isc-iscb-platform-formplugin")),
        ELEMENT(new MultiLangEnumBridge("元素", "DataCopyExecutionTimeAnalysisPlugin_49",
            "isc-iscb-platform-formplugin")),
        EVT_RSC(new MultiLangEnumBridge("事件源", "DataCopyExecutionTimeAnalysisPlugin_50",
            "isc-iscb-platform-formplugin"));

        private MultiLangEnumBridge name;

        private MetaDataType(MultiLangEnumBridge name) {
            this.name = name;
        }

        /**
         * Loads the localized display text on each call through the bridge built with the
         * constant.
         */
        public String getName() {
            return name.loadKDString();
        }
    }
}
