/*
 * Runs a step-by-step wizard that turns a chosen set of data-copy schemes and trigger schemes into
 * a new service flow record. Page one collects the schemes. createGraph links their source and
 * target metadata objects into a graph whose edges carry the schemes, and checkGraph requires
 * exactly one starting object. Later pages collect filter rows, a listened event or a schedule,
 * depending on the start mode in "type"; the current page number sits in the page cache under
 * "index". On confirm the graph is rebuilt and turned into a graph of schemes, which is laid out
 * by level and serialized into define_json_tag as start, script, data-copy, join and end nodes
 * before the flow is saved. Vertex flags carry state between these steps: first a coordinate
 * triple, then the diagram node id.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.SimpleValueTypeConfig;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Edge;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.g.Vertex;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class ServiceFlowGuideByDCFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
    /**
     * Property names, compared ignoring case, that isExpected accepts besides the primary key when
     * it picks at most two fields for the query node's retriever entries or the event starter's
     * selector entries.
     */
    private static final String[] SPECIAL_FIELDS = { "number", "fnumber", "name", "fname", "title", "ftitle", "label", "flabel", "description", "fdescription" };

    /**
     * Field key in each "schemas" entry row that holds the chosen scheme, either a data-copy
     * scheme or a trigger object whose entity name ends in "trigger".
     */
    private static final String RESOURCE = "resource";
    // 方案模式
    private static final String MANUAL_STRING = "MANUAL";
    /**
     * Values of the "type" field; MANUAL and TIMER both count as multiple mode (the flow loops
     * over an array of source rows), EVENT does not.
     */
    private static final String TIMER_STRING = "TIMER";
    private static final String EVENT_STRING = "EVENT";
    // 调度计划
    private static final String TAB3_T = "tab3_t";

    // 分录类容器
    private static final String FLEX_DC = "flex_dc";
    /**
     * Panels switched per page: flex_dc holds the scheme grid of page one, flex_filter the filter
     * rows, flex_t the schedule and flex_e the event choice.
     */
    private static final String FLEX_FILTER = "flex_filter";
    private static final String FLEX_T = "flex_t";
    private static final String FLEX_E = "flex_e";
    // 按钮
    private static final String NEXT_STEP = "nextstep";
    private static final String LAST_STEP = "laststep";
    // 阶段标识
    private static final int PAGE_ONE = 1;
    /**
     * Wizard page numbers, stored as strings under INDEX; clickLastStep relies on them being
     * consecutive.
     */
    private static final int PAGE_TWO = 2;
    private static final int PAGE_THREE = 3;
    /**
     * Page cache key of the current page; afterBindData writes it first, and click reads it back
     * with D.i.
     */
    private static final String INDEX = "index";
    // 源业务对象ID
    private static final String META_ID = "metaId";

    /**
     * Key of the filter entry grid; the same key names the filter list inside the query node and
     * each data-copy node of the diagram JSON.
     */
    private static final String FILTER_ENTRIES = "filter_entries";

    /**
     * Column holding the chosen property number; also used as the action id of the property picker
     * so closedCallBack can route the returned data.
     */
    private static final String FILTER_FIELD = "filter_column";
    private static final String FILTER_LABLE = "filter_label";

    // 是否编辑
    private static final String GUIDE_ONE = "one";
    /**
     * Step-indicator controls; setFlexVisiable shows one control of each pair depending on the
     * current page.
     */
    private static final String GUIDE_ONED = "oneed";
    private static final String GUIDE_TWO = "two";
    private static final String GUIDE_TWOED = "twoed";
    private static final String GUIDE_THREE = "three";
    private static final String GUIDE_THREEED = "threeed";

    /**
     * Collects the start node's title and, in manual and timer mode, the query node's title while
     * createStartNode or createEventStartNode builds them.
     */
    private static class Info {
        private String firstNode;
        private String secondNode;
    }

    /**
     * Every open starts on page one in the manual layout; "index" has to be cached here, because
     * click parses it on every button press.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVisiableBytype(MANUAL_STRING);
        setFlexVisiable(PAGE_ONE);
        getPageCache().put(INDEX, D.s(PAGE_ONE));
    }

    /**
     * Dispatches on the button key together with the current page. Validation failures thrown as
     * AbortException or IscBizException become a three-second tip, and since every page switch
     * comes after its checks, the page stays where it was.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {

            Object src = evt.getSource();
            if (!(src instanceof Button)) {
                return;
            }
            int index = D.i(getPageCache().get(INDEX));
            String key = ((Button) src).getKey();
            if (index == PAGE_ONE && NEXT_STEP.equals(key)) {
                clickNextStepOnPageOne();

            } else if (index == PAGE_TWO && NEXT_STEP.equals(key)) {
                // Only timer mode shows the next button on page two, so this branch moves the
                // timer wizard on to its schedule page.
                setFlexVisiable(PAGE_THREE);
                getPageCache().put(INDEX, D.s(PAGE_THREE));

            } else if (LAST_STEP.equals(key)) {
                clickLastStep(index);

            } else if ("btnok".equals(key)) {
                generateFlow();

            }
        } catch (AbortException | IscBizException e) {
            getView().showTipNotification(e.getMessage(), 3000);
        }

    }

    /**
     * Steps back one page, for example from 3 to 2, then redraws the panels and stores the new
     * number.
     */
    private void clickLastStep(int index) {

        index -= 1;

        setFlexVisiable(index);

        getPageCache().put(INDEX, D.s(index));
    }

    /**
     * The graph is rebuilt from the current entries rather than kept from page one. It is built
     * before the mode inputs are checked, so scheme errors are reported first, and the
     * confirmation message appears only once the save has returned.
     */
    private void generateFlow() {
        Graph<DynamicObject> g = createGraph();
        checkMustInputByType();
        createServiceFlow(g);
        showMessage();
    }

    /**
     * The page advances only when the schemes form a single connected chain; initMeta needs the
     * start object that checkGraph has proved unique.
     */
    private void clickNextStepOnPageOne() {
        Graph<DynamicObject> g = createGraph();
        checkGraph(g);
        initMeta(g);
        setFlexVisiable(PAGE_TWO);
        getPageCache().put(INDEX, D.s(PAGE_TWO));
    }

    /**
     * Manual needs filter rows, timer needs filter rows and a schedule, and event needs only a
     * chosen event. Any other type passes here, but createStartNode rejects it later.
     */
    private void checkMustInputByType() {
        if (isManualMode()) {
            checkFilter();
        } else if (isTimerMode()) {
            checkFilter();
            checkSchedul();
        } else if (isEventMode()) {
            checkEvent();
        }
    }

    private void checkEvent() {
        // The event choice is required, because createEventStartNode copies bill_events into the
        // start node.
        String event = D.s(getModel().getValue("bill_events"));
        if (StringUtil.isEmpty(event)) {
            throw new AbortException(ResManager.loadKDString("请配置监听事件。", "ServiceFlowGuideByDCFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    private void checkFilter() {
        // At least one filter row is required, and every row must name a field.
        DynamicObjectCollection properties = getModel().getEntryEntity(FILTER_ENTRIES);
        if (properties.isEmpty()) {
            throw new AbortException(ResManager.loadKDString("请配置过滤条件。", "ServiceFlowGuideByDCFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }

        for (DynamicObject p : properties) {
            if (StringUtil.isEmpty(p.getString(FILTER_FIELD))) {
                throw new AbortException(ResManager.loadKDString("过滤条件存在空行。", "ServiceFlowGuideByDCFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            }

            // These two comparisons take no operand, so the value check is skipped for them.
            if (Arrays.asList("IS_NULL", "IS_NOT_NULL").contains(p.getString("filter_compare"))) {
                continue;
            }

            // Either an expression or a fixed constant is enough; the row fails only when both are
            // empty.
            if (StringUtil.isEmpty(p.getString("filter_value")) && StringUtil.isEmpty(p.getString("filter_value_fixed"))) {
                throw new AbortException(String.format(ResManager.loadKDString("条件字段 %s 表达式和常量不能都为空。", "ServiceFlowGuideByDCFormPlugin_29", "isc-iscb-platform-formplugin", new Object[0]), p.getString(FILTER_FIELD)));
            }
        }
    }

    private void checkSchedul() {
        // All four schedule fields must be non-empty. An interval of "0" still counts as filled,
        // so a hand-written cron expression is accepted.
        String startTime = D.s(getModel().getValue("start_time"));
        String endTime = D.s(getModel().getValue("end_time"));
        String cronExpt = D.s(getModel().getValue("cron_expr"));
        String interval = D.s(getModel().getValue("interval"));
        if (StringUtil.isEmpty(startTime) || StringUtil.isEmpty(endTime) || StringUtil.isEmpty(cronExpt) || StringUtil.isEmpty(interval)) {
            throw new AbortException(ResManager.loadKDString("请配置调度计划。", "ServiceFlowGuideByDCFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    private void showMessage() {
        String message = ResManager.loadKDString("服务流程已生成，请刷新列表并发布服务流程", "ServiceFlowGuideByDCFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]);
        // The callback id "btnok" routes the closing of this box to confirmCallBack, which closes
        // the wizard.
        getView().showMessage(message, MessageTypes.Default, new ConfirmCallBackListener("btnok", this));
    }

    private void createServiceFlow(Graph<DynamicObject> g) {
        // When every object has an incoming edge (a cycle), getStarts is empty and g.getFirst
        // supplies the root instead.
        Set<Vertex<DynamicObject>> starts = g.getStarts();
        Vertex<DynamicObject> first = starts.isEmpty() ? g.getFirst() : starts.iterator().next();// 将第一个设为起始节点

        // g2 has schemes as vertices. visitGraph2 must run before generateFlowDiagram, because
        // createDataCopyNodes reads the coordinate triples it leaves in the vertex flags.
        Graph<DynamicObject> g2 = new Graph<DynamicObject>();
        createGraph2(first, g2);
        int maxLevel = visitGraph2(g2);

        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        setBasics(flow);
        // The variable and resource maps give node JSON the names ID_n and res_n, keyed by
        // metadata id and scheme id.
        Map<Long, String> variables = createVariables(flow, first, g);
        Map<Long, String> resources = createResources(flow, first, g);
        Info info = new Info();
        flow.set("define_json_tag", generateFlowDiagram(g2, variables, maxLevel, resources, first, info));
        ConnectorUtil.save(flow);
    }

    private void createGraph2(Vertex<DynamicObject> first, Graph<DynamicObject> g2) {
        // Breadth-first walk from first over the metadata graph. Each crossed scheme edge becomes
        // a g2 vertex keyed by the scheme's id, and two schemes are joined when the first one's
        // target object is the second one's source. For example, A to B via s1 and B to C via s2
        // give g2 vertices s1 and s2 and an edge s1 to s2 carrying B. The visited set holds both
        // vertices and edges.
        Set<Object> visited = new HashSet<Object>(16);
        LinkedList<Vertex<DynamicObject>> queue = initQueue(first, visited);
        while (!queue.isEmpty()) {
            Vertex<DynamicObject> v = queue.pollFirst();
            // A vertex reached twice, for example by two paths, is expanded only once.
            if (visited.add(v)) {
                enqueueNext(queue, v, visited);
                appendNodesAndEdges(g2, v, visited);
            }
        }
    }

    /**
     * 重新配置节点坐标
     */
    private int visitGraph2(Graph<DynamicObject> g2) {
        // Start vertices of g2 are marked visited in advance and placed on row 0. left[level]
        // holds the last x used on each row; it starts at -150, so a row's first node lands at 100
        // and each later one 250 further right.
        Set<Object> visited = new HashSet<Object>(g2.getStarts());
        LinkedList<Vertex<DynamicObject>> queue = new LinkedList<Vertex<DynamicObject>>();
        int[] left = new int[g2.getNodeCount()];
        Arrays.fill(left, -150);
        for (Vertex<DynamicObject> v : g2.getStarts()) {
            // For example, three start schemes get x 100, 350 and 600, all with y 0 and level 0.
            int x = left[0] += 250;
            int y = 0;
            v.setFlag(new Triple<Integer, Integer, Integer>(x, y, 0));
            queue.add(v);
        }

        int maxLevel = 0;
        while (!queue.isEmpty()) {
            Vertex<DynamicObject> v = queue.pollFirst();
            Triple<Integer, Integer, Integer> t = (Triple<Integer, Integer, Integer>) v.getFlag();
            // The level is the polled vertex's own row plus one, so maxLevel ends one past the
            // deepest row. A single scheme with no successors yields 1, and createJoinNode then
            // places the join at y 1*150+200=350, one row below that scheme at 200.
            int level = t.getC() + 1;
            maxLevel = Math.max(maxLevel, level);
            for (Edge<DynamicObject> e : v.getOutGoing()) {
                Triple<Integer, ?, ?> p = (Triple<Integer, ?, ?>) e.getFrom().getFlag();
                int minLeft = p.getA();
                Vertex<DynamicObject> to = e.getTo();
                if (visited.add(to)) {
                    // A child never sits left of the parent that first reached it. If the row's
                    // next slot is 100 but the parent is at 350, both the child and the row cursor
                    // move to 350, and the next child on that row gets 600.
                    int x = left[level] += 250;
                    if (x < minLeft) {
                        x = minLeft;
                        left[level] = minLeft;
                    }
                    // createDataCopyNodes adds 200 to this y so that scheme rows clear the start
                    // row drawn at y 50.
                    int y = level * 150;
                    to.setFlag(new Triple<Integer, Integer, Integer>(x, y, level));
                    queue.addLast(to);
                }
            }
        }
        return maxLevel;
    }

    /**
     * 设置此次录入的基础信息，服务流程名称/编码/初始化模式
     */
    private void setBasics(DynamicObject flow) {
        // A fresh id is assigned here, so each confirm inserts a new flow rather than updating
        // one.
        flow.set("id", ContextUtil.newId());
        // 此次录入选择的初始化模式。
        flow.set("init_mode", getType());

        flow.set("name", getName());
        flow.set("number", getNumber());
        flow.set("loglevel", "warn");
        // The current user is both creator and modifier, and both times share one timestamp.
        long uid = Long.parseLong(RequestContext.get().getUserId());

        flow.set("creator_id", uid);
        flow.set("modifier_id", uid);

        Timestamp now = new Timestamp(System.currentTimeMillis());
        flow.set("createtime", now);
        flow.set("modifytime", now);
        flow.set("is_released", Boolean.FALSE);
        flow.set("status", "A");
        flow.set("enable", "0");// 设置流程参数的值，默认预置为0

        // 如果参数不为空，设置当前分类为参数
        Object nodeId = getView().getFormShowParameter().getCustomParam("classification_id");
        // A classification is set only when the opener passed classification_id as a custom
        // parameter.
        if (!ObjectUtils.isEmpty(nodeId)) {
            flow.set("classification", nodeId);
        }

    }

    private Map<Long, String> createVariables(DynamicObject flow, Vertex<DynamicObject> first, Graph<DynamicObject> g) {
        // Entries are added in a fixed order: src, then SRC_SEQ only in multiple mode, then one
        // ID_n per metadata object. The returned map links each metadata id to its ID_n name.
        DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
        //src可能作为脚本的条件进行计算，但是不可作为参数对外
        createSrcVariable(first, entries);
        //创建src单序列号
        if (isMultipleMode()) {
            createSeqVariable(entries);
        }

        return createStringTempVariables(g, entries);
    }

    private Map<Long, String> createResources(DynamicObject flow, Vertex<DynamicObject> first, Graph<DynamicObject> g) {
        // Adds "_src" for the start object first, then one res_n per scheme edge. The returned map
        // gives each scheme or trigger id its alias.
        DynamicObjectCollection entries = flow.getDynamicObjectCollection("resources");
        createSrcResource(first, entries);

        return createDataCopyResource(entries, g);
    }

    private String generateFlowDiagram(Graph<DynamicObject> g2, Map<Long, String> variables, int maxLevel, Map<Long, String> resources, Vertex<DynamicObject> first, Info info) {
        // Nodes and links share one id counter. createNodes advances it first, links are numbered
        // after that, and the stored count is the last id used.
        Map<String, Object> diagram = new LinkedHashMap<String, Object>(16);
        Map<String, Object> nodes = new LinkedHashMap<String, Object>(16);
        Map<String, Object> links = new LinkedHashMap<String, Object>(16);

        int count = createNodes(g2, first, nodes, links, info, variables, maxLevel, resources);

        // 将起始节点和所有第一集集成方案连起来
        String prior = (String) first.getFlag();
        // first's flag now holds the script node id set by createScriptNode, so each start scheme
        // is linked from that script node; in multiple mode these links use a bottom offset of -5.
        String path = "bottom:" + (isMultipleMode() ? "-5" : 0) + "|top:0";
        for (Vertex<DynamicObject> v : g2.getStarts()) {
            String next = (String) v.getFlag();
            count++;
            String id = String.valueOf(count);
            Map<String, Object> t = new LinkedHashMap<String, Object>(8);
            t.put("id", id);
            t.put("type", "NormalTransition");
            t.put("source", prior);
            t.put("target", next);
            t.put("path", path);
            links.put(id, t);
        }

        // Each g2 edge becomes one link between two scheme nodes, using the id strings that
        // createDataCopyNodes left in the flags.
        for (Edge<DynamicObject> e : g2.getEdges().values()) {
            String from = (String) e.getFrom().getFlag();
            String to = (String) e.getTo().getFlag();
            count++;
            String id = String.valueOf(count);
            Map<String, Object> t = new LinkedHashMap<String, Object>(8);
            t.put("id", id);
            t.put("type", "NormalTransition");
            t.put("source", from);
            t.put("target", to);
            t.put("path", "bottom:0|top:0");
            links.put(id, t);
        }

        diagram.put("nodes", nodes);
        diagram.put("links", links);
        diagram.put("count", count);// 节点与连接线之和
        return Json.toString(diagram);
    }

    private Object getNumber() {
        // Only a null from D.s fails; generateFlowNumber fills the number when the name changes,
        // so it is usually set.
        String s = D.s(getModel().getValue("number"));
        if (s != null) {
            return s;
        }
        throw new AbortException(ResManager.loadKDString("编码不可为空！", "ServiceFlowGuideByDCFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
    }

    private void createSrcVariable(Vertex<DynamicObject> first, DynamicObjectCollection entries) {
        // The src variable is typed by the start metadata object and points at that object's group
        // as its source. It is an array in multiple mode, so the script node can index it with
        // SRC_SEQ. It is neither an input nor an output parameter.
        DynamicObject src = entries.addNew();
        DynamicObject meta = (DynamicObject) first.value();
        src.set("var_category", "isc_metadata_schema");
        src.set("var_type", meta);
        src.set("var_name", "src");
        src.set("var_desc", meta.get("name"));

        Object dataSource = MetaDataSchema.get(meta.getLong("id")).get("group");
        src.set("var_source", dataSource);
        src.set("is_array", isMultipleMode());
        src.set("is_input_param", Boolean.FALSE);
        src.set("is_output_param", Boolean.FALSE);
    }

    /**
     * The counter is typed by the simple value type numbered "integer" and starts at "0"; the
     * multiple-mode join node increments it on each pass.
     */
    private void createSeqVariable(DynamicObjectCollection entries) {
        DynamicObject seq = entries.addNew();

        DynamicObject integer = BusinessDataServiceHelper.loadSingle("isc_type_simple_value", "id,number", new QFilter[] { new QFilter("number", "=", "integer") });

        seq.set("var_category", "isc_type_simple_value");
        seq.set("var_type", integer);
        seq.set("var_name", "SRC_SEQ");
        seq.set("var_desc", ResManager.loadKDString("源单序号", "ServiceFlowGuideByDCFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
        seq.set("default_value", "0");
        seq.set("is_array", Boolean.FALSE);
        seq.set("is_input_param", Boolean.FALSE);
        seq.set("is_output_param", Boolean.FALSE);
    }

    private LinkedList<Vertex<DynamicObject>> initQueue(Vertex<DynamicObject> first, Set<Object> visited) {
        // first is marked visited up front, so it never goes through appendNodesAndEdges. Its
        // outgoing schemes still become g2 vertices when their target objects are processed.
        visited.add(first);
        LinkedList<Vertex<DynamicObject>> queue = new LinkedList<Vertex<DynamicObject>>();
        enqueueNext(queue, first, visited);
        return queue;
    }

    /**
     * Outgoing edges are marked visited as they are queued, which lets appendNodesAndEdges tell
     * which incoming edges the walk has already crossed.
     */
    private void enqueueNext(LinkedList<Vertex<DynamicObject>> queue, Vertex<DynamicObject> v, Set<Object> visited) {
        for (Edge<DynamicObject> next : v.getOutGoing()) {
            queue.addLast(next.getTo());
            visited.add(next);
        }
    }

    private void appendNodesAndEdges(Graph<DynamicObject> g2, Vertex<DynamicObject> v, Set<Object> visited) {
        // Only incoming edges already crossed count. Each one's scheme is added as a vertex even
        // when v has no outgoing edges, so schemes ending a chain become g2 end vertices;
        // otherwise one g2 edge leads from it to each outgoing scheme, carrying v's metadata.
        for (Edge<DynamicObject> prior : v.getInComing()) {
            if (visited.contains(prior)) {
                DynamicObject priorRes = (DynamicObject) prior.getValue();
                String from = D.s(priorRes.get("id"));
                g2.appendVertex(from, priorRes);
                for (Edge<DynamicObject> next : v.getOutGoing()) {
                    DynamicObject nextRes = (DynamicObject) next.getValue();
                    String to = D.s(nextRes.get("id"));
                    g2.appendVertex(to, nextRes);

                    g2.appendEdge(from, to, (DynamicObject) v.value());
                }
            }
        }
    }

    private Map<Long, String> createStringTempVariables(Graph<DynamicObject> g, DynamicObjectCollection entries) {
        // Names are numbered in getNodes2 iteration order, for example ID_1 for the start object
        // and ID_2 for the next. The type of each name follows the object's primary key.
        Map<Long, String> variables = new HashMap<Long, String>(16);
        int count = 0;
        for (Vertex<DynamicObject> v : g.getNodes2().values()) {
            DynamicObject meta = (DynamicObject) v.value();
            String name = "ID_" + ++count;
            variables.put(meta.getLong("id"), name);

            DynamicObject item = entries.addNew();
            item.set("var_category", "isc_type_simple_value");
            item.set("var_type", getPrimaryKeyType(meta));
            item.set("var_name", name);
            Object dataSource = ((DynamicObject) MetaDataSchema.get(meta.getLong("id")).get("group")).get("name");
            // The description is the object's name plus "_ID (" plus its group's name, cut to 50
            // characters by StringUtil.trim.
            String text = meta.get("name") + "_ID (" + dataSource + ")";
            item.set("var_desc", StringUtil.trim(text, 50));
            item.set("is_array", Boolean.FALSE);
            item.set("is_input_param", Boolean.FALSE);
            item.set("is_output_param", Boolean.FALSE);
        }
        return variables;
    }

    /**
     * The alias "_src" is the value the query node's data_schema refers to as its var.
     */
    private void createSrcResource(Vertex<DynamicObject> first, DynamicObjectCollection entries) {
        DynamicObject meta = (DynamicObject) first.value();
        DynamicObject item = entries.addNew();
        item.set("res_category", meta.getDataEntityType().getName());
        item.set("res_ref", meta);
        DynamicObject dataSource = (DynamicObject) MetaDataSchema.get(meta.getLong("id")).get("group");
        item.set("res_source_text", dataSource.getString("name"));
        item.set("res_alias", "_src");
    }

    /**
     * One resource per edge of the metadata graph, in getEdges order. dc can be a trigger object,
     * because createGraph stores the trigger on trigger edges. It is keyed by its own id, which
     * matches the lookup in createDataCopyNodes.
     */
    private Map<Long, String> createDataCopyResource(DynamicObjectCollection entries, Graph<DynamicObject> g) {
        Map<Long, String> resources = new HashMap<>(16);
        int count = 0;
        for (Edge<DynamicObject> e : g.getEdges().values()) {
            DynamicObject dc = (DynamicObject) e.getValue();

            String name = "res_" + ++count;
            DynamicObject item = entries.addNew();
            item.set("res_category", dc.getDataEntityType().getName());
            item.set("res_ref", dc);
            item.set("res_alias", name);
            item.set("res_source_text", getDataSource(dc));
            resources.put(dc.getLong("id"), name);
        }

        return resources;
    }

    private int createNodes(Graph<DynamicObject> g2, Vertex<DynamicObject> first, Map<String, Object> nodes, Map<String, Object> links, Info info, Map<Long, String> variables, int maxLevel, Map<Long, String> resources) {
        // The order is fixed, and each step returns the last id used. Worked example, manual mode
        // with two chained schemes: start 1, link 2, query 3, script 4, link 5, end 6, link 7,
        // scheme nodes 8 and 9 (if getNodes2 yields them in chain order), join 10, end-scheme link
        // 11, loop link 12 from 10 to 4. generateFlowDiagram then adds 13 (4 to 8) and 14 (8 to
        // 9).
        int count = createStartNodes(nodes, info, links, first, variables);
        count = createDataCopyNodes(g2, nodes, count, resources, variables);
        count = createJoinNode(nodes, count, maxLevel);
        count = createJoinLinks(g2, links, count, first);

        return count;
    }

    private DynamicObject getPrimaryKeyType(DynamicObject meta) {
        // 将元数据的主键字段类型映射成简单值类型。
        DataType type = MetaDataSchema.getSchema(meta.getLong("id")).getPrimaryKeyDataType();
        DynamicObject varType;
        if (type == DataTypes.STRING) {
            varType = SimpleValueTypeConfig.getByNumber("string");
        } else if (type == DataTypes.LONG) {
            varType = SimpleValueTypeConfig.getByNumber("long");
        } else if (type == DataTypes.INTEGER) {
            varType = SimpleValueTypeConfig.getByNumber("integer");
        } else if (type == DataTypes.DECIMAL) {
            varType = SimpleValueTypeConfig.getByNumber("decimal");
        } else {
            varType = SimpleValueTypeConfig.getByNumber("string");
        }
        return varType;
    }

    private String getDataSource(DynamicObject dc) {
        // A trigger is first resolved to its data-copy scheme. The text reads source name, " -> ",
        // target name.
        long id = dc.getLong("id");
        if (dc.getDataEntityType().getName().endsWith("trigger")) {
            id = DataCopyTrigger.get(id).getLong("data_copy_id");
        }

        DynamicObject schema = DataCopySchema.get(id);
        return ((DynamicObject) schema.get("data_source")).get("name") + " -> " + ((DynamicObject) schema.get("data_target")).get("name");
    }

    private int createStartNodes(Map<String, Object> nodes, Info info, Map<String, Object> links, Vertex<DynamicObject> first, Map<Long, String> variables) {
        // Looks up the full metadata schema so its property entries and group are available. The
        // End node exists only in multiple mode, where the loop needs an exit.
        DynamicObject meta = MetaDataSchema.get(((DynamicObject) first.value()).getLong("id"));
        int count = createStartNode(nodes, meta, links, info);

        count = createScriptNode(nodes, count, variables, links, meta, first);
        if (isMultipleMode()) {
            count = createEndNode(nodes, count, first, links, variables);
        }
        return count;

    }

    private int createDataCopyNodes(Graph<DynamicObject> g2, Map<String, Object> nodes, int count, Map<Long, String> resources, Map<Long, String> variables) {
        // Turns each g2 vertex into a DataCopy node that filters its source by the ID variable of
        // that source object.
        for (Vertex<DynamicObject> v : g2.getNodes2().values()) {
            // The flag must still hold the triple from visitGraph2. It is replaced just below by
            // the node id, which createJoinLinks and generateFlowDiagram read back as a String.
            Triple<Integer, Integer, ?> p = (Triple<Integer, Integer, ?>) v.getFlag();
            count++;
            String id = String.valueOf(count);
            v.setFlag(id);

            Map<String, Object> node = new LinkedHashMap<String, Object>(8);
            node.put("id", id);
            DynamicObject dc = (DynamicObject) v.value();
            node.put("title", D.s(dc.get("name")));
            node.put("type", "DataCopy");

            Map<String, Object> co = new LinkedHashMap<String, Object>(8);
            co.put("x", p.getA());
            co.put("y", p.getB() + 200);
            co.put("width", 200);
            co.put("height", 45);

            node.put("coordinate", co);

            DynamicObject schema = (DynamicObject) v.value();

            String schemaType = schema.getDataEntityType().getName();
            Map<String, Object> schemaInfo = new LinkedHashMap<String, Object>(8);
            schemaInfo.put("name", D.s(schema.get("name")));
            schemaInfo.put("id", schema.getPkValue());
            schemaInfo.put("schema_type", schemaType);
            // For a trigger, the var is looked up by the trigger's id, and the scheme is then
            // swapped for the data-copy scheme it points to, so the source and target ids below
            // come from that scheme.
            if (schemaType.endsWith("trigger")) {
                schemaInfo.put("var", resources.get(schema.getLong("id")));
                schema = DataCopySchema.get(schema.getLong("data_copy_id"));
                // A trigger scheme with an outgoing edge in g2 is rejected, so triggers may only
                // end a chain.
                if (v.hasOutGoing()) {
                    throw new AbortException(String.format(ResManager.loadKDString("%s 是启动方案，只能作为中间环节。", "ServiceFlowGuideByDCFormPlugin_30", "isc-iscb-platform-formplugin", new Object[0]), ((DynamicObject) v.value()).getString("name")));
                }
            } else {
                schema = DataCopySchema.get(schema.getLong("id"));
                schemaInfo.put("var", resources.get(schema.getLong("id")));
            }
            node.put("schema", schemaInfo);
            node.put("schema_type", schemaType);
            // tar_var and src_var name the ID variables of the scheme's target and source objects.
            node.put("tar_var", variables.get(schema.getLong("target_schema_id")));
            node.put("src_var", variables.get(schema.getLong("source_schema_id")));

            node.put("filter_type", "filters");
            Map<String, Object> filter = new LinkedHashMap<String, Object>(8);

            DynamicObject meta = MetaDataSchema.get(schema.getLong("source_schema_id"));
            // Only sources of type ENTITY, TABLE or VIEW are allowed; findPkField also needs
            // exactly one key field.
            if (isInvalidSource(meta)) {
                throw new AbortException(String.format(ResManager.loadKDString("方案（%s）的源对象不是“实体”、“数据表”或“视图”。", "ServiceFlowGuideByDCFormPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), ((DynamicObject) v.value()).get("name")));
            }

            // The single filter compares the source's primary key field with "=" against that
            // source object's ID_n variable.
            DynamicObject pk = findPkField(meta);
            filter.put("filter_column", pk.get("prop_name"));
            filter.put("filter_label", pk.get("prop_label"));

            filter.put("filter_compare", "=");
            filter.put("filter_value_var", variables.get(meta.getPkValue()));
            node.put(FILTER_ENTRIES, Collections.singletonList(filter));

            nodes.put(id, node);
        }
        return count;
    }

    private int createJoinNode(Map<String, Object> nodes, int count, int maxLevel) {
        // In multiple mode the join is a script "++ SRC_SEQ" that moves on to the next source row;
        // otherwise it is the End node. Either way it sits at x 100, one row below the deepest
        // scheme.
        count++;
        String id = String.valueOf(count);
        Map<String, Object> join = new LinkedHashMap<String, Object>(8);
        join.put("id", id);
        if (isMultipleMode()) {
            String text = "++ SRC_SEQ";
            join.put("title", text);
            join.put("type", "Script");
            join.put("script", text);
        } else {
            join.put("title", ResManager.loadKDString("结束", "ServiceFlowGuideByDCFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
            join.put("type", "End");
        }

        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        co.put("x", 100);
        co.put("y", maxLevel * 150 + 200);
        co.put("width", 200);
        co.put("height", 45);
        join.put("coordinate", co);
        nodes.put(id, join);
        return count;
    }

    /**
     * 将所有末端集成方案连到总集成方案
     */
    private int createJoinLinks(Graph<DynamicObject> g2, Map<String, Object> links, int count, Vertex<DynamicObject> first) {
        // The join id equals the current count only because createJoinNode ran just before and
        // returned its own id.
        String join = String.valueOf(count);
        // Each scheme without outgoing g2 edges links to the join.
        for (Vertex<DynamicObject> v : g2.getEnds()) {
            Map<String, Object> t = new LinkedHashMap<String, Object>(8);
            String tid = String.valueOf(++count);
            t.put("id", tid);
            t.put("type", "NormalTransition");
            t.put("source", v.getFlag());
            t.put("target", join);
            t.put("path", "bottom:0|top:0");
            links.put(tid, t);
        }

        if (isMultipleMode()) {// 多次运行模式需要添加一条跳转到数据集成方案的连接
            Map<String, Object> t = new LinkedHashMap<String, Object>(8);
            String tid = String.valueOf(++count);
            t.put("id", tid);
            t.put("type", "NormalTransition");
            t.put("source", join);
            // first's flag is the script node id, so this link closes the loop back to extracting
            // the next row's key.
            t.put("target", first.getFlag());
            t.put("path", "right:0|bottom:5");
            links.put(tid, t);
        }
        return count;
    }

    private int createStartNode(Map<String, Object> nodes, DynamicObject meta, Map<String, Object> links, Info info) {
        // Event mode returns 1, since only node "1" exists. Manual and timer return 3, having used
        // 1 for the start, 2 for its link and 3 for the query.
        if (isEventMode()) {// 事件模式
            createEventStartNode(nodes, meta, info);
            return 1;
        }

        if (isManualMode()) {// 手动启动
            createStartNode(nodes, "ManualStarter", info);
        } else if (isTimerMode()) {// 定时启动
            createStartNode(nodes, "TimerStarter", info);
        } else {
            throw new AbortException(ResManager.loadKDString("此启动方式不支持！", "ServiceFlowGuideByDCFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
        }
        // 第二个节点，查询资源
        info.secondNode = String.format(ResManager.loadKDString("%1$s（%2$s）查询", "ServiceFlowGuideByDCFormPlugin_32", "isc-iscb-platform-formplugin", new Object[0]), meta.get("name"), ((DynamicObject) meta.get("group")).get("name"));
        // The query node always takes id "3", and its incoming link takes "2", so count continues
        // at 3.
        String qid = "3";
        Map<String, Object> query = new LinkedHashMap<String, Object>(8);
        query.put("id", qid);
        query.put("title", info.secondNode);
        query.put("type", "DataRetriever");
        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        co.put("x", 350);
        co.put("y", 50);
        co.put("width", 200);
        co.put("height", 45);
        query.put("coordinate", co);

        List<Map<String, Object>> retriever_entries = new ArrayList<Map<String, Object>>();
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject p : properties) {
            // Only the primary key or names from SPECIAL_FIELDS qualify.
            if (!isExpected(p)) {
                continue;
            }

            Map<String, Object> item = new LinkedHashMap<String, Object>(8);
            item.put("reader_field", p.get("prop_name"));
            item.put("reader_field_type", p.get("data_type"));
            item.put("reader_field_label", p.get("prop_label"));
            retriever_entries.add(item);
            // Stops at two fields in property order, so the primary key is included only if it is
            // among the first two matches.
            if (retriever_entries.size() == 2) {
                break;
            }
        }

        query.put("retriever_entries", retriever_entries);
        query.put("filter_entries", get_filter_entries());// 过滤条件
        query.put("sort_entries", Collections.emptyList());// 排序条件
        query.put("param_entries", Collections.emptyList());// 参数条件

        Map<String, Object> data_schema = new LinkedHashMap<String, Object>(8);
        data_schema.put("name", D.s(meta.get("name")));
        // "_src" matches the resource alias from createSrcResource, while assignment_var stores
        // the query result in the variable "src".
        data_schema.put("var", "_src");
        data_schema.put("id", meta.getPkValue());
        query.put("data_schema", data_schema);

        Map<String, Object> assignment_var = new LinkedHashMap<String, Object>(8);
        assignment_var.put("id", meta.getPkValue());
        assignment_var.put("var", "src");
        assignment_var.put("name", D.s(meta.get("name")));
        query.put("assignment_var", assignment_var);

        nodes.put(qid, query);

        String tid = "2";
        Map<String, Object> t = new LinkedHashMap<String, Object>(8);
        t.put("id", tid);
        t.put("type", "NormalTransition");
        t.put("source", "1");
        t.put("target", qid);
        t.put("path", "right:0|left:0");
        links.put(tid, t);
        return 3;
    }

    private List<Map<String, Object>> get_filter_entries() {
        // Copies every filter row as entered; checkFilter has already rejected rows without a
        // field or without a value.
        List<Map<String, Object>> filter_entries = new ArrayList<Map<String, Object>>();
        DynamicObjectCollection properties = getModel().getEntryEntity(FILTER_ENTRIES);
        for (DynamicObject p : properties) {
            Map<String, Object> item = new LinkedHashMap<String, Object>(8);
            item.put("filter_link", p.get("filter_link"));
            item.put("filter_label", p.get(FILTER_LABLE));
            item.put("filter_value_fixed", p.get("filter_value_fixed"));
            item.put("filter_value", p.get("filter_value"));
            item.put(FILTER_FIELD, p.get("filter_column"));

            item.put("filter_compare", p.get("filter_compare"));
            item.put("filter_left_bracket", p.get("filter_left_bracket"));
            item.put("filter_right_bracket", p.get("filter_right_bracket"));
            filter_entries.add(item);
        }
        return filter_entries;
    }

    private int createScriptNode(Map<String, Object> nodes, int count, Map<Long, String> variables, Map<String, Object> links, DynamicObject meta, Vertex<DynamicObject> first) {
        // 再加一个脚本，抽取源对象ID
        String from = String.valueOf(count);
        DynamicObject pk = findPkField(meta);
        count++;
        String id = String.valueOf(count);
        String tempVar = variables.get(meta.getPkValue());
        String pkField = pk.getString("prop_name");
        // For example, with ID_1 and key field "id", multiple mode yields "ID_1 = src[SRC_SEQ]
        // ?.id", and event mode yields "ID_1 = src . id".
        String text = tempVar + " = src" + (isMultipleMode() ? "[SRC_SEQ] ?." : " . ") + pkField;
        Map<String, Object> script = new LinkedHashMap<String, Object>(8);
        script.put("id", id);
        script.put("title", text);
        script.put("type", "Script");
        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        // In multiple mode the script sits at 600, right of the query node at 350; event mode has
        // no query node, so it takes 350.
        co.put("x", isMultipleMode() ? 600 : 350);
        co.put("y", 50);
        co.put("width", 200);
        co.put("height", 45);
        script.put("coordinate", co);
        script.put("script", text);
        nodes.put(id, script);

        // 上一节点与脚本节点的连接线
        count++;
        String tid = String.valueOf(count);
        Map<String, Object> t = new LinkedHashMap<String, Object>(8);
        t.put("id", tid);
        t.put("type", "NormalTransition");
        t.put("source", from);
        t.put("target", id);
        t.put("path", "right:0|left:0");
        links.put(tid, t);

        first.setFlag(id);
        return count;
    }

    private int createEndNode(Map<String, Object> nodes, int count, Vertex<DynamicObject> first, Map<String, Object> links, Map<Long, String> variables) {
        // from is the script node id, because createScriptNode has just replaced first's flag.
        String from = (String) first.getFlag();

        count++;
        String id = String.valueOf(count);
        Map<String, Object> end = new LinkedHashMap<String, Object>(8);
        end.put("id", id);
        end.put("title", ResManager.loadKDString("结束", "ServiceFlowGuideByDCFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
        end.put("type", "End");
        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        co.put("x", 1050);
        co.put("y", 50);
        co.put("width", 200);
        co.put("height", 45);
        end.put("coordinate", co);
        nodes.put(id, end);

        count++;
        String tid = String.valueOf(count);
        Map<String, Object> t = new LinkedHashMap<String, Object>(8);
        t.put("id", tid);
        t.put("type", "NormalTransition");
        t.put("source", from);
        t.put("target", id);
        t.put("path", "right:0|left:0");
        String tempVar = variables.get(((DynamicObject) first.value()).getPkValue());
        // The link from script to End carries the condition "ID_n == null" on the start object's
        // key variable, for example "ID_1 == null". It is the only conditional link in the
        // diagram.
        String text = tempVar + " == null";
        t.put("title", text);
        t.put("condition", text);
        links.put(tid, t);
        return count;
    }

    private boolean isInvalidSource(DynamicObject meta) {
        // A null or unknown type counts as invalid.
        String type = meta.getString("type");
        return !"ENTITY".equals(type) && !"TABLE".equals(type) && !"VIEW".equals(type);
    }

    private DynamicObject findPkField(DynamicObject meta) {
        // Exactly one field may carry is_primary_key; none, or a second one, aborts with the
        // object's name.
        DynamicObject pk = null;
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject p : properties) {
            if (isPrimaryKey(p)) {
                if (pk == null) {
                    pk = p;
                } else {
                    throw new AbortException(String.format(ResManager.loadKDString("集成对象（%s）有多字段主键！", "ServiceFlowGuideByDCFormPlugin_33", "isc-iscb-platform-formplugin", new Object[0]), meta.get("name")));
                }
            }
        }
        if (pk == null) {
            throw new AbortException(String.format(ResManager.loadKDString("集成对象（%s）有没有主键字段！", "ServiceFlowGuideByDCFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]), meta.get("name")));
        }
        return pk;
    }

    private void createEventStartNode(Map<String, Object> nodes, DynamicObject meta, Info info) {
        // 事件启动节点参数与手动启动的区别
        Map<String, Object> start = new LinkedHashMap<String, Object>(8);
        start.put("id", "1");
        info.firstNode = String.format(ResManager.loadKDString("事件触发（%s）", "ServiceFlowGuideByDCFormPlugin_35", "isc-iscb-platform-formplugin", new Object[0]), D.s(meta.get("name")));
        start.put("title", info.firstNode);
        start.put("type", "EventStarter");
        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        co.put("x", 100);
        co.put("y", 50);
        co.put("width", 200);
        co.put("height", 45);
        start.put("coordinate", co);

        List<Map<String, Object>> selector_entry = new ArrayList<Map<String, Object>>(2);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject p : properties) {
            if (!isExpected(p)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>(8);
            item.put("field", p.get("prop_name"));
            item.put("data_type", p.get("data_type"));
            item.put("description", p.get("prop_label"));
            selector_entry.add(item);
            if (selector_entry.size() == 2) {
                break;
            }
        }
        start.put("data_schema", meta.getPkValue());
        start.put("variables_value", "src");
        start.put("selector_entry", selector_entry);

        //添加存储数据
        start.put("bill_events", getBillEvents());

        nodes.put("1", start);
    }

    /**
     * Returns the raw field value; checkEvent has already required it to be non-empty.
     */
    private Object getBillEvents() {
        return getModel().getValue("bill_events");
    }

    private void createStartNode(Map<String, Object> nodes, String type, Info info) {
        // Manual and timer starts share this node; the schedule fields are copied as they stand,
        // so in manual mode they may be empty.
        Map<String, Object> start = new LinkedHashMap<String, Object>(8);
        start.put("id", "1");
        info.firstNode = ResManager.loadKDString("开始", "ServiceFlowGuideByDCFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]);
        start.put("title", info.firstNode);
        start.put("type", type);
        Map<String, Object> co = new LinkedHashMap<String, Object>(8);
        co.put("x", 100);
        co.put("y", 50);
        co.put("width", 200);
        co.put("height", 45);
        start.put("coordinate", co);

        start.put("end_time", getModel().getValue("end_time"));
        start.put("start_time", getModel().getValue("start_time"));
        start.put("cron_expr", getModel().getValue("cron_expr"));
        start.put("interval", getModel().getValue("interval"));
        nodes.put("1", start);
    }

    private boolean isExpected(DynamicObject p) {
        // The primary key always qualifies; other fields qualify only by matching a SPECIAL_FIELDS
        // name.
        if (isPrimaryKey(p)) {
            return true;
        }
        String name = p.getString("prop_name");
        for (String s : SPECIAL_FIELDS) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPrimaryKey(DynamicObject p) {
        // D.x turns the stored flag into a boolean.
        return D.x(p.get("is_primary_key"));
    }

    private boolean isMultipleMode() {
        // Multiple mode means the source is queried as a list and processed row by row through
        // SRC_SEQ.
        Object type = getType();
        return MANUAL_STRING.equals(type) || TIMER_STRING.equals(type);
    }

    private boolean isEventMode() {
        Object type = getType();
        return EVENT_STRING.equals(type);
    }

    private boolean isManualMode() {
        Object type = getType();
        return MANUAL_STRING.equals(type);
    }

    private boolean isTimerMode() {
        Object type = getType();
        return TIMER_STRING.equals(type);
    }

    /**
     * Runs when the "btnok" message box closes and closes the wizard.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        getView().close();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Filter cells open the property picker on double click through cellDoubleClick; cellClick
        // does nothing.
        addClickListeners(new String[] { NEXT_STEP, LAST_STEP, "btnok" });
        EntryGrid filterEntries = getView().getControl(FILTER_ENTRIES);
        filterEntries.addCellClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Validation errors are caught here and shown as a tip, like in click.
        String name = e.getProperty().getName();
        try {
            if ("type".equals(name)) {
                ChangeData[] changeSet = e.getChangeSet();
                // An emptied start mode is put back to its old value before aborting, so the
                // layout always matches a real mode.
                String type = D.s(changeSet[0].getNewValue());
                if (StringUtil.isEmpty(type)) {
                    getModel().setValue("type", changeSet[0].getOldValue());
                    throw new AbortException(ResManager.loadKDString("启动方式不允许为空。", "ServiceFlowGuideByDCFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));
                }
                setVisiableBytype(type);
                setFlexVisiable(PAGE_ONE);
            } else if (RESOURCE.equals(name)) {
                // Fills the row's data_source and data_target from the chosen scheme.
                setResourceRelatedSystem(e);
            } else if ("name".equals(name)) {
                generateFlowNumber();
            } else if ("interval".equals(name)) {
                // Any interval other than "0" rebuilds cron_expr from the start time. Only "0"
                // unlocks cron_expr for manual editing.
                String interval = (String) e.getChangeSet()[0].getNewValue();
                if (!"0".equals(interval)) {
                    getModel().setValue("cron_expr", getCorn(interval));
                }
                getView().setEnable("0".equals(interval), "cron_expr");
            }
        } catch (AbortException | IscBizException ex) {
            getView().showTipNotification(ex.getMessage(), 3000);
        }

    }

    private String getCorn(String interval) {
        // Without a start time the cron is built from a moment exactly one day before now.
        Date start = (Date) getModel().getValue("start_time");
        if (start == null) {
            start = new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        }
        TimeSpan timeSpan = DataCopyTaskUtil.getTimeSpan(start.getTime());
        return DataCopyTaskUtil.buildCron(interval, timeSpan);
    }

    private void generateFlowNumber() {
        // Runs only when no number exists yet, so renaming never replaces a number that was
        // already set. The number is a hash of a random UUID.
        if (D.s(getModel().getValue("number")) == null) {
            String number = Hash.mur32(UUID.randomUUID().toString());
            // A first character sorting before 'A', such as a digit, is shifted up by 23, so '0'
            // becomes 'G' and '9' becomes 'P'.
            if (number.charAt(0) < 'A') {
                number = (char) (number.charAt(0) + 23) + number.substring(1);
            }
            getModel().setValue("number", number);
        }
    }

    private Object getName() {
        // Only a null from D.s fails the name check.
        String s = D.s(getModel().getValue("name"));
        if (s != null) {
            return s;
        }
        throw new AbortException(ResManager.loadKDString("请按要求填写“名称”。", "ServiceFlowGuideByDCFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
    }

    private String getType() {
        return D.s(getModel().getValue("type"));
    }

    private void setResourceRelatedSystem(PropertyChangedArgs e) {
        // Handles every changed row. A cleared scheme also clears both systems, and a trigger is
        // resolved to its data-copy scheme before reading source and target.
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData item : changeSet) {
            DynamicObject obj = item.getDataEntity();
            DynamicObject res = (DynamicObject) obj.get(RESOURCE);
            if (res == null) {
                obj.set("data_source", null);
                obj.set("data_target", null);
            } else {
                long id = res.getLong("id");
                if (res.getDataEntityType().getName().endsWith("trigger")) {
                    id = DataCopyTrigger.get(id).getLong("data_copy_id");
                }
                DynamicObject schema = DataCopySchema.get(id);

                obj.set("data_source", schema.get("data_source"));
                obj.set("data_target", schema.get("data_target"));
                getView().updateView("schemas");
            }
        }

    }

    private void setFlexVisiable(int index) {
        // The mode can be changed only on page one. Manual and event modes have two pages, where
        // page one shows the scheme grid and next, and page two shows the filter or event panel,
        // back and OK. Timer mode has three pages, ending with the schedule tab and OK.
        getView().setEnable(index == 1, "type");
        if (isManualMode()) {
            getView().setVisible(index != 1, new String[] { FLEX_FILTER, LAST_STEP, GUIDE_ONE, GUIDE_TWOED, "btnok" });
            getView().setVisible(index != 2, new String[] { FLEX_DC, NEXT_STEP, GUIDE_ONED, GUIDE_TWO });
            getView().setVisible(false, new String[] { GUIDE_THREE, GUIDE_THREEED });
        } else if (isTimerMode()) {
            if (index == 1) {
                getView().setVisible(false, new String[] { LAST_STEP, FLEX_FILTER, TAB3_T, GUIDE_ONE, GUIDE_TWOED, GUIDE_THREEED, "btnok" });
                getView().setVisible(true, new String[] { NEXT_STEP, FLEX_DC, GUIDE_ONED, GUIDE_TWO, GUIDE_THREE });
            } else if (index == 2) {
                getView().setVisible(false, new String[] { TAB3_T, FLEX_DC, GUIDE_ONED, GUIDE_TWO, GUIDE_THREEED, "btnok" });
                getView().setVisible(true, new String[] { LAST_STEP, NEXT_STEP, FLEX_FILTER, GUIDE_ONE, GUIDE_TWOED, GUIDE_THREE });
            } else {
                getView().setVisible(false, new String[] { NEXT_STEP, FLEX_DC, FLEX_FILTER, GUIDE_ONED, GUIDE_TWOED, GUIDE_THREE });
                getView().setVisible(true, new String[] { LAST_STEP, TAB3_T, GUIDE_ONE, GUIDE_TWO, GUIDE_THREEED, "btnok" });
            }
        } else if (isEventMode()) {
            getView().setVisible(index != PAGE_ONE, new String[] { FLEX_E, LAST_STEP, GUIDE_ONE, GUIDE_TWOED, "btnok" });
            getView().setVisible(index != PAGE_TWO, new String[] { FLEX_DC, NEXT_STEP, GUIDE_ONED, GUIDE_TWO });
            getView().setVisible(false, new String[] { GUIDE_THREE, GUIDE_THREEED });
        }

    }

    private void initMeta(Graph<DynamicObject> g) {
        // Picks the start object the same way as createServiceFlow. Its id is cached under META_ID
        // for the property picker and copied into "meta" or "meta_e", depending on mode.
        Set<Vertex<DynamicObject>> starts = g.getStarts();
        Vertex<DynamicObject> first = starts.isEmpty() ? g.getFirst() : starts.iterator().next();// 将第一个设为起始节点

        String metaId = D.s(((DynamicObject) first.value()).getLong("id"));
        getView().getPageCache().put(META_ID, metaId);
        if (isManualMode() || isTimerMode()) {
            getView().getModel().setValue("meta", metaId);
        } else if (isEventMode()) {
            getView().getModel().setValue("meta_e", metaId);
            initEventCombo(D.l(metaId));
        }

    }

    private void initEventCombo(long metaSchemaId) {
        // A zero id or an id with no stored metadata schema leaves the combo unchanged.
        if (metaSchemaId == 0 || !QueryServiceHelper.exists("isc_metadata_schema", metaSchemaId)) {
            return;
        }

        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
        ComboEdit eventCombo = getView().getControl("bill_events");
        eventCombo.setComboItems(getEventComboItems(meta));
    }

    private List<ComboItem> getEventComboItems(DynamicObject meta) {
        // Each event of the metadata object becomes a combo item, with its number as the value and
        // its label as the caption.
        DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
        List<ComboItem> items = new ArrayList<ComboItem>(events.size());
        for (DynamicObject event : events) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(event.getString("event_label")));
            item.setValue(event.getString("event_number"));
            items.add(item);
        }
        return items;
    }

    /**
     * Single clicks are ignored; the picker opens on double click.
     */
    @Override
    public void cellClick(CellClickEvent evt) {

    }

    private void openSelectMetaForm(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        // Only the filter field column opens the picker. It receives the cached metadata id and
        // the clicked row, and returns that row as "$row".
        if (FILTER_FIELD.equals(fieldKey)) {
            Map<String, Object> param = new HashMap<String, Object>(2);
            String metaId = getView().getPageCache().get(META_ID);
            param.put("id", metaId);
            param.put("$row", evt.getRow());
            FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "ServiceFlowGuideByDCFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]), param, FILTER_FIELD);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        openSelectMetaForm(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();

        Object returnData = evt.getReturnData();
        // Closing without a selection returns null and leaves the row as it was.
        if (returnData == null) {
            return;
        }
        if (FILTER_FIELD.equals(action)) {
            setReturnValues(action, (Map<String, Object>) returnData);
        }
    }

    @SuppressWarnings("unchecked")
    private void setReturnValues(String action, Map<String, Object> map) {
        // The row index comes back as "$row". The property's number goes into filter_column and
        // its name into filter_label of that row.
        Object row = map.get("$row");
        if (row != null) {
            int index = D.i(row);
            if (action.contains(FILTER_FIELD)) {
                String field = D.s(map.get("number"));
                DynamicObject entry = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
                entry.set(FILTER_FIELD, field);
                entry.set(FILTER_LABLE, map.get("name"));
                getView().updateView(FILTER_ENTRIES);
            }
        }
    }

    private Graph<DynamicObject> createGraph() {
        // Vertices are metadata objects keyed by their id strings, and each edge carries the
        // scheme or trigger leading from source to target. Rows without a scheme are skipped.
        Graph<DynamicObject> g = new Graph<DynamicObject>();
        DynamicObjectCollection c = getModel().getEntryEntity("schemas");
        for (DynamicObject entry : c) {
            DynamicObject resource = (DynamicObject) entry.get(RESOURCE);
            if (resource == null) {
                continue;
            }

            DynamicObject schema = null;
            // A trigger edge stores the trigger object itself, while the source and target come
            // from the data-copy scheme it points to.
            if (resource.getDataEntityType().getName().endsWith("trigger")) {
                // 启动方案
                resource = DataCopyTrigger.get(resource.getLong("id"));
                schema = DataCopySchema.get(resource.getLong("data_copy_id"));
            } else {
                schema = resource = DataCopySchema.get(resource.getLong("id"));
            }
            DynamicObject src = (DynamicObject) schema.get("source_schema");
            DynamicObject tar = (DynamicObject) schema.get("target_schema");

            String from = src.get("id").toString();
            String to = tar.get("id").toString();
            // A scheme whose source and target are the same object would form a self-loop, so it
            // is refused.
            if (from.equals(to)) {
                String message = String.format(ResManager.loadKDString("方案（%s）的源对象和目标对象是同一个，不能用于数据集成编排向导！", "ServiceFlowGuideByDCFormPlugin_36", "isc-iscb-platform-formplugin", new Object[0]), resource.get("name"));
                throw new AbortException(message);
            }
            g.appendVertex(from, src);
            g.appendVertex(to, tar);
            // A false return from appendEdge is reported as more than one scheme between the same
            // two objects.
            if (!g.appendEdge(from, to, resource)) {
                String message = String.format(ResManager.loadKDString("“%1$s［%2$s］”到“%3$s［%4$s］”指定了多个集成方案！", "ServiceFlowGuideByDCFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]),
                        src.get("name"), src.get("number"), tar.get("name"), tar.get("number"));
                throw new AbortException(message);
            }
        }
        // With every row empty the graph has no vertices, and no flow can be built.
        if (g.getNodeCount() == 0) {
            throw new AbortException(ResManager.loadKDString("需要选择至少1个集成方案或启动方案！", "ServiceFlowGuideByDCFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]));
        }
        return g;
    }

    private void checkGraph(Graph<DynamicObject> g) {
        // Two or more objects without incoming edges mean the schemes form separate chains. Only
        // the first two starts are named in the message.
        Set<Vertex<DynamicObject>> set = g.getStarts();
        if (set.size() > 1) {
            Vertex<DynamicObject>[] starts = set.toArray(new Vertex[set.size()]);
            DynamicObject src = (DynamicObject) starts[0].value();
            DynamicObject tar = (DynamicObject) starts[1].value();
            String message = String.format(ResManager.loadKDString("“%1$s［%2$s］”与“%3$s［%4$s］”间没有集成方案关联！", "ServiceFlowGuideByDCFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]),
                    src.get("name"), src.get("number"), tar.get("name"), tar.get("number"));
            throw new AbortException(message);
        }
    }

    /**
     * Carries a user-facing message from validation up to click or propertyChanged, which show it
     * as a tip.
     */
    private static class AbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AbortException(String message) {
            super(message);
        }
    }

    private void setVisiableBytype(String type) {
        // Hides the fields listed for the matching mode, then shows its visible list. An unknown
        // type matches no constant and changes nothing.
        for (TypeEnum typeEnum : TypeEnum.values()) {
            if (typeEnum.getProperty().equals(type)) {
                List<String> list = typeEnum.getUnVisiableString();
                String[] strings = list.toArray(new String[0]);
                getView().setVisible(Boolean.FALSE, strings);
                List<String> vlist = typeEnum.getVisiableString();
                String[] vstrings = vlist.toArray(new String[0]);
                getView().setVisible(Boolean.TRUE, vstrings);
            }
        }
    }

    /**
     * Per start mode, the page controls to hide and to show when that mode is chosen. getProperty
     * returns the matching "type" value.
     */
    public enum TypeEnum {
        MANUAL {
            @Override
            public String getProperty() {
                return "MANUAL";
            }

            @Override
            public List<String> getUnVisiableString() {
                return Arrays.asList("flex_t", "flex_e", "line2", "tag_text_21", "tag_text_3");
            }

            @Override
            public List<String> getVisiableString() {
                return Arrays.asList("tag_text_2", "flex_filter");
            }
        },
        TIMER {
            @Override
            public String getProperty() {
                return "TIMER";
            }

            @Override
            public List<String> getUnVisiableString() {
                return Arrays.asList("flex_filter", "flex_e", "tag_text_21");
            }

            @Override
            public List<String> getVisiableString() {
                return Arrays.asList("line2", "flex_t", "tag_text_2", "tag_text_3");
            }
        },
        EVENT {
            @Override
            public String getProperty() {
                return "EVENT";
            }

            @Override
            public List<String> getUnVisiableString() {
                return Arrays.asList("flex_filter", "flex_t", "line2", "tag_text_2", "tag_text_3");
            }

            @Override
            public List<String> getVisiableString() {
                return Arrays.asList("flex_e", "tag_text_21");
            }
        };

        public abstract String getProperty();

        public abstract List<String> getUnVisiableString();

        public abstract List<String> getVisiableString();
    }

}
