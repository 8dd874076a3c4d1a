/*
 * Imports an integration metadata schema as a new dataset schema when OK is clicked. It loads the
 * chosen metadata and builds a tree of its properties, expanding nested entries or struct schemas
 * and collecting enum constants. It then serializes the tree to JSON and saves an
 * isc_dataset_schema record, unless one with the same number and data source already exists. The
 * page-cache flag importMeta starts as "false" and becomes "true" only after a save; beforeClosed
 * passes it to the parent view. The instance field schemaPath is shared across the recursive tree
 * build.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 导入集成对象创建数据集方案
 */
public class ImportMetaToDatasetPlugin extends AbstractFormPlugin{

	private static final String DATA_TYPE = "dataType";
	private static final String NUMBER = "number";
	private static final String IS_MULTIPLE = "is_multiple";
	private static final String IS_DISTINCT = "is_distinct";
	private static final String IMPORT_META = "importMeta";
	private static final String METADATA_SCHEMA = "isc_metadata_schema";
	private static final String GROUP_ID = "group_id";
	/**
	 * Holds the schema numbers on the branch currently being expanded, root included, so that a
	 * schema referring back to an ancestor is not expanded again.
	 */
	private final Set<String> schemaPath = new HashSet<>();

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Seeds the flag so that closing without importing reports "false" to the parent.
		getPageCache().put(IMPORT_META, "false");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if(!(src instanceof Button))
			return;
		Button btn = (Button) src;
		String key = btn.getKey();
		if("btnok".equals(key)) {
			Object importMetadataPK = getModel().getValue("import_metadata_id");
			if(isNotfilled(importMetadataPK)) {
				getView().showMessage(ResManager.loadKDString("请选择集成对象！", "ImportMetaToDatasetPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			DynamicObject metadataSchema = BusinessDataServiceHelper.loadSingle(importMetadataPK, METADATA_SCHEMA);
			TreeNode rootNode = setTreeRootNode(metadataSchema);
			String jsonString = SerializationUtils.toJsonString(rootNode);
			// The duplicate check uses the metadata number and group_id, the same values
			// createNewDataSet later writes as number (via the root node id) and data source.
			QFilter filter = new QFilter(NUMBER, "=", metadataSchema.get(NUMBER))
					.and("data_source_id", "=", metadataSchema.get(GROUP_ID));
			DynamicObject dataset = BusinessDataServiceHelper.loadSingle("isc_dataset_schema", "id", new QFilter[] { filter });
			if(dataset != null) {
				getView().showMessage(String.format(ResManager.loadKDString("编码为：%s的数据集方案已存在，导入失败！", "ImportMetaToDatasetPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), metadataSchema.get(NUMBER)));
				return;
			}
			createNewDataSet(metadataSchema,rootNode,jsonString);
			// Set before close because closing runs beforeClosed, which reads this flag.
			getPageCache().put(IMPORT_META, "true");
			getView().close();
		}
	}

	private boolean isNotfilled(Object importMetadataPK) {
		return importMetadataPK == null || 0 == D.i(importMetadataPK);
	}

	private void createNewDataSet(DynamicObject metadataSchema, TreeNode rootNode, String jsonString) {
		DynamicObject datasetSchema = BusinessDataServiceHelper.newDynamicObject("isc_dataset_schema");
		// The root node id equals the metadata number, so the saved number matches the one checked
		// for duplicates.
		datasetSchema.set(NUMBER, rootNode.getId());
		datasetSchema.set("name", rootNode.getText());
		datasetSchema.set("data_source", metadataSchema.get(GROUP_ID));
		datasetSchema.set("full_name", metadataSchema.get("full_name"));
		datasetSchema.set("enable", "1");
		datasetSchema.set("status", "A");
		datasetSchema.set("creator", D.l(RequestContext.get().getUserId()));
		datasetSchema.set("createtime", new Timestamp(System.currentTimeMillis()));
		datasetSchema.set("modifier", D.l(RequestContext.get().getUserId()));
		datasetSchema.set("modifytime", new Timestamp(System.currentTimeMillis()));
		Object data = rootNode.getData();
		// setTreeRootNode always stores a HashMap here, so meta_type gets the metadata's type.
		if(data instanceof Map) {
			datasetSchema.set("meta_type", ((Map)data).get(DATA_TYPE));
		}
		datasetSchema.set("fdefine_json_tag", jsonString);
		SaveServiceHelper.save(new DynamicObject[] { datasetSchema });
	}

	//设置根节点
	private TreeNode setTreeRootNode(DynamicObject metadataSchema) {
		String number = D.s(metadataSchema.get(NUMBER));
		String name = D.s(metadataSchema.get("name"));
		Object group = metadataSchema.get("group");
		// The root has an empty parent id, and each child id is built as parentId + "." +
		// prop_name. For example, root "order" with property "lines" whose schema has "qty" yields
		// "order.lines" and "order.lines.qty".
		TreeNode rootNode = new TreeNode("", number, name);
		rootNode.setId(number);
		rootNode.setText(name);
		String type = D.s(metadataSchema.get("type"));
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put(NUMBER, number);
		dataMap.put("name", name);
		dataMap.put(DATA_TYPE, type);
		dataMap.put(IS_MULTIPLE, null);
		dataMap.put(IS_DISTINCT, null);
		dataMap.put("isFromMeta", Boolean.TRUE); // 标记是否来源于元数据
		rootNode.setData(dataMap);
		DynamicObjectCollection propEntryentity = metadataSchema.getDynamicObjectCollection("prop_entryentity");
		// Cleared before seeding so that a repeated OK click does not inherit paths from an
		// earlier build.
		schemaPath.clear();
		schemaPath.add(number);
		addChildTreeNode(rootNode,propEntryentity,group);
		return rootNode;
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<String,Object> returns = new HashMap<>();
		returns.put(IMPORT_META, getPageCache().get(IMPORT_META));
		getPageCache().remove(IMPORT_META);
		// The cached flag was removed just above, but its value already sits in the returned map.
		getView().returnDataToParent(returns);
	}

	//设置节点字段信息
	private void addChildTreeNode(TreeNode rootNode, DynamicObjectCollection propEntryentity, Object group){
		for (DynamicObject proObj : propEntryentity) {
			String dataType = D.s(proObj.get("data_type"));
			Object propNumber = proObj.get("prop_name");
			Object propName = proObj.get("prop_label");
			Object dataSchema = proObj.get("data_schema");
			// Each property starts with the formatted type, and the branches below may replace it
			// along with the multiple and distinct flags.
			String formatDataSetType = DataSetUtil.formatDataSetType(dataType);
			TreeNode newNode = new TreeNode(rootNode.getId(), rootNode.getId() + "." + D.s(propNumber), D.s(propName));
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put(NUMBER, propNumber);
			dataMap.put("name", propName);
			dataMap.put(DATA_TYPE,formatDataSetType);
			dataMap.put(IS_MULTIPLE, null);
			dataMap.put(IS_DISTINCT, null);
			//处理字段子节点
			//子实体：entries、struct
			if ("ENTRIES".equals(dataType) || "STRUCT".equals(dataType)) {
				dataMap.put(IS_MULTIPLE, Boolean.TRUE);
				if(D.s(dataSchema) != null) {
					// Throws if the referenced schema is not found in the same group, which aborts
					// the whole import.
					DynamicObject propMetaData = getMetaBySchema((String) dataSchema,group);
					Object type = propMetaData.get("type");
					dataMap.put(DATA_TYPE, type);
					// When add returns false the schema is already an ancestor, as in A to B to A,
					// so the node is added without children to stop endless recursion.
					if (schemaPath.add((String) dataSchema)) {
						DynamicObjectCollection propChildEntryentity = propMetaData.getDynamicObjectCollection("prop_entryentity");
						addChildTreeNode(newNode, propChildEntryentity, group);
						// Removed after recursion so that the same schema can still be expanded in
						// sibling branches; only true ancestors are blocked.
						schemaPath.remove((String) dataSchema);
					}
				} else {
					dataMap.put(DATA_TYPE, proObj.get("prop_remark"));
				}
			}else if("ENUM".equals(dataType)) {
				// Enum properties need a resolvable data_schema, because getMetaBySchema throws
				// otherwise.
				DynamicObject propMetaData = getMetaBySchema((String)dataSchema,group);
				Object type = propMetaData.get("type");
				dataMap.put(DATA_TYPE, type);
				dataMap.put(IS_MULTIPLE, Boolean.FALSE);
				DynamicObjectCollection propEnumEntryentity = propMetaData.getDynamicObjectCollection("consts_entryentity");
				Map<String, String> enumMap = new HashMap<>();
				for (DynamicObject enumEntity : propEnumEntryentity) {
					String constValue = D.s(enumEntity.get("const_value"));
					String constLabel = D.s(enumEntity.get("const_label"));
					// Maps const_value to const_label; if a value repeats, the last label wins.
					enumMap.put(constValue, constLabel);
				}
				dataMap.put("fields", enumMap);
			} else if("list".equals(formatDataSetType) || "set".equals(formatDataSetType)) {
				String propRemark = D.s(proObj.get("prop_remark")); //如果是list、set类型去掉头尾拿到最内层的类型
				// For list or set, the element type is taken from prop_remark, and is_distinct is
				// true only for set.
				dataMap.put(DATA_TYPE, DataSetUtil.formatDataSetType(propRemark));
				dataMap.put(IS_MULTIPLE, Boolean.TRUE);
				dataMap.put(IS_DISTINCT, "set".equals(formatDataSetType));
			}
			newNode.setData(dataMap);
			rootNode.addChild(newNode);
		}
	}

	/**
	 * Looks up the id by number within the group's primary key, then loads the full record; group
	 * must be a DynamicObject or the cast fails.
	 */
	public DynamicObject getMetaBySchema(String dataSchema,Object group) {
		QFilter filter = new QFilter(NUMBER, "=", dataSchema)
				.and("group_id", "=", ((DynamicObject) group).getPkValue());
		DynamicObject object = BusinessDataServiceHelper.loadSingle(METADATA_SCHEMA, "id", new QFilter[] { filter });
		DynamicObject meta = object == null ? null : BusinessDataServiceHelper.loadSingle(object.getPkValue(),METADATA_SCHEMA);
		if(meta != null) {
			return meta;
		}
		// Reached when no record matches or the full load returns null; the message includes the
		// missing schema number.
		throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象！", "ImportMetaToDatasetPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), dataSchema));
	}
	
}
