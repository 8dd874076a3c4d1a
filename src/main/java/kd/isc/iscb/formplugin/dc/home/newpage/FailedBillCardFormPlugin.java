/*
 * Backs a home-page card that lists recent failed integration records in four tabbed grids:
 * data-copy executions, service-flow instances, API call logs and message tasks. Choosing a data
 * tab stores a type key in the page cache and reloads that tab's grid. Each loader runs a top-50
 * SQL query on an ISCB connection, groups the rows by a reference id, and adds names and numbers
 * from a follow-up entity query. It then writes one grid row per fetched row and counts all
 * matching records into the failedtotal label. The cached type key later decides which bill list
 * the "more" button opens, and clicking a row's number link opens that record.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The same instance fills the grids and also reacts to tab switches and hyperlink clicks. The page
 * cache carries the state these events share: "type" for the active data tab, "date" for the
 * chosen date tab, and "api_log_<row>" for API log ids.
 */
public class FailedBillCardFormPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener{

    private static final String MORE = "more";
    private static final String DATACOPY="datacopy";
    private static final String SERVICEFLOW="serviceflow";
    private static final String API_INTEGRATE="api_integrate";
    private static final String MESSAGE="message";
    /**
     * Key of the tab container. tabSelected matches its tab keys against the four data tabs and
     * the two date tabs.
     */
    private static final String TABAP = "tabap";
    private static final String THREE_DAYS = "three_days";
    private static final String TODAY = "today";

    /**
     * Control keys of the four entry grids. registerListener gives each one a hyperlink listener,
     * and its own show method refills it. In showMqList a local variable named entry_dc holds the
     * message grid and hides this constant.
     */
    private static final String entry_dc = "entry_dc";
    private static final String entry_sf = "entry_sf";
    private static final String entry_api = "entry_api";
    private static final String entry_msg = "entry_msg";

    /**
     * Field names of the hyperlinked number columns, which hyperLinkClick compares with the
     * clicked field. flow_number points at the instance-number field flow_inst, not at the flow's
     * own number.
     */
    private static final String exec_number = "exec_number";
    private static final String flow_number = "flow_inst";
    private static final String api_number = "api_number";
    private static final String msg_number = "msg_number";

    @Override
    public void registerListener(EventObject e) {
        // 注册所有界面点击按钮事件
        super.registerListener(e);
        // Hooks the tab container to tabSelected, the "more" button to click, and each of the four
        // grids to hyperLinkClick.
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        this.addClickListeners( new String[]{MORE});
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entry_dc);
        entryGrid.addHyperClickListener(this);
        EntryGrid entry_s = (EntryGrid)this.getView().getControl(entry_sf);
        entry_s.addHyperClickListener(this);
        EntryGrid entry_ap = (EntryGrid)this.getView().getControl(entry_api);
        entry_ap.addHyperClickListener(this);
        EntryGrid entry_ms = (EntryGrid)this.getView().getControl(entry_msg);
        entry_ms.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The page starts in the today date mode, and the data-copy grid is loaded first. With no
        // type cached yet, click falls to its data-copy branch, which matches the grid shown.
        this.getPageCache().put("date",TODAY);
        // Both parameter lists are empty because none of the SQL texts in this class has
        // placeholders, so nothing is bound.
        List<Integer> typesDay = Collections.emptyList();
        List<Object> valuesDay = Collections.emptyList();
        showDataSchemaList(valuesDay, typesDay);
    }

    @Override
    public void click(EventObject evt) {
        // Opens the full bill list of failures for the tab last selected, chosen by the cached
        // type key. An absent key or "dc" leads to the data-copy list.
        Control c = (Control)evt.getSource();
        //点击更多按钮
        QFilter filter = new QFilter("state", "=", "F");
        String key = c.getKey();
        if(MORE.equals(key)){
            String type = this.getPageCache().get("type");
            if ("sf".equals(type)) {
                FormOpener.openBillList(this, "isc_sf_proc_inst", Collections.singletonList(new QFilter("state", "=", "Failed")));
            } else if("api".equals(type)) {
                FormOpener.openBillList(this, "isc_apic_log", Collections.singletonList(filter));
            }else if("msg".equals(type)){
                FormOpener.openBillList(this, "isc_mq_bill_data_task", Collections.singletonList(filter));
            } else {
                // For data copy the filter becomes state F or state P, the same two states the
                // data-copy grid query selects.
                FormOpener.openBillList(this, "isc_data_copy_execution", Collections.singletonList(filter.or(new QFilter("state", "=", "P"))));
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Each data tab caches its type key before reloading its grid, so a later "more" click
        // opens the matching list. The two date tabs only store the chosen mode under "date" and
        // reload no grid.
        String subTabKey = tabSelectEvent.getTabKey();
        List<Integer> typesDay = Collections.emptyList();
        List<Object> valuesDay = Collections.emptyList();
        switch (subTabKey) {
            case DATACOPY:
                this.getPageCache().put("type","dc");
                showDataSchemaList(valuesDay, typesDay);
                break;
            case SERVICEFLOW:
                this.getPageCache().put("type","sf");
                showServiceFlowList(valuesDay, typesDay);
                break;
            case API_INTEGRATE:
                this.getPageCache().put("type","api");
                showApiList(valuesDay, typesDay);
                break;
            case MESSAGE:
                this.getPageCache().put("type","msg");
                showMqList(valuesDay, typesDay);
                break;
            case THREE_DAYS:
                this.getPageCache().put("date",THREE_DAYS);
                break;
            case TODAY:
                this.getPageCache().put("date",TODAY);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the message grid with up to 50 failed business executions. The query has no DESC, so
     * the 50 rows taken are the earliest by creation time. Subscriber number and name come from
     * isc_mq_bill_data_sub. The target-system number comes from isc_data_source through each row's
     * data source.
     */
    private void showMqList(List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "SELECT top 50 FNUMBER,FSUBSCRIBER,FSTATE,FJUDGEFIELDS,FDATA_SOURCE,FCREATED_TIME \n" +
                "FROM t_iscb_biz_execution \n" +
                "where  FSTATE = 'F' \n" +
                "order by FCREATED_TIME";
        DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(entry_msg);
        entry_dc.clear();
        Connection cn = TX.getConnection("ISCB", true);

        List<DataRow> dataRows = DbUtil.executeList(cn, sql, valuesDay, typesDay);
        try {
            List<Object> list = new ArrayList<>(dataRows.size());
            List<Object> dslist = new ArrayList<>(dataRows.size());
            // tmp groups the raw rows by subscriber id. LinkedHashMap keeps the groups in
            // first-seen order, so grid rows come out grouped by subscriber rather than strictly
            // by time. For example, rows A1, B1, A2 (A and B being subscribers) become grid rows
            // A1, A2, B1.
            Map<Object, List<Map<String, Object>>> tmp = new LinkedHashMap<>(dataRows.size());
            // dsMap maps each data source id to the set of subscriber ids seen with it. It is used
            // later to spread a source's number onto the rows of those subscribers.
            Map<Object, Set<Object>> dsMap = new LinkedHashMap<>(dataRows.size());

            for (DataRow map : dataRows) {
                Object fsubscriber = map.get("fsubscriber");
                list.add(fsubscriber);
                List<Map<String, Object>> maps = tmp.get(fsubscriber);
                if(maps ==null){
                    List<Map<String, Object>> tmplist = new ArrayList<>(dataRows.size());
                    tmplist.add(map.toMap());
                    tmp.put(fsubscriber,tmplist);
                }else {
                    maps.add(map.toMap());
                }
                Object fdataSource = map.get("fdata_source");
                Set<Object> ds = dsMap.get(fdataSource);
                if(ds ==null){
                    Set<Object> dstmp = new HashSet<>(dataRows.size());
                    dstmp.add(fsubscriber);
                    dsMap.put(fdataSource,dstmp);
                }else {
                    ds.add(fsubscriber);
                }
                dslist.add(fdataSource);
            }
            // One query fetches all subscriber ids. list may hold the same id many times, but
            // duplicates in an IN filter do not change which records match.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_mq_bill_data_sub", "id,name,number", new QFilter[]{new QFilter("id", "in", list)});

            for (DynamicObject row : dynamicObjects) {
                Object id = row.get("id");
                String name = row.getString("name");
                String number = row.getString("number");
                List<Map<String, Object>> mapList = tmp.get(id);
                // Only records whose id has a tmp group are used. Rows whose subscriber finds no
                // record get no sub_number or sub_name, so those cells stay empty.
                if (mapList == null) continue;
                for (Map<String, Object> map : mapList) {
                    map.put("sub_number", number);
                    map.put("sub_name",name);
                }
            }
            DynamicObjectCollection sources = QueryServiceHelper.query("isc_data_source", "id,number", new QFilter[]{new QFilter("id", "in", dslist)});

            // Each source's number is copied onto every row of every subscriber recorded with that
            // source. If one subscriber appeared with two sources, the source handled later
            // overwrites tar_sys on all of that subscriber's rows.
            for (DynamicObject row : sources) {
                Object id = row.get("id");
                String number = row.getString("number");
                Set<Object> mapList = dsMap.get(id);
                if (mapList == null) continue;
                for (Object subid : mapList) {
                    List<Map<String, Object>> mapList2 = tmp.get(subid);
                    if (mapList2 == null) continue;
                    for (Map<String, Object> map : mapList2) {
                        map.put("tar_sys", number);
                    }
                }

            }

            // This loop appends the grid rows group by group, which is where the subscriber
            // ordering described at tmp takes effect.
            for (Map.Entry<Object, List<Map<String, Object>>> entry : tmp.entrySet()) {
                List<Map<String, Object>> mapList = entry.getValue();
                if (mapList == null) continue;
                for (Map<String, Object> map : mapList) {
                    setMqEntry(entry_dc, map);
                }
            }

            // The total counts every failed execution, not just the 50 shown, and setTotal runs it
            // on the same connection before the finally block closes it.
            sql="SELECT count(*) \n" +
                    "FROM t_iscb_biz_execution \n" +
                    "where  FSTATE = 'F' ";
            setTotal(sql, valuesDay, typesDay, cn);
        }finally {
            DbUtil.close(cn);
        }
        // Writes the refilled collection back to the data entity and refreshes only this grid.
        this.getModel().getDataEntity(true).set(entry_msg,entry_dc);
        this.getView().updateView(entry_msg);
    }

    /**
     * Copies one enriched row onto a new message grid row. Keys are the lower-case column names
     * returned in the DataRow, plus sub_number, sub_name and tar_sys added during enrichment.
     * State F shows the localized failed text; any other value shows the success text.
     */
    private void setMqEntry(DynamicObjectCollection entry_dc, Map<String, Object> map) {
        DynamicObject obj = entry_dc.addNew();
        obj.set(msg_number, map.get("fnumber"));
        obj.set("sub_number",map.get("sub_number"));
        obj.set("sub_name",map.get("sub_name"));
        obj.set("sub_state", "F".equals(map.get("fstate"))?ResManager.loadKDString("失败", "FailedBillCardFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]):ResManager.loadKDString("成功", "FailedBillCardFormPlugin_1", "isc-iscb-platform-formplugin",new Object[0]));
        obj.set("sub_key", map.get("fjudgefields"));
        obj.set("tar_sys", map.get("tar_sys"));
        obj.set("sub_time", map.get("fcreated_time"));
    }

    /**
     * Fills the API grid with up to 50 failed call logs, newest start time first. FAPI_TYPE is
     * used as the entity name for the lookup, so the referenced ids are grouped per type in
     * mapList. tmp separately groups the raw rows by referenced API id.
     */
    private void showApiList(List<Object> valuesDay, List<Integer> typesDay) {
        String sql="SELECT top 50 FID,FAPI_TYPE,FAPI_REF,FSTATE,FPARAMS,FRESULT,FSTART_TIME \n" +
                            "FROM t_iscb_apic_log \n" +
                            "where  FSTATE = 'F'  \n" +
                            "order by FSTART_TIME desc ;";
        DynamicObjectCollection entry_api = this.getModel().getEntryEntity("entry_api");
        entry_api.clear();
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> dataRows = DbUtil.executeList(cn, sql, valuesDay, typesDay);
            Map<Object,List<Object>> mapList = new LinkedHashMap<>(dataRows.size());
            Map<Object,List<Map<String, Object>>> tmp = new LinkedHashMap<>(dataRows.size());
            for (DataRow map : dataRows) {
                Object apiId = map.get("fapi_ref");
                Object fapi_type = map.get("fapi_type");
                List<Object> objectList = mapList.get(fapi_type);
                if(objectList ==null){
                    List<Object> tmplist = new ArrayList<>(dataRows.size());
                    tmplist.add(apiId);
                    mapList.put(fapi_type,tmplist);
                }else {
                    objectList.add(apiId);
                }
                List<Map<String, Object>> list = tmp.get(apiId);
                if(list ==null){
                    List<Map<String, Object>> tmplist = new ArrayList<>(dataRows.size());
                    tmplist.add(map.toMap());
                    tmp.put(apiId,tmplist);
                }else {
                    list.add(map.toMap());
                }
            }

            // Runs one name-and-number query per distinct API type. For example, three logs of
            // type X and one of type Y cause two queries: one with the three X ids and one with
            // the single Y id.
            for (Map.Entry<Object, List<Object>> entry : mapList.entrySet()) {
                String apiType = D.s(entry.getKey());
                List<Object> apiIds = entry.getValue();
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(apiType, "id,name,number", new QFilter[]{new QFilter("id", "in", apiIds)});
                for (DynamicObject row : dynamicObjects) {
                    Object id = row.get("id");
                    String name = row.getString("name");
                    String number = row.getString("number");
                    List<Map<String, Object>> map = tmp.get(id);
                    if (map == null) continue;
                    for (Map<String, Object> objectMap : map) {
                        objectMap.put("api_name", name);
                        objectMap.put("api_number", number);
                    }
                }
            }

            // Grid rows appear grouped by referenced API id, with the groups in the order each id
            // was first seen.
            for (Map.Entry<Object, List<Map<String, Object>>> entry : tmp.entrySet()) {
                List<Map<String, Object>> list = entry.getValue();
                if (list == null) continue;
                for (Map<String, Object> map : list) {
                    setApiEntry(entry_api, map);
                }
            }
            // Counts every failed log, without the top-50 limit, and shows the result in the
            // shared total label.
            sql="SELECT count(*) \n" +
                    "FROM t_iscb_apic_log \n" +
                    "where  FSTATE = 'F'  \n";
            setTotal(sql, valuesDay, typesDay, cn);
        }finally {
            DbUtil.close(cn);
        }
        this.getModel().getDataEntity( true ).set("entry_api",entry_api);
        this.getView().updateView( "entry_api" );
    }

    /**
     * Fills one API grid row from an enriched log row.
     */
    private void setApiEntry(DynamicObjectCollection entry_api, Map<String, Object> map) {
        DynamicObject obj = entry_api.addNew();
        // Caches the log id under api_log_ plus the new row's zero-based index, which is the size
        // after addNew minus one. hyperLinkClick reads the id back by the clicked row index
        // because the grid keeps no log id. For example, the third row added is cached as
        // api_log_2.
        this.getPageCache().put("api_log_" + (entry_api.size() - 1), D.s(map.get("fid")));
        obj.set("type",map.get("fapi_type"));
        obj.set("api_name", map.get("api_name"));
        obj.set("api_number",map.get("api_number"));
        obj.set("api_state", "F".equals(map.get("fstate"))?ResManager.loadKDString("失败", "FailedBillCardFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]):ResManager.loadKDString("成功", "FailedBillCardFormPlugin_1", "isc-iscb-platform-formplugin",new Object[0]));
        obj.set("api_param", map.get("fparams"));
        obj.set("api_result", map.get("fresult"));
        obj.set("dispatch_time", map.get("fstart_time"));

    }


    /**
     * Fills the service-flow grid with up to 50 failed instances, newest first. The inner query
     * right-joins released flows to instances, so a released flow without instances gives a row
     * with a null state. The outer Failed filter then drops that row. Rows are grouped by
     * FFLOW_ID, which is then looked up in isc_service_flow for the flow name.
     */
    private void showServiceFlowList(List<Object> valuesDay, List<Integer> typesDay) {
        // Aliases number1 and number2 hold the released flow's number and the instance number.
        // setFlowEntry reads them by these lower-case keys.
        String sql = "SELECT top 50 * FROM ( \n" +
                "SELECT T2.FFLOW_ID flowid,T2.FNUMBER number1,T1.FNUMBER number2,T2.FVERSION,T1.FSTATE,T1.FCREATED_TIME \n" +
                "FROM t_isc_sf_proc_inst T1 \n" +
                "RIGHT JOIN T_ISC_SERVICE_FLOW_R T2 \n" +
                "ON  T1.FRELEASED_FLOW = T2.FID) T WHERE T.FSTATE='Failed' \n" +
                "order by T.FCREATED_TIME DESC";
        DynamicObjectCollection entry_sf = this.getModel().getEntryEntity("entry_sf");
        entry_sf.clear();
        Connection cn = TX.getConnection("ISCB", true);
        List<DataRow> dataRows = DbUtil.executeList(cn, sql, valuesDay, typesDay);
        try {
            List<Object> list = new ArrayList<>(dataRows.size());
            Map<Object,List<Map<String, Object>>> tmp = new LinkedHashMap<>(dataRows.size());
            for (DataRow map : dataRows) {
                Object flowid = map.get("flowid");
                list.add(flowid);
                List<Map<String, Object>> maps = tmp.get(flowid);
                if(maps ==null){
                    List<Map<String, Object>> tmplist = new ArrayList<>(dataRows.size());
                    tmplist.add(map.toMap());
                    tmp.put(flowid,tmplist);
                }else {
                    maps.add(map.toMap());
                }

            }
            // Fetches names only; version and numbers already come from the SQL row.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_service_flow", "id,name", new QFilter[]{new QFilter("id", "in", list)});

            for (DynamicObject row : dynamicObjects) {
                Object id = row.get("id");
                String name = row.getString("name");
                List<Map<String, Object>> mapList = tmp.get(id);
                if (mapList == null) continue;
                for (Map<String, Object> map : mapList) {
                    map.put("flow_name", name);
                }
            }

            // Appends rows group by group, so instances of the same flow sit together in
            // first-seen order.
            for (Map.Entry<Object, List<Map<String, Object>>> entry : tmp.entrySet()) {
                List<Map<String, Object>> mapList = entry.getValue();
                if (mapList == null) continue;
                for (Map<String, Object> map : mapList) {
                    setFlowEntry(entry_sf, map);
                }
            }


             // Same join and Failed filter as the list query but without the top limit, so the
             // label shows the full count.
             sql = "SELECT count(*) FROM ( \n" +
                    "SELECT T2.FNUMBER number1,T1.FNUMBER number2,T2.FVERSION,T1.FSTATE,T1.FCREATED_TIME \n" +
                    "FROM t_isc_sf_proc_inst T1 \n" +
                    "RIGHT JOIN T_ISC_SERVICE_FLOW_R T2 \n" +
                    "ON  T1.FRELEASED_FLOW = T2.FID) T WHERE T.FSTATE='Failed' \n";
            setTotal(sql, valuesDay, typesDay, cn);
        }finally {
            DbUtil.close(cn);
        }
        this.getModel().getDataEntity(true).set("entry_sf",entry_sf);
        this.getView().updateView("entry_sf");

    }

    /**
     * Fills one service-flow grid row. When no isc_service_flow record matched the flow id, there
     * is no flow_name and the localized possibly-deleted text is shown instead. State Failed shows
     * the failed text; any other value shows the partial-success text.
     */
    private void setFlowEntry(DynamicObjectCollection entry_sf, Map<String, Object> map) {
        DynamicObject obj = entry_sf.addNew();
        obj.set("flow_number", map.get("number1"));
        Object flow_name = map.get("flow_name");
        obj.set("flow_name", flow_name==null?ResManager.loadKDString("该流程可能被删除", "FailedBillCardFormPlugin_2", "isc-iscb-platform-formplugin",new Object[0]):flow_name);
        // The instance number goes into flow_inst, and hyperLinkClick later loads the instance by
        // this value.
        obj.set( "flow_inst",map.get("number2"));
        obj.set("version", map.get("fversion"));
        obj.set("flow_state", "Failed".equals(map.get("fstate"))?ResManager.loadKDString("失败", "FailedBillCardFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]):ResManager.loadKDString("部分成功", "FailedBillCardFormPlugin_3", "isc-iscb-platform-formplugin",new Object[0]));
        obj.set("start_time", map.get("fcreated_time"));

    }

    /**
     * Fills the data-copy grid with up to 50 executions in state F or P, most recently modified
     * first. The rows are grouped by trigger id, read through the DCTRIGGER alias, so
     * selectAndAssign can fetch every trigger name in one load call.
     */
    private void showDataSchemaList(List<Object> valuesDay, List<Integer> typesDay) {

        String sql = "select top 50 FDATA_COPY_SCHAMA AS DC,FDATA_COPY_TRIGGER AS DCTRIGGER,FNUMBER,FSTATE,FCREATORID,FMODIFYTIME,FTOTAL_COUNT,FFAILED_COUNT,FSUCCESS_COUNT \n" +
                "from t_isc_data_copy_execution where  FSTATE = 'F' or FSTATE = 'P' order by FMODIFYTIME desc;\n";
        DynamicObjectCollection entry_dc = this.getModel().getEntryEntity("entry_dc");
        entry_dc.clear();
        Connection cn = TX.getConnection("ISCB", true);

        try {
            List<DataRow> dataRows = DbUtil.executeList(cn, sql, valuesDay, typesDay);
            List<Object> list = new ArrayList<>(dataRows.size());
            Map<Object,List<Map<String, Object>>> tmp = new LinkedHashMap<>(dataRows.size());
            for (DataRow map : dataRows) {
                Object dctrigger = map.get("dctrigger");
                list.add(dctrigger);
                List<Map<String, Object>> maps = tmp.get(dctrigger);
                if(maps ==null){
                    List<Map<String, Object>> tmplist = new ArrayList<>(dataRows.size());
                    tmplist.add(map.toMap());
                    tmp.put(dctrigger,tmplist);
                }else {
                    maps.add(map.toMap());
                }

            }
            selectAndAssign(entry_dc, list, tmp);
            // Counts all F or P executions on the still-open connection, unlimited, for the total
            // label.
            sql = "select  count(*)  from t_isc_data_copy_execution where  FSTATE = 'F' or FSTATE = 'P' ";
            setTotal(sql, valuesDay, typesDay, cn);
        }finally {
            DbUtil.close(cn);
        }
        this.getModel().getDataEntity(true).set("entry_dc",entry_dc);
        this.getView().updateView("entry_dc");

    }

    /**
     * Loads names for all collected trigger ids and stamps trigger_name onto every row of the
     * matching group. It then appends grid rows group by group in first-seen order. Rows whose
     * trigger id loads no record keep no trigger_name.
     */
    private void selectAndAssign(DynamicObjectCollection entry_dc, List<Object> list, Map<Object, List<Map<String, Object>>> tmp) {
        DynamicObject[] ids = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id,name", new QFilter[]{new QFilter("id", "in", list)});
        for (DynamicObject row : ids) {
            Object id = row.get("id");
            String name = row.getString("name");
            List<Map<String, Object>> mapList = tmp.get(id);
            if(mapList!=null) {
                for (Map<String, Object> map : mapList) {
                    map.put("trigger_name", name);
                }
            }
        }

        for (Map.Entry<Object, List<Map<String, Object>>> entry : tmp.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            if (mapList == null) continue;
            for (Map<String, Object> map : mapList) {
                setEntryValue(entry_dc, map);
            }
        }
    }

    /**
     * Fills one data-copy grid row. A missing trigger name shows the localized
     * possibly-deleted-scheme text. State F shows the failed text, and anything else, P from the
     * query, shows partial success.
     */
    private void setEntryValue(DynamicObjectCollection entry_dc, Map<String, Object> map) {
        DynamicObject obj = entry_dc.addNew();
        Object trigger_name = map.get("trigger_name");
        obj.set("trigger_name", trigger_name==null?ResManager.loadKDString("该方案可能被删除", "FailedBillCardFormPlugin_4", "isc-iscb-platform-formplugin",new Object[0]):trigger_name);
        obj.set( "exec_number",map.get("fnumber"));
        // The total, success and failed counts are copied as read into the fields ending in 2.
        obj.set("total_count2", map.get("ftotal_count"));
        obj.set("success_line2", map.get("fsuccess_count"));
        obj.set("failed_count2", map.get("ffailed_count"));
        obj.set("state","F".equals(map.get("fstate"))?ResManager.loadKDString("失败", "FailedBillCardFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]):ResManager.loadKDString("部分成功", "FailedBillCardFormPlugin_3", "isc-iscb-platform-formplugin",new Object[0]));
        obj.set("update_time", map.get("fmodifytime"));
    }

    /**
     * Runs a count query on the caller's open connection, so it must be called before the caller
     * closes it. All four tabs write to the one failedtotal label, which therefore shows the count
     * for whichever tab loaded last.
     */
    private void setTotal(String sql, List<Object> valuesDay, List<Integer> typesDay, Connection cn) {
        long dclog = D.l(DbUtil.executeScalar(cn, sql, valuesDay, typesDay));
        Label label = this.getControl("failedtotal");
        label.setText(D.s(dclog));
        this.getView().updateView("failedtotal");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Events with a negative row index are ignored.
        if(evt.getRowIndex()>=0) {
            // Data-copy, service-flow and message rows read the number shown in the clicked row
            // from the data entity and load the record id by that number. API rows use the id
            // cached by setApiEntry instead.
            if (exec_number.equals(evt.getFieldName())) {
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_dc);
                String number = ((DynamicObject) collection.get(evt.getRowIndex())).getString("exec_number");
                QFilter filter = new QFilter("number", "=", number);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_data_copy_execution", "id", new QFilter[]{filter});
                // Shows the execution result form for the loaded id as a modal window.
                FormOpener.openBillAddAppId(this, "isc_data_copy_execution", ResManager.loadKDString("执行结果", "FailedBillCardFormPlugin_5", "isc-iscb-platform-formplugin",new Object[0]), dynamicObject.getPkValue(), ShowType.Modal);
            } else if (flow_number.equals(evt.getFieldName())) {
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_sf);
                String number = ((DynamicObject) collection.get(evt.getRowIndex())).getString(flow_number);
                QFilter filter = new QFilter("number", "=", number);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_sf_proc_inst", "id", new QFilter[]{filter});
                // Opens the process diagram for the loaded instance's primary key.
                Util.openProcessDiagram(this, D.l(dynamicObject.getPkValue()), null);
            } else if (api_number.equals(evt.getFieldName())) {
                QFilter filter = new QFilter("id", "=", D.l(this.getPageCache().get("api_log_" + evt.getRowIndex())));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_apic_log", "id",new QFilter[]{filter});
                FormOpener.openBillAddAppId(this, "isc_apic_log", "", dynamicObject.getPkValue(), ShowType.Modal);
            }else if (msg_number.equals(evt.getFieldName())) {
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_msg);
                String number = ((DynamicObject) collection.get(evt.getRowIndex())).getString(msg_number);
                QFilter filter = new QFilter("number", "=", number);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_mq_bill_data_task", "id", new QFilter[]{filter});
                // Message tasks open in a new main-page tab, while data-copy and API records open
                // as modal windows.
                FormOpener.openBillAddAppId(this, "isc_mq_bill_data_task", "", dynamicObject.getPkValue(),ShowType.MainNewTabPage);
            }
        }
    }
}
