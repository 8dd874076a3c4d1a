/*
 * Renders a read-only topology diagram for one resource, taken from the form's custom params
 * "type" and "id". Its upstream resources sit at x=100, the resource itself sits in the middle at
 * x=600, and its downstream resources sit at x=1100. beforeBindData asks the topology for the
 * upstream and downstream key lists and lays out node coordinates and link paths. It then hands
 * that definition, plus tooltips and per-link states, to the "editor" custom control and caches
 * the definition as JSON in the page cache. Later diagram events read only that cached copy to
 * open a clicked node's resource, or to open a new tab for it.
 */
package kd.isc.iscb.formplugin.common.topology;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ischub.topology.ISCEventTopology;
import kd.isc.iscb.platform.core.connector.ischub.topology.impl.IscTopologyEnum;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ResourceTopologyViewFormPlugin extends AbstractFormPlugin implements Const {
    /**
     * 操作常量-取消
     */
    private static final String BTNCANCEL = "btncancel";
    /**
     * Page cache key under which beforeBindData stores the diagram definition for customEvent and
     * openResourceDiagram.
     */
    private static final String DEFINE_TOPOLOGY = "#define";
    /**
     * Key in each node map for the resource's record id; side nodes hold it as a string, the
     * center node as a long.
     */
    private static final String RESOURCE_ID = "resource_id";
    /**
     * 节点的间距
     */
    private static final int NODE_SPACE = 70;
    /**
     * 节点的高度
     */
    private static final int NODE_HEIGHT_VALUE = 50;
    /**
     * 上面元素的X坐标
     */
    private static final int UP_X_VALUE = 100;
    /**
     * 下面元素的X坐标
     */
    private int DOWN_X_VALUE = 900;
    /**
     * 上下游扇形的展开角度（扇区的角度（度）为偏移量*节点数量，暂时不联动节点数量）
     */
    private static final int SECTOR_OFFSET_VALUE = 0;
    /**
     * 节点相对的间距
     */
    private static final int NODE_ADD_VALUE = 20;
    /**
     * 除中间节点外，其余节点的宽度
     */
    private static final int NODE_WIDTH = 200;
    /**
     * 中间节点的宽度
     */
    private static final int BIG_NODE_WIDTH = 500;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        String type = D.s(getView().getFormShowParameter().getCustomParam("type"));
        long id = D.l(getView().getFormShowParameter().getCustomParam("id"));
        // Only the operation key "resouce_view" acts; it opens the view for this form's own type
        // and id params, not for a diagram node.
        if ("resouce_view".equals(op)) {
            FormOpener.showView(this, type, id);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> define = loadDefine();
        setEditorData(this, define);
        // The cache write must follow the build, since customEvent and openResourceDiagram look up
        // node data only from this entry and never rebuild it.
        getPageCache().put(DEFINE_TOPOLOGY, Json.toString(define));
    }

    /**
     * 根据资源的上下游关系构建拓扑流程图的定义
     * <p>
     *
     * @return
     */
    private Map<String, Object> loadDefine() {
        String type = D.s(getView().getFormShowParameter().getCustomParam("type"));
        long id = D.l(getView().getFormShowParameter().getCustomParam("id"));
        // Enum valueOf throws IllegalArgumentException when the type param is not one of
        // IscTopologyEnum's constants.
        ISCEventTopology topology = IscTopologyEnum.valueOf(type).getTopology(id);
        List<String> upStreamList = topology.getUpStreamList();
        List<String> downStreamList = topology.getDownStreamList();
        Map<String, Object> define = new HashMap<>();
        // Counts must match the number of nodes plus links that buildNodes and buildLinks produce.
        define.put("counts", buildCounts(upStreamList, downStreamList));
        Map<String, Object> nodes = buildNodes(upStreamList, downStreamList);
        define.put("nodes", nodes);
        // Links are built after nodes because their titles read the type and title of their end
        // nodes.
        define.put("links", buildLinks(upStreamList, downStreamList, nodes));
        // Equals the node count, which is also the center node's id; e.g. 2 upstream and 3
        // downstream give "6".
        define.put("$tag", String.valueOf(upStreamList.size() + downStreamList.size() + 1));
        return define;
    }

    /**
     * 构建节点的总数量
     * <p>
     *
     * @param upStreamList   上游集合
     * @param downStreamList 下游集合
     */
    private int buildCounts(List<String> upStreamList, List<String> downStreamList) {
        //上游节点数量
        int up = upStreamList.size();
        //下游节点数量
        int down = downStreamList.size();
        // One center node, up+down side nodes and one link per side node give 2*(up+down)+1; e.g.
        // up=2, down=3 gives 6 nodes + 5 links = 11.
        return (up + down) * 2 + 1;
    }

    /**
     * 构建所有的节点
     * <p>
     *
     * @param upStreamList   源端集合
     * @param downStreamList 目标端集合
     * @return Map
     */
    private Map<String, Object> buildNodes(List<String> upStreamList, List<String> downStreamList) {
        // Ids run 1..up for upstream, up+1..up+down for downstream, and up+down+1 for the center;
        // buildLinks and the path offsets depend on this numbering. DOWN_X_VALUE is reassigned
        // before any calDownX call; with SECTOR_OFFSET_VALUE at 0 it always becomes
        // 100+500+500=1100.
        Map<String, Object> nodes = new HashMap<>();
        //上游节点数量
        int up = upStreamList.size();
        //下游节点数量
        int down = downStreamList.size();

        //默认从编号1开始
        int id = 1;

        //下游节点的X坐标值等于中心节点的X坐标加上中间节点的宽度
        DOWN_X_VALUE = calCenterX(up) + BIG_NODE_WIDTH + (down / 2) * SECTOR_OFFSET_VALUE;

        //以上下游的长度来调整顺序
        if (up >= down) {

            //正向的顺序，从上至下，先构建上游
            for (String key : upStreamList) {
                //每个上游节点
                Map<String, Object> node = buildOneNode(id, key, calUpX(id, up), calMaxY(id), "up");
                // With up >= down the upstream column is the taller one, so its nodes get evenly
                // spaced Y values id*70 (70, 140, 210 for three), and the downstream column is
                // centered on the center node by calMinY.
                nodes.put(String.valueOf(id), node);
                id++;
            }
            //构建完上游的节点之后，再构建下游的节点，从id++开始
            for (String key : downStreamList) {
                //每个下游节点
                Map<String, Object> node = buildOneNode(id, key, calDownX(id - up, down), calMinY(id - up, up, down), "down");
                // id - up turns the global id into a 1-based index within the downstream list;
                // e.g. with up=3, the first downstream node has id 4 and index 1.
                nodes.put(String.valueOf(id), node);
                id++;
            }

        } else {

            //反向的顺序，从上至下，先构建上游
            for (String key : upStreamList) {
                //每个上游节点
                Map<String, Object> node = buildOneNode(id, key, calUpX(id, up), calMinY(id, down, up), "up");
                // Here downstream is taller, so the roles swap: calMinY gets (down, up) as (max,
                // min), and the downstream nodes get the evenly spaced id*70 values.
                nodes.put(String.valueOf(id), node);
                id++;
            }
            //构建完上游的节点之后，再构建下游的节点，从id++开始
            for (String key : downStreamList) {
                //每个下游节点
                Map<String, Object> node = buildOneNode(id, key, calDownX(id - up, down), calMaxY(id - up), "down");
                nodes.put(String.valueOf(id), node);
                id++;
            }
        }

        //最后一个才放中间的节点，可以让连接线，在图层上位于最底层位置
        nodes.put(String.valueOf(up + down + 1), buildCenterNode(up, down));

        return nodes;
    }

    /**
     * 构建每个具体的node
     *
     * @param i      节点id
     * @param s      资源的key
     * @param x      x值
     * @param y      y值
     * @param direct 方向
     * @return map
     */
    private Map<String, Object> buildOneNode(int i, String s, int x, int y, String direct) {
        Map<String, Object> node = new HashMap<>(6);
        node.put("id", i);
        node.put("title", TopologyFormUtil.getName(s));
        // The key needs at least three comma-separated parts, in the order type, resource id,
        // state; fewer parts make the index reads below throw.
        String[] split = s.split(",");
        node.put("type", split[0]);
        node.put(RESOURCE_ID, split[1]);
        node.put("state", split[2]);
        node.put("direct", direct);
        Map<String, Integer> coordinate = new HashMap<>(4);
        coordinate.put("x", x);
        coordinate.put("y", y);
        coordinate.put("height", NODE_HEIGHT_VALUE);
        coordinate.put("width", NODE_WIDTH);
        node.put("coordinate", coordinate);
        return node;
    }

    /**
     * builds all links
     * <p>
     *
     * @param upStreamList   up-stream resource list，such as schema
     * @param downStreamList down-stream resource list，such as schedule jobs
     * @return Map
     */
    private Map<String, Object> buildLinks(List<String> upStreamList, List<String> downStreamList, Map<String, Object> nodes) {
        Map<String, Object> trans = new HashMap<>(4);
        int up = upStreamList.size();
        int down = downStreamList.size();
        int center = (up + down) + 1;
        // Link ids start right after the center id so they never share an id with a node; e.g.
        // up=2, down=1 gives center 4 and links 5, 6, 7.
        int lineId = (up + down) + 2;

        //up-core
        for (int source = 1; source <= up; source++) {
            // Each upstream link runs from upstream node `source` to the center.
            trans.put(String.valueOf(lineId), buildUpLink(lineId, source, center, up, nodes));
            lineId++;
        }
        //core-down
        for (int k = 1; k <= down; k++) {
            // buildDownLink takes the link source second and its target third, so downstream links
            // run from the center to node k+up.
            trans.put(String.valueOf(lineId), buildDownLink(lineId, center, k + up, down, up, nodes));
            lineId++;
        }
        return trans;
    }

    /**
     * Needs a define already holding "nodes" and "links", since the tooltips and link states are
     * derived from them; the control is looked up by key "editor".
     */
    private void setEditorData(AbstractFormPlugin form, Map<String, Object> define) {
        Map<String, Object> data = new HashMap<>();
        data.put("editable", Boolean.FALSE);
        data.put("define", define);

        // 工具提示
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> acts = buildActs(nodes);
        data.put("acts", acts);

        // 实例数据
        Map<String, Object> trans = buildTrans(define, nodes);
        data.put("trans", trans);

        data.put("meta.js", "topology.js");
        data.put("flow.js", "flow.js");

        ((CustomControl) form.getControl("editor")).setData(data);
    }

    private Map<String, Object> buildActs(Map<String, Object> nodes) {
        Map<String, Object> acts = new HashMap<>(nodes.size());
        for (Map.Entry<String, Object> node : nodes.entrySet()) {
            Map<String, Object> oneNode = (Map<String, Object>) node.getValue();
            String id = node.getKey();
            Map<String, Object> nodeValue = buildTips(oneNode);
            HashMap<String, Object> result = new HashMap<>(2);
            result.put(id, nodeValue);
            // Each entry holds the tooltip map under the node's own id, and the same map as pretty
            // JSON under "state"; null values are kept, and tabs are widened to four spaces.
            result.put("state", JSON.toJSONString(nodeValue, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
            acts.put(id, result);
        }
        return acts;
    }

    private Map<String, Object> buildTips(Map<String, Object> oneNode) {
        Map<String, Object> nodeValue = new HashMap<>();
        // The localized labels serve as map keys; the name is read from the database by type and
        // resource id, so every node costs a query here.
        nodeValue.put(ResManager.loadKDString("名称", "ResourceTopologyViewFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), getObjName(D.s(oneNode.get("type")), D.l(oneNode.get(RESOURCE_ID))));
        nodeValue.put(ResManager.loadKDString("类型", "ResourceTopologyViewFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), oneNode.get("type"));
        nodeValue.put(ResManager.loadKDString("资源ID", "ResourceTopologyViewFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), oneNode.get(RESOURCE_ID));
        nodeValue.put(ResManager.loadKDString("状态", "ResourceTopologyViewFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), getStateDesc(oneNode));
        nodeValue.put("direct", oneNode.get("direct"));
        return nodeValue;
    }

    private Map<String, Object> buildTrans(Map<String, Object> define, Map<String, Object> nodes) {
        Map<String, Object> links = (Map<String, Object>) define.get("links");
        Map<String, Object> trans = new HashMap<>(links.size());
        for (Map.Entry<String, Object> link : links.entrySet()) {
            Map<String, Object> oneLink = (Map<String, Object>) link.getValue();
            String target = D.s(oneLink.get("target"));
            String id = link.getKey();
            // Each link takes its target node's state. Upstream links all target the center, so
            // they share its state, while each downstream link takes its own downstream node's
            // state.
            trans.put(id, D.x(((Map<String, Object>) nodes.get(target)).get("state")));
        }
        return trans;
    }

    /**
     * 获取节点状态的描述：可用或禁用
     * <p>
     *
     * @param oneNode Map
     * @return String
     */
    private String getStateDesc(Map<String, Object> oneNode) {
        // Only the exact string "1" shows the enabled label; every other value shows the disabled
        // one.
        return "1".equals(D.s(oneNode.get("state"))) ? ResManager.loadKDString("可用", "ResourceTopologyViewFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "ResourceTopologyViewFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]);
    }

    /**
     * 获取资源实例的名称
     * <p>
     *
     * @param type 资源类型
     * @param id   资源ID
     * @return
     */
    private String getObjName(String type, long id) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject obj = QueryServiceHelper.queryOne(type, "name", new QFilter[]{filter});
        // A missing row yields null, and buildActs keeps that null entry because of
        // WriteMapNullValue.
        return obj == null ? null : obj.getString("name");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", BTNCANCEL});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The view closes only when the answer is Yes and the callback id is "cancel"; any other
        // combination does nothing here.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if ("cancel".equals(evt.getCallBackId())) {
            this.getView().close();
        }
    }

    /**
     * 构建作业中间元素与计算出的数值
     * <p>
     *
     * @param up   上游节点数量
     * @param down 下游节点数量
     * @return 作业节点
     */
    private Map<String, Object> buildCenterNode(int up, int down) {
        // Reads the same params as loadDefine. getKey and the state field each call getState, so
        // the enable field is queried twice. Height grows with the taller side while width stays
        // NODE_WIDTH.
        String type = D.s(getView().getFormShowParameter().getCustomParam("type"));
        long id = D.l(getView().getFormShowParameter().getCustomParam("id"));

        Map<String, Object> node = new HashMap<>(5);
        node.put("id", (up + down) + 1);
        node.put("title", TopologyFormUtil.getName(getKey(type, id)));
        node.put("type", type);
        node.put(RESOURCE_ID, id);
        node.put("state", getState(type, id));
        node.put("direct", "center");
        Map<String, Integer> coordinate = new HashMap<>(4);
        coordinate.put("x", calCenterX(up));
        coordinate.put("y", calCenterY(up, down));
        coordinate.put("height", calCenterHeight(up, down));
        coordinate.put("width", NODE_WIDTH);
        node.put("coordinate", coordinate);
        return node;
    }

    /**
     * 计算中心点X值
     * <p>
     *
     * @param up 上游节点数量
     */
    private int calCenterX(int up) {
        // calUpX returns 100 whatever the count while SECTOR_OFFSET_VALUE is 0, so the center sits
        // at x=600.
        return calUpX(1, up) + BIG_NODE_WIDTH;
    }

    /**
     * 计算中心点高度
     * <p>
     *
     * @param up   上游节点数量
     * @param down 下游节点数量
     */
    private int calCenterHeight(int up, int down) {
        // The center grows 20 px per node on the taller side once that side has more than one
        // node; e.g. max 3 gives 3*20+50=110, while 0 or 1 gives 50.
        return (Math.max(up, down) > 1) ? (Math.max(up, down) * NODE_ADD_VALUE + NODE_HEIGHT_VALUE) : NODE_HEIGHT_VALUE;
    }

    /**
     * 计算中心点Y值
     * <p>
     *
     * @param up   上游节点数量
     * @param down 下游节点数量
     */
    private int calCenterY(int up, int down) {
        // Aligns the center's middle with the middle of the taller id*70 column. E.g. max 3 gives
        // (280/2) - 60/2 = 110; adding half the height 110 gives 165, the middle of node 2 at
        // 140+25.
        return (Math.max(up, down) > 1) ? (((Math.max(up, down) * NODE_SPACE + NODE_SPACE) / 2) - Math.max(up, down) * NODE_ADD_VALUE / 2) : NODE_SPACE;
    }

    /**
     * 由资源类型、资源ID与状态组成的key
     *
     * @param type
     * @param id
     * @return
     */
    private String getKey(String type, long id) {
        // Builds the same three-part key that buildOneNode splits, so the center shares
        // TopologyFormUtil.getName with the side nodes.
        return type + ',' + id + ',' + getState(type, id);
    }

    /**
     * 构建连接线上游与核心节点的连接
     */
    private Map<String, Object> buildUpLink(int lineId, int source, int center, int up, Map<String, Object> nodes) {
        Map<String, Object> tran = new HashMap<>(5);
        tran.put("id", String.valueOf(lineId));
        tran.put("type", "NormalTransition");
        tran.put("source", String.valueOf(source));
        tran.put("target", String.valueOf(center));
        tran.put("path", buildUpPath(up, lineId - center));
        tran.put("title", buildLinkTitle(String.valueOf(source), String.valueOf(center), nodes));
        return tran;
    }

    /**
     * l is the 1-based upstream index, and the "left" offset spreads link ends 20 px apart around
     * 0. E.g. up=3 gives -20, 0, 20, and up=4 gives -30, -10, 10, 30.
     */
    private String buildUpPath(int up, int l) {
        int k = up / 2;
        if (up % 2 == 0) {
            if (l <= k) {
                return "right:" + "0" + "|left:" + ((l - k) * NODE_ADD_VALUE - NODE_ADD_VALUE / 2);
            } else {
                return "right:" + "0" + "|left:" + ((l - k - 1) * NODE_ADD_VALUE + NODE_ADD_VALUE / 2);
            }
        } else {
            return "right:" + "0" + "|left:" + (l - k - 1) * NODE_ADD_VALUE;
        }
    }

    /**
     * 构建连接线下游与核心节点的连接
     */
    private Map<String, Object> buildDownLink(int lineId, int source, int center, int down, int up, Map<String, Object> nodes) {
        Map<String, Object> tran = new HashMap<>(5);
        tran.put("id", String.valueOf(lineId));
        tran.put("type", "NormalTransition");
        tran.put("source", String.valueOf(source));
        tran.put("target", String.valueOf(center));
        // lineId - source - up reduces to the downstream index k; e.g. up=2, down=2: the center is
        // 5, the first downstream link is 8, so 8-5-2=1.
        tran.put("path", buildDownPath(down, lineId - source - up));
        tran.put("title", buildLinkTitle(String.valueOf(source), String.valueOf(center), nodes));
        return tran;
    }

    /**
     * Same offsets as buildUpPath, but placed in the "right" part with "left" fixed at 0.
     */
    private String buildDownPath(int down, int l) {
        int k = down / 2;
        if (down % 2 == 0) {
            if (l <= k) {
                return "right:" + ((l - k) * NODE_ADD_VALUE - NODE_ADD_VALUE / 2) + "|left:" + "0";
            } else {
                return "right:" + ((l - k - 1) * NODE_ADD_VALUE + NODE_ADD_VALUE / 2) + "|left:" + "0";
            }
        } else {
            return "right:" + (l - k - 1) * NODE_ADD_VALUE + "|left:" + "0";
        }
    }

    /**
     * 构建端点的连接线文字
     * <p>
     *
     * @param sourceId 连接线源点
     * @param targetId 连接线目标点
     * @param nodes
     * @return String
     */
    private String buildLinkTitle(String sourceId, String targetId, Map<String, Object> nodes) {
        Map<String, Object> source = (Map<String, Object>) nodes.get(sourceId);
        Map<String, Object> target = (Map<String, Object>) nodes.get(targetId);
        String sourceType = D.s(source.get("type"));
        // A schema source is tested first, so links from a schema get the trigger label. Otherwise
        // a schema target gets the event-source label only when "(E)" appears after the title's
        // start and before its first ':', as in titles getName builds for EVT_RSC schemas.
        String targetType = D.s(target.get("type"));
        //判断连接线的图例名称
        if ("isc_metadata_schema".equals(sourceType)) {
            //判断上游节点
            return ResManager.loadKDString("事件触发", "ResourceTopologyViewFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]);
        } else if ("isc_metadata_schema".equals(targetType) && D.s(target.get("title")).indexOf("(E)") > 0 && D.s(target.get("title")).indexOf("(E)") < D.s(target.get("title")).indexOf(':')) {
            //判断下游节点
            return ResManager.loadKDString("事件源", "ResourceTopologyViewFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
        } else {
            // Links matching neither rule get an empty title.
            return "";
        }
    }

    /**
     * 获取资源的启用状态
     * <p>
     *
     * @param type 资源类型
     * @param id
     * @return
     */
    private String getState(String type, long id) {
        // isc_job_mutex is reported as "1" without a query; any other type reads the enable field
        // of the row with this id.
        if (type.equals("isc_job_mutex")) {
            return "1";
        } else {
            QFilter qFilter = new QFilter("id", "=", id);

            DynamicObject enable = QueryServiceHelper.queryOne(type, "enable", new QFilter[]{qFilter});

            return enable.getString("enable");
        }
    }

    /**
     * Fans nodes out by SECTOR_OFFSET_VALUE per step away from the middle of the list; with that
     * value 0, every branch returns 100.
     */
    private int calUpX(int i, int up) {
        int k = up / 2;
        if (up % 2 == 0) {
            if (i <= k) {
                return UP_X_VALUE + (k - i) * SECTOR_OFFSET_VALUE;
            } else {
                return UP_X_VALUE + (i - k - 1) * SECTOR_OFFSET_VALUE;
            }
        } else {
            return UP_X_VALUE + Math.abs((k + 1) - i) * SECTOR_OFFSET_VALUE;
        }
    }

    /**
     * Reads DOWN_X_VALUE, so it gives the intended result only after buildNodes has reset that
     * field.
     */
    private int calDownX(int i, int down) {
        int k = down / 2;
        if (down % 2 == 0) {
            if (i <= k) {
                return DOWN_X_VALUE - (k - i) * SECTOR_OFFSET_VALUE;
            } else {
                return DOWN_X_VALUE - (i - k - 1) * SECTOR_OFFSET_VALUE;
            }
        } else {
            return DOWN_X_VALUE - Math.abs((k + 1) - i) * SECTOR_OFFSET_VALUE;
        }
    }

    private int calMaxY(int i) {
        // Evenly spaces the taller column: index 1, 2, 3 gives 70, 140, 210.
        return i * NODE_SPACE;
    }

    private int calMinY(int i, int max, int min) {

        //中心点的Y值
        int cenY = calCenterY(max, min);
        //中心点的高度
        int height = calCenterHeight(max, min);
        //中心点的近似中心Y值，等于y+高度/2
        int c = cenY + (height / 2);

        // A single node is centered on c; e.g. max 3 gives c=165 and y=140.
        if (min == 1) {
            return c - NODE_HEIGHT_VALUE / 2;
        } else if (min == max) {
            // Equal counts reuse the taller column's id*70 spacing.
            return i * NODE_SPACE;
        } else {
            int k = min / 2;
            // E.g. max 4, min 2: cenY 135, height 130, c 200; index 1 gives 200-70-10=120 and
            // index 2 gives 200+10=210. Odd min=3 with max 5: c 235, giving 140, 210, 280.
            if (min % 2 == 0) {
                if (i <= k) {
                    return c - (k - i) * NODE_SPACE - NODE_SPACE - NODE_ADD_VALUE / 2;
                } else {
                    return c + (i - k - 1) * NODE_SPACE + NODE_ADD_VALUE / 2;
                }
            } else {
                return c - NODE_HEIGHT_VALUE / 2 + (i - k - 1) * NODE_SPACE;
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        if ("open_editor".equals(event)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(e.getEventArgs());
            String type = D.s(map.get("type"));
            // Link clicks carry type "NormalTransition" and are ignored. For nodes, the event's
            // own type names the form, while the resource id comes from the cached define.
            if ("NormalTransition".equals(type)) {
                return;
            }
            String nodeId = D.s(map.get("id"));
            Map<String, Object> define = (Map<String, Object>) Json.toObject(getPageCache().get(DEFINE_TOPOLOGY));
            Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
            Map<String, Object> node = (Map<String, Object>) nodes.get(nodeId);
            long id = D.l(node.get("resource_id"));
            FormOpener.showView(this, type, id);
        } else if ("viewSource".equals(event)) {
            openResourceDiagram(e);
        }
    }

    private void openResourceDiagram(CustomEventArgs e) {
        Map<String, Object> map = (Map<String, Object>) Json.toObject(e.getEventArgs());
        String nodeId = D.s(map.get("id"));
        Map<String, Object> define = (Map<String, Object>) Json.toObject(getPageCache().get(DEFINE_TOPOLOGY));
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> node = (Map<String, Object>) nodes.get(nodeId);
        long resource_id = D.l(node.get(RESOURCE_ID));
        // Unlike open_editor, the type here comes from the cached node, and the tab gets it under
        // the same "type" and "id" param names this plugin reads.
        String type = D.s(node.get("type"));
        Map<String, Object> params = new HashMap<>(2);
        params.put("type", type);
        params.put("id", resource_id);
        FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName(type + ',' + resource_id), params, "");
    }
}
