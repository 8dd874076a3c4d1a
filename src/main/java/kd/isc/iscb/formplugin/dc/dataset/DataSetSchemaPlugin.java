/*
 * Backs the dataset schema form, whose whole structure definition is a serialized TreeNode kept in
 * fdefine_json_tag, with a 255-character preview of it in fdefine_json_editer. Clicking the
 * preview, or the program_define operation, opens an editor form, and closedCallBack writes the
 * returned tree back into both fields. Edits to number, name or meta type rewrite the root node
 * inside that JSON. Saving checks the form's fields and the JSON and then sets enable to "1".
 * Publishing walks the stored tree recursively, creating or updating isc_metadata_schema records
 * (including enum records), and then sets enable to "2".
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * 数据集方案界面插件
 */
public class DataSetSchemaPlugin extends AbstractFormPlugin {

	/**
	 * Key in the two-entry map passed down through publishing; it holds the dataset full name that
	 * child full names are built on.
	 */
	private static final String ROOT_NODE_FULL_NAME = "rootNodeFullName";

	/**
	 * Key for the root node id; its length is cut off the front of each child id when building
	 * child full names.
	 */
	private static final String ROOT_NODE_NUM = "rootNodeNum";

	/**
	 * Visible field holding at most the first 255 characters of the definition JSON; clicking it
	 * opens the editor.
	 */
	private static final String FDEFINE_JSON_EDITER = "fdefine_json_editer";

	/**
	 * Holds the complete definition JSON, which is the value that is validated, published and
	 * passed to the editor.
	 */
	private static final String FDEFINE_JSON_TAG = "fdefine_json_tag";

	private static final String NUMBER = "number";

	private static final String METADATA_SCHEMA = "isc_metadata_schema";

	private static final String DATASET_SCHEMA = "isc_dataset_schema";

	private static final String DATA_TYPE = "dataType";

	private static final String META_TYPE = "meta_type";

	private static final String DATA_SOURCE = "data_source";

	private static final String STATE = "state";

	private static final String ENABLE = "enable";

	/**
	 * A child node with this data type gets its own metadata record even when it has no children.
	 */
	private static final String TYPE_OF_STRUCT = "STRUCT";

	private static final String FULL_NAME = "full_name";

	private static final String GROUP = "group";

	/**
	 * Custom show parameter carrying a JSON tree used to prefill a new dataset; it is removed from
	 * the parameters after use.
	 */
	private static final String JSONEDITER_TAG = "jsonEditerTag";

	/**
	 * 关闭弹出页面后的回调函数
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
		// Only the editor opened by showDefineForm uses this action id; its dataResult is the
		// serialized root node.
		if ("returns".equals(actionId)) {
			Object dataResult = params.get("dataResult");
			String s = D.s(dataResult);
			// The root's data map supplies the form name, so a name changed in the editor replaces
			// the form's name.
			TreeNode rootNode = SerializationUtils.fromJsonString(s, TreeNode.class);
			if (null != rootNode) {
				Object data = rootNode.getData();
				if (data instanceof Map) {
					this.getModel().setValue("name", ((Map<?, ?>) data).get("name"));
				}
			}
			if (dataResult != null) {
				this.getView().getModel().setValue(FDEFINE_JSON_TAG, dataResult);
				// The preview is truncated, so a 300-character JSON shows its first 255 characters
				// while the tag keeps all 300.
				this.getView().getModel().setValue(FDEFINE_JSON_EDITER,
						s.length() > 255 ? s.substring(0, 255) : s);
			}
		}
		// Runs for every callback, not only the editor's.
		this.getView().updateView();

	}

	/**
	 * 注册各控件的鼠标点击事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { FDEFINE_JSON_EDITER });
		this.addClickListeners(new String[] { "bar_save" });
		this.addClickListeners(new String[] { "program_define" });
	}

	/**
	 * 处理按钮的鼠标点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Only the preview field opens the editor here; the program_define operation opens it from
		// afterDoOperation instead.
		if (StringUtils.equals(FDEFINE_JSON_EDITER, key)) {
			showDefineForm();
		}
	}

	// 显示数据结构定义编辑界面
	private void showDefineForm() {
		Map<String, Object> params = new HashMap<>();
		String number = D.s(this.getView().getModel().getValue(NUMBER));
		String name = D.s(this.getView().getModel().getValue("name"));
		String metaType = D.s(this.getView().getModel().getValue(META_TYPE));
		String jsonEditer = D.s(this.getView().getModel().getValue(FDEFINE_JSON_TAG));
		// The editor needs number, name and meta type to build its root node, so a null value for
		// any of them blocks opening it.
		if (null == number || null == name || null == metaType) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先填写数据集编码、名称及该集成对象类型",
							"DataSetSchemaPlugin_0", "isc-iscb-platform-formplugin"));
		} else {
			params.put(NUMBER, number);
			params.put("name", name);
			params.put(META_TYPE, metaType);
			params.put("jsonEditer", jsonEditer);
			// A stored definition that does not parse stops the editor from opening;
			// checkJsonParse has already shown the error.
			if (null != jsonEditer) {
				if (checkJsonParse(jsonEditer)) {
					return;
				}
			}
			// The "returns" action id routes the editor's result to closedCallBack.
			FormOpener.showForm(this, "isc_dataset_schema_editor", null, params, "returns");
		}
	}

	/**
	 * 提交操作前的事件处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// An id of zero marks a record that has never been saved.
		int dataCopyId = D.i(this.getModel().getValue("id"));
		if (args.getSource() instanceof Save) {
			// 保存按钮的判断
			saveNewCheck(args, dataCopyId);
		}
	}

	// 保存按钮的判断，新增时额外校验必填项和唯一性
	private void saveNewCheck(BeforeDoOperationEventArgs args, int dataCopyId) {
		String jsonValue = D.s(this.getModel().getValue(FDEFINE_JSON_TAG));
		// The following checks run only for new records: required fields, full-name characters,
		// uniqueness within the data source, and a non-null definition. Existing records get only
		// the parse check further down.
		if (dataCopyId == 0) {
			String number = D.s(this.getModel().getValue(NUMBER));
			String fullName = D.s(this.getModel().getValue(FULL_NAME));
			Object dataSource = this.getModel().getValue(DATA_SOURCE);
			if (null == number || null == fullName || null == dataSource) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前有必填内容未填写，请填写后保存。",
								"DataSetSchemaPlugin_1", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			for (int i = 0; i < fullName.length(); i++) {
				char ch = fullName.charAt(i);
				// Accepts codes 33 to 127 inclusive, so a space (32) or any non-ASCII character
				// cancels the save; for example, "ab c" fails at index 2.
				if (ch < 33 || ch > 127) {
					this.getView().showMessage(ResManager.loadKDString(
							"数据集全名只允许以ASCII码在33-127范围内的字符构成, 不允许使用其他特殊内容。",
							"DataSetSchemaPlugin_2", "isc-iscb-platform-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// Uniqueness is scoped to the data source, so the same number may exist under another
			// data source.
			QFilter filter = new QFilter("number", "=", number).and("data_source_id", "=",
					((DynamicObject) dataSource).getPkValue());
			DynamicObject dataset = BusinessDataServiceHelper.loadSingle(DATASET_SCHEMA, "id",
					new QFilter[] { filter });
			if (null != dataset) {
				this.getView().showTipNotification(ResManager.loadKDString("“编码”已存在，请修改",
						"DataSetSchemaPlugin_3", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			filter = new QFilter("full_name", "=", fullName).and("data_source_id", "=",
					((DynamicObject) dataSource).getPkValue());
			dataset = BusinessDataServiceHelper.loadSingle(DATASET_SCHEMA, "id",
					new QFilter[] { filter });
			if (null != dataset) {
				this.getView().showTipNotification(ResManager.loadKDString("“全名”已存在，请修改",
						"DataSetSchemaPlugin_4", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			if (null == jsonValue) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("该数据集的“数据结构定义”为空。",
								"DataSetSchemaPlugin_5", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		// This parse check applies to both new and existing records; a definition that cannot be
		// parsed cancels the save.
		if (checkJsonParse(jsonValue)) {
			args.setCancel(true);
		}
	}

	/**
	 * 提交操作操作后的处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// The id is read after the operation, so a record that was just saved already carries its
		// assigned id.
		Object dataCopyId = this.getModel().getValue("id");
		if ("bar_publish".equals(operateKey)) {
			publish(dataCopyId);
		} else if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			save(dataCopyId);
		} else if ("program_define".equals(operateKey)) {
			showDefineForm();
		}
		// A save may have just assigned an id, which makes the publish button visible.
		setButtonStatus();
	}

	/**
	 * 数据绑定前的处理
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The preview is rebuilt from the stored JSON on every bind, and a null definition stays
		// null.
		String s = D.s(this.getView().getModel().getValue(FDEFINE_JSON_TAG));
		this.getView().getModel().setValue(FDEFINE_JSON_EDITER,
				null != s && s.length() > 255 ? s.substring(0, 255) : s);
		setButtonStatus();
		// Clears the changed flag so the preview value set above does not count as an unsaved user
		// edit.
		this.getModel().setDataChanged(false);
	}

	private void setButtonStatus() {
		long id = D.l(this.getView().getModel().getValue("id"));
		// Publishing needs a stored record, so the button is shown only for a positive id.
		this.getView().setVisible(id > 0, new String[] { "bar_publish" });
	}

	// 发布数据集
	private void publish(Object dataCopyId) {
		// Publishes the record as stored in the database, not the form's current values, so
		// unsaved edits are not published.
		DynamicObject datasetSchema = BusinessDataServiceHelper.loadSingle(dataCopyId,
				DATASET_SCHEMA);
		DynamicObject dataSource = datasetSchema.getDynamicObject(DATA_SOURCE);
		String jsonEditer = D.s(datasetSchema.get("fdefine_json_tag"));
		String fullName = D.s(datasetSchema.get(FULL_NAME));
		if (null == jsonEditer) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("该数据集方案未进行定义方案，请编辑",
							"DataSetSchemaPlugin_6", "isc-iscb-platform-formplugin"));
			return;
		}
		if (checkJsonParse(jsonEditer)) {
			return;
		}
		TreeNode rootNode = SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
		if (rootNode != null) {
			if (isIllegal(rootNode)) {
				return;
			}
			Map<String, String> rootNodeMap = new HashMap<>(2);
			String metaType = D.s(datasetSchema.get(META_TYPE));
			try {
				// The root id and dataset full name are recorded so that every nested record can
				// rebase its full name on them.
				rootNodeMap.put(ROOT_NODE_NUM, rootNode.getId());
				rootNodeMap.put(ROOT_NODE_FULL_NAME, fullName);
				publishDataSetSchema(rootNode, dataSource, metaType, fullName, true, rootNodeMap);
				this.getView().showSuccessNotification(ResManager.loadKDString("发布成功！",
						"DataSetSchemaPlugin_7", "isc-iscb-platform-formplugin"));
				// The enable flag is set to "2" only after the whole recursive publish returned
				// without an exception; save sets it back to "1".
				datasetSchema.set(ENABLE, "2");
				SaveServiceHelper.save(new DynamicObject[] { datasetSchema });
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}

	/**
	 * Returns true when parsing fails, after showing the reason and stack trace; callers treat
	 * true as "stop".
	 */
	private boolean checkJsonParse(String jsonEditer) {
		try {
			SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
			return false;
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(),
					String.format(ResManager.loadKDString("数据结构定义解析失败，原因为：%s",
							"DataSetSchemaPlugin_15", "isc-iscb-platform-formplugin"),
							e.getMessage()),
					ShowStackTraceUtil.getErrorMsg(e));
		}
		return true;
	}

	/**
	 * Returns true when the editor plugin's check reports a node, and names that node's id in the
	 * tip.
	 */
	private boolean isIllegal(TreeNode rootNode) {
		TreeNode checkErrorNode = DataSetSchemaEditerPlugin.checkNonstandardNode(rootNode);
		if (checkErrorNode != null) {
			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString(
											"数据集方案定义中节点: %s 未填写名称或数据类型请修改！",
											"DataSetSchemaPlugin_16",
											"isc-iscb-platform-formplugin"),
									checkErrorNode.getId()));
			return true;
		}
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		// Keeps the root node of the stored JSON in step with the number, name and meta type
		// fields.
		if ("number".equals(property) || "name".equals(property) || META_TYPE.equals(property)) {
			String number = D.s(this.getModel().getValue(NUMBER));
			String name = D.s(this.getModel().getValue("name"));
			String metaType = D.s(this.getModel().getValue(META_TYPE));
			String jsonValue = D.s(this.getModel().getValue(FDEFINE_JSON_TAG));
			// Without a definition there is nothing to synchronise, and unparseable JSON is
			// reported and left untouched.
			if (jsonValue == null) {
				return;
			}
			if (checkJsonParse(jsonValue)) {
				return;
			}
			TreeNode rootNode = SerializationUtils.fromJsonString(jsonValue, TreeNode.class);
			// The new number is handed to updateFromParent only when it differs from the root's
			// current id.
			if (rootNode != null && number != null && !number.equals(rootNode.getId())) {
				DataSetSchemaEditerPlugin.updateFromParent(rootNode, number);
			}
			if (rootNode != null) {
				Object data = rootNode.getData();
				rootNode.setText(name);
				if (data instanceof Map) {
					((Map<String, Object>) data).put(DATA_TYPE,
							TYPE_OF_STRUCT.equals(metaType) ? metaType : null);
					((Map<String, Object>) data).put(NUMBER, number);
					((Map<String, Object>) data).put("name", name);
				}
			}
			// The rewritten tree replaces the stored JSON.
			String updateJson = SerializationUtils.toJsonString(rootNode);
			this.getModel().setValue(FDEFINE_JSON_TAG, updateJson);
		}
	}

	// 保存时
	private void save(Object dataCopyId) {
		DynamicObject datasetSchema = BusinessDataServiceHelper.loadSingle(dataCopyId,
				DATASET_SCHEMA);
		String jsonValue = D.s(this.getModel().getValue(FDEFINE_JSON_TAG));
		TreeNode rootNode = SerializationUtils.fromJsonString(jsonValue, TreeNode.class);
		// A structure node without children is reported to the user, but the record is still
		// updated below.
		TreeNode checkErrorNode = DataSetUtil.checkAllParentNode(rootNode);
		if (null != checkErrorNode) {
			this.getView().showMessage(String.format(
					ResManager.loadKDString("数据集方案定义中结构类型节点: %s 未定义子节点，请添加相应子节点或删除该节点！",
							"DataSetSchemaPlugin_17", "isc-iscb-platform-formplugin"),
					checkErrorNode.getId()));
		}
		datasetSchema.set(ENABLE, "1");
		SaveServiceHelper.save(new DynamicObject[] { datasetSchema });
	}

	/**
	 * 根据数据集和节点数据生成元数据
	 * 
	 * @param rootNode
	 *            数据集定义中的根节点
	 * @param dataSource
	 *            集成范围
	 * @param metaType
	 *            对应集成对象类型
	 * @param fullName
	 *            元数据全名
	 * @param isRoot
	 *            是否为根节点
	 * @param rootNodeMap
	 *            根据节点编码和根节点全名映射关系
	 */
	public static void publishDataSetSchema(TreeNode rootNode, DynamicObject dataSource,
			String metaType, String fullName, boolean isRoot, Map<String, String> rootNodeMap) {
		// Creates or updates one metadata record for this node. Each child that has children or
		// STRUCT type is published first, and every child becomes one property row of this record.
		Object data = rootNode.getData();
		if (data instanceof Map) {
			// The node's own data type wins; otherwise the dataset's meta type is used.
			String getType = ((Map<?, ?>) data).get(DATA_TYPE) != null
					? D.s(((Map<?, ?>) data).get(DATA_TYPE))
					: metaType;
			// At the root, fullName is the dataset full name; recursive calls pass the child id
			// here.
			String name = fullName == null ? D.s(((Map<?, ?>) data).get(NUMBER)) : fullName;
			// The id is a hash of type, data source key and name, so republishing the same
			// definition updates the same record instead of creating a duplicate.
			Long metaId = MetaSchemaUtil.getHashId(MetaType.valueOf(getType),
					D.l(dataSource.getPkValue()), name);
			boolean isExists = QueryServiceHelper.exists(METADATA_SCHEMA, metaId);
			DynamicObject metadataSchema = isExists
					? BusinessDataServiceHelper.loadSingle(metaId, METADATA_SCHEMA)
					: BusinessDataServiceHelper.newDynamicObject(METADATA_SCHEMA);
			setMetaDataSchema(dataSource, (Map<?, ?>) data, metaId, metadataSchema, metaType, name,
					isExists, isRoot, rootNodeMap);
			setCreatetime(isExists, metadataSchema);
			DynamicObjectCollection propEntryentity = metadataSchema
					.getDynamicObjectCollection("prop_entryentity");
			// The property rows are rebuilt from scratch on each publish, so removed children
			// disappear.
			propEntryentity.clear();
			// Gives 1-based child positions for seq and prop_index; for example, the third child
			// gets 3.
			int size = 1;
			List<TreeNode> children = rootNode.getChildren();
			if (null != children) {
				for (TreeNode child : children) {
					// Such a child is published with isRoot false and its own id as the name
					// before its row is added here, so nested records are saved before their
					// parent.
					if (child.getChildren() != null
							|| TYPE_OF_STRUCT.equals(((Map<?, ?>) child.getData()).get(DATA_TYPE))) {
						publishDataSetSchema(child, dataSource, metaType, child.getId(), false,
								rootNodeMap);
					}
					DynamicObject object = propEntryentity.addNew();
					Object childData = child.getData();
					if (childData instanceof Map) {
						setEntryentity(dataSource, child, object, (Map<?, ?>) childData, size,
								rootNodeMap);
					}
					size++;
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { metadataSchema });
		}
	}

	/**
	 * Creator and creation time are written only for new records, while modifier and modify time
	 * are refreshed on every publish.
	 */
	private static void setCreatetime(boolean isExists, DynamicObject metadataSchema) {
		if (!isExists) {
			metadataSchema.set("creator", D.l(RequestContext.get().getUserId()));
			metadataSchema.set("createtime", new Timestamp(System.currentTimeMillis()));
		}
		metadataSchema.set("modifier", D.l(RequestContext.get().getUserId()));
		metadataSchema.set("modifytime", new Timestamp(System.currentTimeMillis()));
	}

	private static void setMetaDataSchema(Object dataSource, Map<?, ?> data, long metaId,
			DynamicObject metadataSchema, String metaType, String name, boolean isExists,
			boolean isRoot, Map<String, String> rootNodeMap) {
		metadataSchema.set("id", metaId);
		metadataSchema.set("type",
				data.get(DATA_TYPE) != null ? data.get(DATA_TYPE) : metaType);
		// A child full name is the root full name plus the child id without the root id prefix.
		// For example, root id "order", full name "erp.Order" and child id "order.lines" give
		// "erp.Order.lines". The name must be at least as long as the root id.
		if (!isRoot) {
			int length = rootNodeMap.get(ROOT_NODE_NUM).length();
			String substring = name.substring(length);
			metadataSchema.set(FULL_NAME, rootNodeMap.get(ROOT_NODE_FULL_NAME) + substring);
		} else {
			metadataSchema.set(FULL_NAME, name);
		}
		metadataSchema.set("name", data.get("name"));
		// An existing record keeps its number; a new root takes the node number, and a new child
		// takes Hash.mur32 of its name.
		metadataSchema.set("number",
				isExists ? metadataSchema.get(NUMBER)
						: isRoot ? data.get(NUMBER) : Hash.mur32(name));
		metadataSchema.set(GROUP, dataSource);
		metadataSchema.set("status", "A");
		// A QUERY type gets state "Z"; every other type gets "S".
		if ("QUERY".equals(metadataSchema.get("type"))) {
			metadataSchema.set(STATE, "Z");
		} else {
			metadataSchema.set(STATE, "S");
		}
		metadataSchema.set("enable", 1);
	}

	private static void setEntryentity(DynamicObject dataSource, TreeNode child, DynamicObject object,
			Map<?, ?> childData, int count, Map<String, String> rootNodeMap) {
		object.set("seq", count);
		object.set("prop_index", count);
		object.set("prop_name", childData.get(NUMBER));
		object.set("prop_label", childData.get("name"));
		String dataType = D.s(childData.get(DATA_TYPE));
		boolean isMultiple = D.x(childData.get("is_multiple"));
		boolean isDistinct = D.x(childData.get("is_distinct"));
		setFieldType(object, dataType, isMultiple, isDistinct);
		// Reference types point to their target by Hash.mur32 of the child id, the same value
		// given as number to a new child record in setMetaDataSchema and to enum records.
		if ("SERVICE".equals(dataType) || TYPE_OF_STRUCT.equals(dataType)
				|| "QUERY".equals(dataType) || "ENTRIES".equals(dataType)
				|| "ENUM".equals(dataType)) {
			object.set("data_schema", Hash.mur32(child.getId()));
		} else if (isMultiple) {
			object.set("prop_remark", dataType);
		}
		if ("ENUM".equals(dataType)) {
			// An ENUM child gets its own record with its values through createEnumMetadata.
			createEnumMetadata(child, dataSource, rootNodeMap);
		}
	}

	private static void setFieldType(DynamicObject object, String dataType, boolean isMultiple,
			boolean isDistinct) {
		// For example, a multiple STRUCT becomes "ENTRIES", a multiple distinct STRING becomes
		// "Set(STRING)" and a plain multiple STRING becomes "List(STRING)". isDistinct has no
		// effect when the field is not multiple.
		if (isMultiple) {
			if (TYPE_OF_STRUCT.equals(dataType)) {
				object.set("data_type", "ENTRIES");
			} else if (isDistinct) {
				object.set("data_type", "Set(" + dataType + ")");
			} else {
				object.set("data_type", "List(" + dataType + ")");
			}
		} else {
			object.set("data_type", dataType);
		}
	}

	/**
	 * 生成枚举对应的元数据
	 *
	 * @param node
	 *            数据集定义中的节点
	 * @param dataSource
	 *            集成范围
	 * @param rootNodeMap
	 *            根据节点编码和根节点全名映射关系
	 */
	public static void createEnumMetadata(TreeNode node, DynamicObject dataSource,
			Map<String, String> rootNodeMap) {
		Object data = node.getData();
		if (data instanceof Map) {
			// The enum record id hashes the node id rather than the rebased full name.
			long metaId = MetaSchemaUtil.getHashId(MetaType.ENUM, D.l(dataSource.getPkValue()),
					node.getId());
			boolean isExists = QueryServiceHelper.exists(METADATA_SCHEMA, metaId);
			DynamicObject metadataSchema = isExists
					? BusinessDataServiceHelper.loadSingle(metaId, METADATA_SCHEMA)
					: BusinessDataServiceHelper.newDynamicObject(METADATA_SCHEMA);
			metadataSchema.set("id", metaId);
			metadataSchema.set("type", ((Map<?, ?>) data).get(DATA_TYPE));
			// Uses the same prefix rebasing as setMetaDataSchema, so the node id must start at
			// least as long as the root id.
			String substring = node.getId().substring(rootNodeMap.get(ROOT_NODE_NUM).length());
			metadataSchema.set(FULL_NAME, rootNodeMap.get(ROOT_NODE_FULL_NAME) + substring);
			metadataSchema.set("name", ((Map<?, ?>) data).get("name"));
			metadataSchema.set(NUMBER, Hash.mur32(node.getId()));
			metadataSchema.set(GROUP, dataSource);
			metadataSchema.set("status", "A");
			metadataSchema.set(STATE, "S");
			metadataSchema.set(ENABLE, 1);
			setCreatetime(isExists, metadataSchema);
			DynamicObjectCollection enumValues = metadataSchema
					.getDynamicObjectCollection("consts_entryentity");
			enumValues.clear();
			// Each key of the fields map becomes a constant value and its mapped value the label,
			// numbered from 1 in the map's key iteration order.
			Object fields = ((Map<?, ?>) data).get("fields");
			if (fields instanceof Map) {
				List<String> textFields = new ArrayList<>(((Map<?, ?>) fields).size());
				for (Object key : ((Map<?, ?>) fields).keySet()) {
					textFields.add(D.s(key));
				}
				for (int i = 0; i < textFields.size(); i++) {
					DynamicObject enumEntry = enumValues.addNew();
					enumEntry.set("seq", i + 1);
					enumEntry.set("const_index", i + 1);
					enumEntry.set("const_value", textFields.get(i));
					enumEntry.set("const_label", ((Map<?, ?>) fields).get(textFields.get(i)));
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { metadataSchema });
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject evt) {
		// A JSON prefill takes precedence over a source_id parameter, which only presets the data
		// source.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params == null) {
			return;
		}
		if (params.get(JSONEDITER_TAG) != null) {
			newDataSetFromJson(params);
		} else if (params.get("source_id") != null) {
			String nodeId = D.s(params.get("source_id"));
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(nodeId,
					"isc_data_source");
			IDataModel model = this.getModel();
			model.setValue(DATA_SOURCE, dataSource);
		}
	}

	/**
	 * 根据外部传入的json数据初始化新数据集
	 * 
	 * @param params
	 *            自定义参数
	 */
	private void newDataSetFromJson(Map<String, Object> params) {
		String jsonString = D.s(params.get(JSONEDITER_TAG));
		try {
			TreeNode rootNode = SerializationUtils.fromJsonString(jsonString, TreeNode.class);
			IDataModel model = this.getModel();
			// An id of zero makes the next save run the full new-record checks.
			model.setValue("id", 0);
			model.setValue(NUMBER, rootNode.getId());
			model.setValue("name", rootNode.getText());
			// The group parameter supplies the data source.
			model.setValue(DATA_SOURCE, params.get(GROUP));
			model.setValue(FULL_NAME, params.get(FULL_NAME));
			Object data = rootNode.getData();
			if (data instanceof Map) {
				model.setValue(META_TYPE, ((Map<?, ?>) data).get(DATA_TYPE));
			}
			model.setValue(FDEFINE_JSON_TAG, jsonString);
		} catch (Exception e) {
			this.getView()
					.showMessage(
							String.format(
									ResManager.loadKDString("根据传入json文件解析失败:%s，请重新编辑!",
											"DataSetSchemaPlugin_18",
											"isc-iscb-platform-formplugin"),
									e));
			this.getView().close();
		}
		// Runs whether or not the import succeeded.
		params.remove(JSONEDITER_TAG);
	}

}
