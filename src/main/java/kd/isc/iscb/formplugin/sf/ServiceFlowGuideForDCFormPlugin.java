/*
 * Turns the integration schemes chosen in this wizard form into one saved service flow, with nodes
 * laid out in the flow diagram. On OK, createGraph links source and target metadata objects
 * through the selected schemes or trigger schemes, and checkGraph rejects selections with more
 * than one starting object. createGraph2 then turns that graph into one whose vertices are the
 * schemes, and visitGraph2 gives each scheme a position. The create* methods fill in the flow's
 * variables, resources and diagram JSON. Vertex flags carry state between these steps: first a
 * coordinate Triple, then a diagram node id, so the steps must run in the order createServiceFlow
 * uses.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.SimpleValueTypeConfig;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.g.Edge;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.g.Vertex;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class ServiceFlowGuideForDCFormPlugin extends AbstractFormPlugin implements Const {

	/**
	 * Field keys of the variable, metadata-property, diagram-node and scheme records that the
	 * builders read or write.
	 */
	private static final String IS_OUTPUT_PARAM = "is_output_param";
	private static final String IS_INPUT_PARAM = "is_input_param";
	private static final String IS_ARRAY = "is_array";
	private static final String DEFAULT_VALUE = "default_value";
	private static final String VAR_DESC = "var_desc";
	private static final String VAR_NAME = "var_name";
	private static final String VAR_TYPE = "var_type";
	private static final String VAR_CATEGORY = "var_category";
	private static final String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
	private static final String DATA_TYPE = "data_type";
	private static final String GROUP = "group";
	private static final String PROP_ENTRYENTITY = "prop_entryentity";
	private static final String PROP_LABEL = "prop_label";
	private static final String PROP_NAME = "prop_name";
	private static final String COORDINATE = "coordinate";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String TYPE = "type";
	private static final String TARGET = "target";
	private static final String SOURCE = "source";
	private static final String NORMAL_TRANSITION = "NormalTransition";
	private static final String DATA_COPY_ID = "data_copy_id";
	private static final String TRIGGER = "trigger";
	private static final String DATA_TARGET = "data_target";
	private static final String DATA_SOURCE = "data_source";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String RESOURCE = "resource";
	private static final String TITLE = "title";
	/**
	 * Field names that isExpected accepts besides the primary key, matched ignoring case, so
	 * "FNUMBER" also counts.
	 */
	private static final String[] SPECIAL_FIELDS = new String[]{NUMBER, "fnumber", NAME, "fname", TITLE, "ftitle", "label", "flabel", "description", "fdescription"};

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (RESOURCE.equals(name)) {
			setResourceRelatedSystem(e);
		} else if (NAME.equals(name)) {
			generateFlowNumber();
		}
	}

	/**
	 * Fills the number field with a random code. It does so only when the number is still empty
	 * and a name has been entered, so a number the user typed is never replaced.
	 */
	private void generateFlowNumber() {
		// 仅在编号为空时自动生成
		if (D.s(getModel().getValue(NUMBER)) != null || D.s(getModel().getValue(NAME)) == null) {
			return;
		}
		// Hashing a fresh random UUID gives a new code on each call.
		String number = Hash.mur32(new Object[]{UUID.randomUUID().toString()});
		// A first character below 'A', such as a digit, is moved up by 23 so the code starts with
		// a letter; for example '3' (51) becomes 'J' (74) and '9' (57) becomes 'P' (80).
		if (number.charAt(0) < 'A') {
			number = ((char) (number.charAt(0) + 23)) + number.substring(1);
		}
		getModel().setValue(NUMBER, number);
	}

	/**
	 * For each changed row of the scheme grid, copies the data source and data target of the
	 * chosen scheme into the row. If the resource was cleared, both are cleared instead.
	 */
	private void setResourceRelatedSystem(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData item : changeSet) {
			DynamicObject obj = (DynamicObject) item.getDataEntity();
			DynamicObject res = (DynamicObject) obj.get(RESOURCE);
			if (res == null) {
				obj.set(DATA_SOURCE, null);
				obj.set(DATA_TARGET, null);
			} else {
				long id = res.getLong("id");
				// The resource column can point at a trigger scheme (entity name ending in
				// "trigger") or at a data copy scheme directly; a trigger is resolved to its
				// scheme through data_copy_id.
				boolean trigger = res.getDataEntityType().getName().endsWith(TRIGGER);
				if (trigger) {
					id = DataCopyTrigger.get(id).getLong(DATA_COPY_ID);
				}
				DynamicObject schema = DataCopySchema.get(id);
				obj.set(DATA_SOURCE, schema.get(DATA_SOURCE));
				obj.set(DATA_TARGET, schema.get(DATA_TARGET));
				// Refreshes the "schemas" grid so the copied source and target show at once.
				getView().updateView("schemas");
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"btnok"});
	}

	/**
	 * Runs the whole build on the OK button. Any AbortException from a step is shown as an error
	 * notification and the form stays open; other exceptions are not caught here.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if ((src instanceof Button)) {
			if ("btnok".equals(((Button) src).getKey())) {
				// The order matters: the graph must pass checkGraph before the flow is built, and
				// all AbortException checks run before ConnectorUtil.save, so a rejected build
				// saves no flow.
				try {
					Graph<DynamicObject> g = createGraph();
					checkGraph(g);
					Info info = createServiceFlow(g);
					showMessage(info);
				} catch (AbortException e) {
					getView().showErrorNotification(e.getMessage());
				}
			}
		}
	}

	/**
	 * Tells the user which node to configure next: the event start node in EVENT mode, the query
	 * node in MANUAL mode, and both otherwise (TIMER). secondNode stays null in EVENT mode but is
	 * not used there.
	 */
	private void showMessage(Info info) {
		String message;
		if (isEventMode()) {
			message = String.format(ResManager.loadKDString("服务流程已生成，请刷新列表并打开流程图的“%s”节点设置监听事件！", "ServiceFlowGuideForDCFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{info.firstNode});
		} else if (isManualMode()) {
			message = String.format(ResManager.loadKDString("服务流程已生成，请刷新列表并打开流程图的“%s”节点设置过滤条件！", "ServiceFlowGuideForDCFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{info.secondNode});
		} else {
			message = String.format(ResManager.loadKDString("服务流程已生成，请刷新列表并打开流程图的“%1$s”和“%2$s”节点分别设置调度计划和过滤条件！", "ServiceFlowGuideForDCFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{info.firstNode, info.secondNode});
		}

		// The saved flow id is used as the callback id; confirmCallBack closes the form whichever
		// way the box is closed.
		getView().showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(String.valueOf(info.id), this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		getView().close();
	}

	/**
	 * Rejects a graph with more than one start vertex. The message names the first two starts the
	 * set returns, since the selected schemes do not link them together.
	 */
	private void checkGraph(Graph<DynamicObject> g) {
		Set<Vertex<DynamicObject>> set = g.getStarts();
		if (set.size() > 1) {
			@SuppressWarnings("unchecked")
			Vertex<DynamicObject>[] starts = set.toArray(new Vertex[set.size()]);
			DynamicObject src = starts[0].value();
			DynamicObject tar = starts[1].value();
			String message = String.format(ResManager.loadKDString("“%1$s［%2$s］”与“%3$s［%4$s］”间没有集成方案关联！", "ServiceFlowGuideForDCFormPlugin_29", "isc-iscb-platform-formplugin", new Object[0]), src.get(NAME), src.get(NUMBER), tar.get(NAME), tar.get(NUMBER));
			throw new AbortException(message);
		}
	}

	/**
	 * Builds a graph whose vertices are metadata objects, keyed by id string, and whose edges are
	 * the selected trigger or data copy schemes, running from source object to target object. Grid
	 * rows without a resource are skipped.
	 */
	private Graph<DynamicObject> createGraph() {
		Graph<DynamicObject> g = new Graph<>();
		DynamicObjectCollection c = getModel().getEntryEntity("schemas");
		for (DynamicObject entry : c) {
			DynamicObject resource = (DynamicObject) entry.get(RESOURCE);
			if (resource == null) {
				continue;
			}
			// For a trigger, the edge value is the loaded trigger record, while the endpoints come
			// from the scheme it points to. For a plain scheme, the edge value and the schema are
			// the same loaded record.
			boolean startResource = resource.getDataEntityType().getName().endsWith(TRIGGER);
			DynamicObject schema;
			if (startResource) {
				resource = DataCopyTrigger.get(resource.getLong("id"));
				schema = DataCopySchema.get(resource.getLong(DATA_COPY_ID));
			} else {
				schema = resource = DataCopySchema.get(resource.getLong("id"));
			}
			DynamicObject src = (DynamicObject) schema.get("source_schema");
			DynamicObject tar = (DynamicObject) schema.get("target_schema");
			String from = src.get("id").toString();
			String to = tar.get("id").toString();
			// A scheme whose source and target are the same object would form a self-loop, so it
			// is rejected.
			if (from.equals(to)) {
				String message = String.format(ResManager.loadKDString("方案（%s）的源对象和目标对象是同一个，不能用于数据集成编排向导！", "ServiceFlowGuideForDCFormPlugin_30", "isc-iscb-platform-formplugin", new Object[0]), resource.get(NAME));
				throw new AbortException(message);
			}
			g.appendVertex(from, src);
			g.appendVertex(to, tar);
			// appendEdge returns false when the pair already has an edge, which means two selected
			// schemes connect the same two objects.
			if (!g.appendEdge(from, to, resource)) {
				String message = String.format(ResManager.loadKDString("“%1$s［%2$s］”到“%3$s［%4$s］”指定了多个集成方案！", "ServiceFlowGuideForDCFormPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), src.get(NAME), src.get(NUMBER), tar.get(NAME), tar.get(NUMBER));
				throw new AbortException(message);
			}
		}
		// No vertices means every row had an empty resource.
		if (g.getNodeCount() == 0) {
			throw new AbortException(ResManager.loadKDString("需要选择至少1个集成方案或启动方案！", "ServiceFlowGuideForDCFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		}
		return g;
	}

	/**
	 * Picks the flow's source object, then builds the scheme graph and lays it out, fills in the
	 * flow record and saves it. Info collects the node titles and the new id for the message.
	 */
	private Info createServiceFlow(Graph<DynamicObject> g) {
		Set<Vertex<DynamicObject>> starts = g.getStarts();
		// With no start vertex, for example when every object has an incoming scheme, the graph's
		// first vertex is used instead.
		Vertex<DynamicObject> first = starts.size() == 0 ? g.getFirst() : starts.iterator().next();
		Graph<DynamicObject> flowGraph = new Graph<>();
		createGraph2(first, flowGraph);
		// visitGraph2 must run before generateFlowDiagram, because createDataCopyNodes reads the
		// coordinate Triples it stores in the vertex flags.
		int maxLevel = visitGraph2(flowGraph);
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		setBasics(flow);
		Map<Long, String> variables = createVariables(flow, first, g);
		Map<Long, String> resources = createResources(flow, first, g);
		Info info = new Info();
		// Variables and resources are created first because the diagram nodes refer to their
		// generated names (ID_n, res_n, src, _src).
		flow.set("define_json_tag", generateFlowDiagram(flowGraph, variables, maxLevel, resources, first, info));
		ConnectorUtil.save(flow);
		info.id = flow.getLong("id");
		return info;
	}

	/**
	 * Builds the diagram map of nodes, links and the last used id, and serializes it to JSON.
	 * Nodes and links share one id sequence, so count keeps rising across every builder.
	 */
	private String generateFlowDiagram(Graph<DynamicObject> flowGraph, Map<Long, String> variables, int maxLevel, Map<Long, String> resources, Vertex<DynamicObject> first, Info info) {
		Map<String, Object> diagram = new LinkedHashMap<>(16);
		Map<String, Object> nodes = new LinkedHashMap<>(16);
		Map<String, Object> links = new LinkedHashMap<>(16);
		int count = createNodes(diagram, flowGraph, first, nodes, links, info, variables, maxLevel, resources);
		// createNodes has already replaced this flag with the script node's id, and each flow
		// vertex flag with its DataCopy node id, so all flags read here are strings.
		String prior = (String) first.getFlag();
		// In MANUAL and TIMER modes the links from the script node use a -5 bottom offset; other
		// links use 0.
		String path = "bottom:" + (isMultipleMode() ? "-5" : "0") + "|top:0";
		// Each scheme with no incoming link is started from the script node.
		for (Vertex<DynamicObject> v : flowGraph.getStarts()) {
			String next = (String) v.getFlag();
			count++;
			String id = String.valueOf(count);
			Map<String, Object> t = new LinkedHashMap<>(8);
			t.put("id", id);
			t.put(TYPE, NORMAL_TRANSITION);
			t.put(SOURCE, prior);
			t.put(TARGET, next);
			t.put("path", path);
			links.put(id, t);
		}
		// Each flow-graph edge links two DataCopy nodes, where the first scheme's target object is
		// the second scheme's source object.
		for (Edge<DynamicObject> e : flowGraph.getEdges().values()) {
			String from = (String) e.getFrom().getFlag();
			String to = (String) e.getTo().getFlag();
			count++;
			String id = String.valueOf(count);
			Map<String, Object> t = new LinkedHashMap<>(8);
			t.put("id", id);
			t.put(TYPE, NORMAL_TRANSITION);
			t.put(SOURCE, from);
			t.put(TARGET, to);
			t.put("path", "bottom:0|top:0");
			links.put(id, t);
		}
		diagram.put("nodes", nodes);
		diagram.put("links", links);
		// Stores the last id that was handed out; for example, with 10 nodes and links it is 10.
		diagram.put("count", count);
		return Json.toString(diagram);
	}

	/**
	 * Creates the nodes in a fixed id order: start and query, script, optional end, DataCopy
	 * nodes, join node, then the links into the join node.
	 */
	private int createNodes(Map<String, Object> diagram, Graph<DynamicObject> flowGraph, Vertex<DynamicObject> first, Map<String, Object> nodes, Map<String, Object> links, Info info, Map<Long, String> variables, int maxLevel, Map<Long, String> resources) {
		int count = createStartNodes(nodes, info, links, first, variables);
		count = createDataCopyNodes(flowGraph, nodes, count, resources, variables);
		count = createJoinNode(nodes, count, maxLevel);
		// createJoinLinks relies on count still being the join node's id when it is called.
		count = createJoinLinks(flowGraph, links, count, first);
		return count;
	}

	/**
	 * Links every scheme with no outgoing link to the join node. In MANUAL and TIMER modes it also
	 * links the join node back to the script node, which makes a loop.
	 */
	private int createJoinLinks(Graph<DynamicObject> flowGraph, Map<String, Object> links, int count, Vertex<DynamicObject> first) {
		// count equals the id createJoinNode just assigned.
		String join = String.valueOf(count);
		for (Vertex<DynamicObject> v : flowGraph.getEnds()) {
			Map<String, Object> t = new LinkedHashMap<>(8);
			count++;
			String tid = String.valueOf(count);
			t.put("id", tid);
			t.put(TYPE, NORMAL_TRANSITION);
			t.put(SOURCE, v.getFlag());
			t.put(TARGET, join);
			t.put("path", "bottom:0|top:0");
			links.put(tid, t);
		}
		if (isMultipleMode()) {
			Map<String, Object> t = new LinkedHashMap<>(8);
			count++;
			String tid = String.valueOf(count);
			t.put("id", tid);
			t.put(TYPE, NORMAL_TRANSITION);
			t.put(SOURCE, join);
			t.put(TARGET, first.getFlag());
			t.put("path", "right:0|bottom:5");
			links.put(tid, t);
		}
		return count;
	}

	/**
	 * Adds the node that every last scheme leads to. In MANUAL and TIMER modes it is a script that
	 * increments SRC_SEQ; otherwise it is the End node.
	 */
	private int createJoinNode(Map<String, Object> nodes, int count, int maxLevel) {
		count++;
		String id = String.valueOf(count);
		Map<String, Object> join = new LinkedHashMap<>(8);
		join.put("id", id);
		if (isMultipleMode()) {
			String text = "++ SRC_SEQ";
			join.put(TITLE, text);
			join.put(TYPE, "Script");
			join.put("script", text);
		} else {
			join.put(TITLE, ResManager.loadKDString("结束", "ServiceFlowGuideForDCFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
			join.put(TYPE, "End");
		}
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", 100);
		// maxLevel is one more than the deepest layout level, so the node sits one row below the
		// lowest DataCopy node; for example, maxLevel 2 gives y = 2*150+200 = 500.
		co.put("y", maxLevel * 150 + 200);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		join.put(COORDINATE, co);
		nodes.put(id, join);
		return count;
	}

	/**
	 * Creates one DataCopy node per flow-graph vertex, at the position visitGraph2 stored in its
	 * flag. It then overwrites the flag with the node id, which later link building reads. Each
	 * node filters its source object by primary key equal to that object's ID_n variable.
	 */
	@SuppressWarnings("unchecked")
	private int createDataCopyNodes(Graph<DynamicObject> flowGraph, Map<String, Object> nodes, int count, Map<Long, String> resources, Map<Long, String> variables) {
		for (Vertex<DynamicObject> v : flowGraph.getNodes2().values()) {
			Triple<Integer, Integer, ?> p = (Triple<Integer, Integer, ?>) v.getFlag();
			count++;
			String id = String.valueOf(count);
			v.setFlag(id);
			Map<String, Object> node = new LinkedHashMap<>(8);
			node.put("id", id);
			DynamicObject dc = v.value();
			node.put(TITLE, D.s(dc.get(NAME)));
			node.put(TYPE, "DataCopy");
			Map<String, Object> co = new LinkedHashMap<>(8);
			co.put("x", p.getA());
			// Data rows are shifted down 200 so level 0 sits below the start row at y 50; for
			// example, level 1 (y 150) is drawn at 350.
			co.put("y", p.getB() + 200);
			co.put(WIDTH, 200);
			co.put(HEIGHT, 45);
			node.put(COORDINATE, co);
			DynamicObject schema = v.value();
			String schemaType = schema.getDataEntityType().getName();
			Map<String, Object> schemaInfo = new LinkedHashMap<>(8);
			schemaInfo.put("name", D.s(schema.get(NAME)));
			schemaInfo.put("id", schema.getPkValue());
			schemaInfo.put("schema_type", schemaType);
			// A trigger vertex is resolved to its data copy scheme to get the source and target
			// objects. If the trigger has any outgoing link in the flow graph, the build aborts.
			if (schemaType.endsWith(TRIGGER)) {
				schema = DataCopySchema.get(schema.getLong(DATA_COPY_ID));
				if (v.hasOutGoing()) {
					throw new AbortException(String.format(ResManager.loadKDString("%s 是启动方案，只能作为中间环节。", "ServiceFlowGuideForDCFormPlugin_32", "isc-iscb-platform-formplugin", new Object[0]), ((DynamicObject) v.value()).getString(NAME)));
				}
			} else {
				schema = DataCopySchema.get(schema.getLong("id"));
			}
			// Resources are keyed by the id of the trigger or scheme record, the same value the
			// vertex holds.
			schemaInfo.put("var", resources.get(v.value().getLong("id")));
			node.put("schema", schemaInfo);
			node.put("schema_type", schemaType);
			// Target and source variables are the ID_n names createStringTempVariables gave to
			// these metadata ids.
			node.put("tar_var", variables.get(schema.getLong("target_schema_id")));
			node.put("src_var", variables.get(schema.getLong("source_schema_id")));
			node.put("filter_type", "filters");
			Map<String, Object> filter = new LinkedHashMap<>(8);
			// The source object must be an entity, table or view and must have exactly one primary
			// key field, or the build aborts.
			DynamicObject meta = MetaDataSchema.get(schema.getLong("source_schema_id"));
			if (isInvalidSource(meta)) {
				throw new AbortException(String.format(ResManager.loadKDString("方案（%s）的源对象不是“实体”、“数据表”或“视图”。", "ServiceFlowGuideForDCFormPlugin_33", "isc-iscb-platform-formplugin", new Object[0]), ((DynamicObject) v.value()).get(NAME)));
			}
			DynamicObject pk = findPkField(meta);
			filter.put("filter_column", pk.get(PROP_NAME));
			filter.put("filter_label", pk.get(PROP_LABEL));
			filter.put("filter_compare", "=");
			filter.put("filter_value_var", variables.get(meta.getPkValue()));
			node.put("filter_entries", Collections.singletonList(filter));
			nodes.put(id, node);
		}
		return count;
	}

	/**
	 * True for any type other than ENTITY, TABLE or VIEW, including a null type.
	 */
	private boolean isInvalidSource(DynamicObject meta) {
		String type = meta.getString(TYPE);
		return !("ENTITY".equals(type) || "TABLE".equals(type) || "VIEW".equals(type));
	}

	/**
	 * Builds the nodes that read the source object, then the script node that takes its key. In
	 * MANUAL and TIMER modes it also adds the End node that leaves the loop.
	 */
	private int createStartNodes(Map<String, Object> nodes, Info info, Map<String, Object> links, Vertex<DynamicObject> first, Map<Long, String> variables) {
		// Loads the full metadata record of the flow's first object, which holds the property
		// entries and group that the start nodes need.
		DynamicObject meta = MetaDataSchema.get(((DynamicObject) first.value()).getLong("id"));
		int count = createStartNode(nodes, meta, links, info);
		count = createScriptNode(nodes, count, variables, links, meta, first);
		if (isMultipleMode()) {
			count = createEndNode(nodes, count, first, links, variables);
		}
		return count;
	}

	/**
	 * Adds the End node for MANUAL and TIMER modes and links the script node to it. The link
	 * carries the condition that the first object's ID variable is null, for example "ID_1 ==
	 * null".
	 */
	private int createEndNode(Map<String, Object> nodes, int count, Vertex<DynamicObject> first, Map<String, Object> links, Map<Long, String> variables) {
		// createScriptNode has already set this flag to the script node id.
		String from = (String) first.getFlag();
		count++;
		String id = String.valueOf(count);
		Map<String, Object> end = new LinkedHashMap<>(8);
		end.put("id", id);
		end.put(TITLE, ResManager.loadKDString("结束", "ServiceFlowGuideForDCFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
		end.put(TYPE, "End");
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", 1050);
		co.put("y", 50);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		end.put(COORDINATE, co);
		nodes.put(id, end);
		count++;
		String tid = String.valueOf(count);
		Map<String, Object> t = new LinkedHashMap<>(8);
		t.put("id", tid);
		t.put(TYPE, NORMAL_TRANSITION);
		t.put(SOURCE, from);
		t.put(TARGET, id);
		t.put("path", "right:0|left:0");
		String tempVar = variables.get(((DynamicObject) first.value()).getPkValue());
		String text = tempVar + " == null";
		t.put(TITLE, text);
		t.put("condition", text);
		links.put(tid, t);
		return count;
	}

	/**
	 * Adds a script node that copies the source row's primary key into the first object's ID
	 * variable, and links it from the previous node. In MANUAL and TIMER modes it reads element
	 * SRC_SEQ of the src array; for example, it gives "ID_1 = src[SRC_SEQ] ?.fid" instead of "ID_1
	 * = src . fid".
	 */
	private int createScriptNode(Map<String, Object> nodes, int count, Map<Long, String> variables, Map<String, Object> links, DynamicObject meta, Vertex<DynamicObject> first) {
		// The previous node's id equals count: "1" for the event start node, "3" for the query
		// node.
		String from = String.valueOf(count);
		DynamicObject pk = findPkField(meta);
		count++;
		String id = String.valueOf(count);
		String tempVar = variables.get(meta.getPkValue());
		String pkField = pk.getString(PROP_NAME);
		String text = tempVar + " = src" + (isMultipleMode() ? "[SRC_SEQ] ?." : " . ") + pkField;
		Map<String, Object> script = new LinkedHashMap<>(8);
		script.put("id", id);
		script.put(TITLE, text);
		script.put(TYPE, "Script");
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", isMultipleMode() ? 600 : 350);
		co.put("y", 50);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		script.put(COORDINATE, co);
		script.put("script", text);
		nodes.put(id, script);
		count++;
		String tid = String.valueOf(count);
		Map<String, Object> t = new LinkedHashMap<>(8);
		t.put("id", tid);
		t.put(TYPE, NORMAL_TRANSITION);
		t.put(SOURCE, from);
		t.put(TARGET, id);
		t.put("path", "right:0|left:0");
		links.put(tid, t);
		// Later steps read this flag to link to the script node, both for the start links and for
		// the loop back from the join node.
		first.setFlag(id);
		return count;
	}

	/**
	 * Returns the only property marked as a primary key. It aborts when the object has none or
	 * more than one.
	 */
	private DynamicObject findPkField(DynamicObject meta) {
		DynamicObject pk = null;
		DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject p : properties) {
			if (isPrimaryKey(p)) {
				if (pk == null) {
					pk = p;
				} else {
					throw new AbortException(String.format(ResManager.loadKDString("集成对象（%s）有多字段主键！", "ServiceFlowGuideForDCFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]), meta.get(NAME)));
				}
			}
		}
		if (pk == null) {
			throw new AbortException(String.format(ResManager.loadKDString("集成对象（%s）有没有主键字段！", "ServiceFlowGuideForDCFormPlugin_35", "isc-iscb-platform-formplugin", new Object[0]), meta.get(NAME)));
		}
		return pk;
	}

	/**
	 * Creates the start node, always with id "1". For MANUAL and TIMER it also creates a query
	 * node "3" linked by link "2" and returns 3; EVENT mode returns 1 and adds no query node. Any
	 * other type aborts.
	 */
	private int createStartNode(Map<String, Object> nodes, DynamicObject meta, Map<String, Object> links, Info info) {
		if (isEventMode()) {
			createEventStartNode(nodes, meta, info);
			return 1;
		} else if (isManualMode()) {
			createStartNode(nodes, "ManualStarter", info);
		} else if (isTimerMode()) {
			createStartNode(nodes, "TimerStarter", info);
		} else {
			throw new AbortException(ResManager.loadKDString("此启动方式不支持！", "ServiceFlowGuideForDCFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
		}
		info.secondNode = String.format(ResManager.loadKDString("%1$s（%2$s）查询", "ServiceFlowGuideForDCFormPlugin_36", "isc-iscb-platform-formplugin", new Object[0]), meta.get(NAME), ((DynamicObject) meta.get(GROUP)).get(NAME));
		String qid = "3";
		Map<String, Object> query = new LinkedHashMap<>(8);
		query.put("id", qid);
		query.put(TITLE, info.secondNode);
		query.put(TYPE, "DataRetriever");
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", 350);
		co.put("y", 50);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		query.put(COORDINATE, co);
		List<Map<String, Object>> retriever_entries = new ArrayList<>();
		DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject p : properties) {
			// Only the primary key and the field names in SPECIAL_FIELDS are read, in property
			// order. The loop stops at two fields.
			if (!isExpected(p)) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<>(8);
			item.put("reader_field", p.get(PROP_NAME));
			item.put("reader_field_type", p.get(DATA_TYPE));
			item.put("reader_field_label", p.get(PROP_LABEL));
			retriever_entries.add(item);
			if (retriever_entries.size() == 2) {
				break;
			}
		}
		query.put("retriever_entries", retriever_entries);
		query.put("filter_entries", Collections.emptyList());
		query.put("sort_entries", Collections.emptyList());
		query.put("param_entries", Collections.emptyList());
		Map<String, Object> data_schema = new LinkedHashMap<>(8);
		data_schema.put(NAME, D.s(meta.get(NAME)));
		// "_src" is the alias createSrcResource gives the source object, and "src" below is the
		// variable createSrcVariable declares.
		data_schema.put("var", "_src");
		data_schema.put("id", meta.getPkValue());
		query.put("data_schema", data_schema);
		Map<String, Object> assignment_var = new LinkedHashMap<>(8);
		assignment_var.put("id", meta.getPkValue());
		assignment_var.put("var", "src");
		assignment_var.put(NAME, D.s(meta.get(NAME)));
		query.put("assignment_var", assignment_var);
		nodes.put(qid, query);
		// Ids "2" and "3" are fixed here because the start node always takes "1".
		String tid = "2";
		Map<String, Object> t = new LinkedHashMap<>(8);
		t.put("id", tid);
		t.put(TYPE, NORMAL_TRANSITION);
		t.put(SOURCE, "1");
		t.put(TARGET, qid);
		t.put("path", "right:0|left:0");
		links.put(tid, t);
		return 3;
	}

	/**
	 * Adds a start node of the given starter type at the top-left position and records its title
	 * for the message.
	 */
	private void createStartNode(Map<String, Object> nodes, String type, Info info) {
		Map<String, Object> start = new LinkedHashMap<>(8);
		start.put("id", "1");
		info.firstNode = ResManager.loadKDString("开始", "ServiceFlowGuideForDCFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]);
		start.put(TITLE, info.firstNode);
		start.put(TYPE, type);
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", 100);
		co.put("y", 50);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		start.put(COORDINATE, co);
		nodes.put("1", start);
	}

	/**
	 * Adds an event start node that stores the triggering row in the src variable. Its selector
	 * lists up to two key or name-like fields of the source object.
	 */
	private void createEventStartNode(Map<String, Object> nodes, DynamicObject meta, Info info) {
		Map<String, Object> start = new LinkedHashMap<>(8);
		start.put("id", "1");
		info.firstNode = String.format(ResManager.loadKDString("事件触发（%s）", "ServiceFlowGuideForDCFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), D.s(meta.get(NAME)));
		start.put(TITLE, info.firstNode);
		start.put(TYPE, "EventStarter");
		Map<String, Object> co = new LinkedHashMap<>(8);
		co.put("x", 100);
		co.put("y", 50);
		co.put(WIDTH, 200);
		co.put(HEIGHT, 45);
		start.put(COORDINATE, co);
		List<Map<String, Object>> selector_entry = new ArrayList<>(2);
		DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject p : properties) {
			if (!isExpected(p)) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<>(8);
			item.put("field", p.get(PROP_NAME));
			item.put("data_type", p.get(DATA_TYPE));
			item.put("description", p.get(PROP_LABEL));
			selector_entry.add(item);
			if (selector_entry.size() == 2) {
				break;
			}
		}
		start.put("data_schema", meta.getPkValue());
		start.put("variables_value", "src");
		start.put("selector_entry", selector_entry);
		nodes.put("1", start);
	}

	/**
	 * True for the primary key field or for a field whose name matches an entry in SPECIAL_FIELDS,
	 * ignoring case.
	 */
	private boolean isExpected(DynamicObject p) {
		if (isPrimaryKey(p)) {
			return true;
		}
		String name = p.getString(PROP_NAME);
		for (String s : SPECIAL_FIELDS) {
			if (s.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the is_primary_key flag through D.x.
	 */
	private boolean isPrimaryKey(DynamicObject p) {
		return D.x(p.get("is_primary_key"));
	}

	/**
	 * Adds the flow's resource rows: first the source object as "_src", then one row per scheme.
	 * Returns the scheme-id-to-alias map.
	 */
	private Map<Long, String> createResources(DynamicObject flow, Vertex<DynamicObject> first, Graph<DynamicObject> g) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("resources");
		createSrcResource(first, entries);
		return createDataCopyResource(entries, g);
	}

	private Map<Long, String> createDataCopyResource(DynamicObjectCollection entries, Graph<DynamicObject> g) {
		Map<Long, String> resources = new HashMap<>(16);
		int count = 0;
		// This covers every edge of the wizard graph, including schemes that createGraph2 did not
		// reach from the first object. Aliases are numbered in iteration order: res_1, res_2, and
		// so on.
		for (Edge<DynamicObject> e : g.getEdges().values()) {
			DynamicObject dc = (DynamicObject) e.getValue();
			String name = "res_" + ++count;
			DynamicObject item = entries.addNew();
			item.set("res_category", dc.getDataEntityType().getName());
			item.set("res_ref", dc);
			item.set("res_alias", name);
			item.set("res_source_text", getDataSource(dc));
			resources.put(Long.valueOf(dc.getLong("id")), name);
		}
		return resources;
	}

	/**
	 * Builds the text "data source name -> data target name", resolving a trigger to its scheme
	 * first.
	 */
	private String getDataSource(DynamicObject dc) {
		long id = dc.getLong("id");
		if (dc.getDataEntityType().getName().endsWith(TRIGGER)) {
			id = DataCopyTrigger.get(id).getLong(DATA_COPY_ID);
		}
		DynamicObject schema = DataCopySchema.get(id);
		return ((DynamicObject) schema.get(DATA_SOURCE)).get(NAME) + " -> " + ((DynamicObject) schema.get(DATA_TARGET)).get(NAME);
	}

	/**
	 * The resource text of the source row is the name of the metadata object's group.
	 */
	private void createSrcResource(Vertex<DynamicObject> first, DynamicObjectCollection entries) {
		DynamicObject meta = first.value();
		DynamicObject item = entries.addNew();
		item.set("res_category", meta.getDataEntityType().getName());
		item.set("res_ref", meta);
		DynamicObject dataSource = (DynamicObject) MetaDataSchema.get(meta.getLong("id")).get(GROUP);
		item.set("res_source_text", dataSource.getString(NAME));
		item.set("res_alias", "_src");
	}

	/**
	 * Declares the flow variables in order: src, then SRC_SEQ in MANUAL and TIMER modes, then one
	 * ID variable per metadata object. Returns the object-id-to-variable-name map.
	 */
	private Map<Long, String> createVariables(DynamicObject flow, Vertex<DynamicObject> first, Graph<DynamicObject> g) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
		createSrcVariable(first, entries);
		if (isMultipleMode()) {
			createSeqVariable(entries);
		}
		return createStringTempVariables(g, entries);
	}

	/**
	 * SRC_SEQ is the integer loop index, starting at "0", that the script node uses to index src.
	 */
	private void createSeqVariable(DynamicObjectCollection entries) {
		DynamicObject seq = entries.addNew();
		// Loads the simple value type whose number is "integer".
		DynamicObject integer = BusinessDataServiceHelper.loadSingle(ISC_TYPE_SIMPLE_VALUE, "id,number", new QFilter[]{new QFilter(NUMBER, "=", "integer")});
		seq.set(VAR_CATEGORY, ISC_TYPE_SIMPLE_VALUE);
		seq.set(VAR_TYPE, integer);
		seq.set(VAR_NAME, "SRC_SEQ");
		seq.set(VAR_DESC, ResManager.loadKDString("源单序号", "ServiceFlowGuideForDCFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));
		seq.set(DEFAULT_VALUE, "0");
		seq.set(IS_ARRAY, Boolean.FALSE);
		seq.set(IS_INPUT_PARAM, Boolean.FALSE);
		seq.set(IS_OUTPUT_PARAM, Boolean.FALSE);
	}

	/**
	 * src holds rows of the first object. It is an array in MANUAL and TIMER modes, where a query
	 * returns many rows, and a single value in EVENT mode.
	 */
	private void createSrcVariable(Vertex<DynamicObject> first, DynamicObjectCollection entries) {
		DynamicObject src = entries.addNew();
		DynamicObject meta = first.value();
		src.set(VAR_CATEGORY, "isc_metadata_schema");
		src.set(VAR_TYPE, meta);
		src.set(VAR_NAME, "src");
		src.set(VAR_DESC, meta.get(NAME));
		DynamicObject dataSource = (DynamicObject) MetaDataSchema.get(meta.getLong("id")).get(GROUP);
		src.set("var_source", dataSource);
		src.set(IS_ARRAY, isMultipleMode());
		src.set(IS_INPUT_PARAM, Boolean.FALSE);
		src.set(IS_OUTPUT_PARAM, Boolean.FALSE);
	}

	/**
	 * Creates one ID_n variable per vertex of the wizard graph, numbered in iteration order, with
	 * a type that matches the object's primary key. A description such as "Customer_ID (CRM)" goes
	 * through StringUtil.trim with a limit of 50.
	 */
	private Map<Long, String> createStringTempVariables(Graph<DynamicObject> g, DynamicObjectCollection entries) {
		Map<Long, String> variables = new HashMap<>(16);
		int count = 0;
		for (Vertex<DynamicObject> v : g.getNodes2().values()) {
			DynamicObject meta = v.value();
			String name = "ID_" + ++count;
			variables.put(Long.valueOf(meta.getLong("id")), name);
			DynamicObject item = entries.addNew();
			item.set(VAR_CATEGORY, ISC_TYPE_SIMPLE_VALUE);
			item.set(VAR_TYPE, getPrimaryKeyType(meta));
			item.set(VAR_NAME, name);
			Object dataSource = ((DynamicObject) MetaDataSchema.get(meta.getLong("id")).get(GROUP)).get(NAME);
			String text = meta.get(NAME) + "_ID (" + dataSource + ")";
			item.set(VAR_DESC, (StringUtil.trim(text, 50)));
			item.set(IS_ARRAY, Boolean.FALSE);
			item.set(IS_INPUT_PARAM, Boolean.FALSE);
			item.set(IS_OUTPUT_PARAM, Boolean.FALSE);
		}
		return variables;
	}

	/**
	 * Maps the key's data type to the simple value type with the same name: STRING, LONG, INTEGER
	 * and DECIMAL. Any other type, including null, becomes "string".
	 */
	private DynamicObject getPrimaryKeyType(DynamicObject meta) {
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

	/**
	 * Fills the header fields of the new flow. The start type, name and number are required and
	 * abort when empty. The flow is saved unreleased, with status "A" and enable "0", owned by the
	 * current user.
	 */
	private void setBasics(DynamicObject flow) {
		flow.set("id", ContextUtil.newId());
		flow.set("init_mode", getType());
		flow.set(NAME, getName());
		flow.set(NUMBER, getNumber());
		flow.set("loglevel", "warn");
		// Long.parseLong throws NumberFormatException rather than AbortException for a non-numeric
		// user id, so the click handler would not catch it.
		long uid = Long.parseLong(RequestContext.get().getUserId());
		flow.set("creator_id", uid);
		flow.set("modifier_id", uid);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		flow.set("createtime", now);
		flow.set("modifytime", now);
		flow.set("is_released", Boolean.FALSE);
		flow.set("status", "A");
		flow.set("enable", "0");
		// The classification comes from the form's "classification_id" parameter and is set only
		// when that parameter is present and not empty.
		Object nodeId = getView().getFormShowParameter().getCustomParam("classification_id");
		if (!ObjectUtils.isEmpty(nodeId)) {
			flow.set("classification", nodeId);
		}
	}

	/**
	 * Returns the entered number, or aborts when it is empty.
	 */
	private Object getNumber() {
		String s = D.s(getModel().getValue(NUMBER));
		if (s != null) {
			return s;
		}
		throw new AbortException(ResManager.loadKDString("编码不可为空！", "ServiceFlowGuideForDCFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
	}

	private Object getName() {
		String s = D.s(getModel().getValue(NAME));
		if (s != null) {
			return s;
		}
		throw new AbortException(ResManager.loadKDString("请按要求填写“名称”。", "ServiceFlowGuideForDCFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * Returns the chosen start type. Because each mode check below calls this, an empty type
	 * aborts any step that checks the mode.
	 */
	private Object getType() {
		String s = D.s(getModel().getValue(TYPE));
		if (s != null) {
			return s;
		}
		throw new AbortException(ResManager.loadKDString("启动方式不可为空！", "ServiceFlowGuideForDCFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * MANUAL and TIMER both query many source rows and loop over them; EVENT handles one row.
	 */
	private boolean isMultipleMode() {
		Object type = getType();
		return "MANUAL".equals(type) || "TIMER".equals(type);
	}

	private boolean isEventMode() {
		Object type = getType();
		return "EVENT".equals(type);
	}

	private boolean isManualMode() {
		Object type = getType();
		return "MANUAL".equals(type);
	}

	private boolean isTimerMode() {
		Object type = getType();
		return "TIMER".equals(type);
	}

	/**
	 * Lays out the scheme graph level by level, breadth first. Each start is placed on row 0 at x
	 * 100, 350, 600 and so on. Each newly reached vertex is placed one row below the vertex it was
	 * first reached from, and never left of it. It stores (x, y, level) in the vertex flag and
	 * returns the deepest level plus one.
	 */
	@SuppressWarnings("unchecked")
	private int visitGraph2(Graph<DynamicObject> flowGraph) {
		Set<Object> visited = new HashSet<>(flowGraph.getStarts());
		LinkedList<Vertex<DynamicObject>> queue = new LinkedList<>();
		// Holds one next-column counter per level. There are as many counters as vertices, which
		// is enough, since no level can reach the vertex count.
		int[] left = new int[flowGraph.getNodeCount()];
		Arrays.fill(left, -150);
		for (Vertex<DynamicObject> v : flowGraph.getStarts()) {
			// Every start uses left[0]: -150+250 gives 100 for the first start and 350 for the
			// second.
			int x = left[0] += 250;
			int y = 0;
			v.setFlag(new Triple<>(x, y, Integer.valueOf(0)));
			queue.add(v);
		}
		int maxLevel = 0;
		while (!queue.isEmpty()) {
			Vertex<DynamicObject> v = queue.pollFirst();
			Triple<Integer, Integer, Integer> t = (Triple<Integer, Integer, Integer>) v.getFlag();
			int level = t.getC() + 1;
			maxLevel = Math.max(maxLevel, level);
			for (Edge<DynamicObject> e : v.getOutGoing()) {
				// The edge's from vertex is v, so minLeft is the parent's x.
				Triple<Integer, ?, ?> p = (Triple<Integer, ?, ?>) e.getFrom().getFlag();
				int minLeft = p.getA();
				Vertex<DynamicObject> to = e.getTo();
				// Only the first visit places a vertex, so a vertex reached by several links keeps
				// its first position.
				if (visited.add(to)) {
					int x = left[level] += 250;
					// For example, if left[1] is -150 and the parent sits at 350, the next step
					// gives 100. That is raised to 350, and left[1] becomes 350 so the next child
					// at this level lands at 600.
					if (x < minLeft) {
						x = minLeft;
						left[level] = minLeft;
					}
					int y = level * 150;
					to.setFlag(new Triple<>(x, y, level));
					queue.addLast(to);
				}
			}
		}
		return maxLevel;
	}

	/**
	 * Walks the wizard graph breadth first from the first object and builds a graph of schemes.
	 * Each scheme reached is a vertex keyed by its record id. An edge runs from scheme A to scheme
	 * B when A's target object is B's source object, and the edge value is that shared object. The
	 * visited set holds both vertices and edges.
	 */
	private void createGraph2(Vertex<DynamicObject> first, Graph<DynamicObject> flowGraph) {
		Set<Object> visited = new HashSet<>(16);
		LinkedList<Vertex<DynamicObject>> queue = initQueue(first, visited);
		while (!queue.isEmpty()) {
			Vertex<DynamicObject> v = queue.pollFirst();
			// A vertex is expanded only once. Its outgoing edges are marked visited here, before
			// appendNodesAndEdges looks at the incoming ones.
			if (visited.add(v)) {
				enqueueNext(queue, v, visited);
				appendNodesAndEdges(flowGraph, v, visited);
			}
		}
	}

	/**
	 * For each incoming scheme already reached in the walk, adds it as a vertex and connects it to
	 * every outgoing scheme of v. A scheme whose target has no outgoing schemes is still added,
	 * and becomes an end vertex.
	 */
	private void appendNodesAndEdges(Graph<DynamicObject> flowGraph, Vertex<DynamicObject> v, Set<Object> visited) {
		for (Edge<DynamicObject> prior : v.getInComing()) {
			// Incoming edges from objects the walk has not reached are skipped, so schemes outside
			// the first object's reach are left out.
			if (visited.contains(prior)) {
				DynamicObject priorRes = (DynamicObject) prior.getValue();
				String from = D.s(priorRes.get("id"));
				flowGraph.appendVertex(from, priorRes);
				for (Edge<DynamicObject> next : v.getOutGoing()) {
					DynamicObject nextRes = (DynamicObject) next.getValue();
					String to = D.s(nextRes.get("id"));
					flowGraph.appendVertex(to, nextRes);
					// The edge value is the metadata object that both schemes share.
					flowGraph.appendEdge(from, to, v.value());
				}
			}
		}
	}

	/**
	 * Queues the targets of v's outgoing edges and marks those edges visited, so
	 * appendNodesAndEdges treats them as reached.
	 */
	private void enqueueNext(LinkedList<Vertex<DynamicObject>> queue, Vertex<DynamicObject> v, Set<Object> visited) {
		for (Edge<DynamicObject> next : v.getOutGoing()) {
			queue.addLast(next.getTo());
			visited.add(next);
		}
	}

	/**
	 * The first object is marked visited and not queued, so its own incoming schemes are never
	 * added; its outgoing schemes become vertices once their targets are expanded.
	 */
	private LinkedList<Vertex<DynamicObject>> initQueue(Vertex<DynamicObject> first, Set<Object> visited) {
		visited.add(first);
		LinkedList<Vertex<DynamicObject>> queue = new LinkedList<>();
		enqueueNext(queue, first, visited);
		return queue;
	}

	/**
	 * Unchecked error for a rule the wizard input breaks. Its message is shown to the user by the
	 * click handler.
	 */
	private static class AbortException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public AbortException(String message) {
			super(message);
		}

	}

	/**
	 * Passes what the confirmation message needs out of the build: the saved flow id and the
	 * titles of the start node and the query node.
	 */
	private static class Info {

		private long id;
		private String firstNode;
		private String secondNode;

	}

}
