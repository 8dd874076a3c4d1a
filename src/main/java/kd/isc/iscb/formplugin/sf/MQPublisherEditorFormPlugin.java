/*
 * Edits one message-queue publishing node of a service flow: the user picks a publish variable (a
 * flow variable whose category is isc_metadata_schema) and a publish topic (a flow resource whose
 * category is isc_mq_publisher), then lists the fields to publish. Custom params from the opener
 * drive the form: the flow id, the editable flag, the saved variable and topic maps, the field
 * rows, the title and the batch size. beforeBindData fills the combos and rows from these params,
 * and the OK operation writes the edited values back into the param map and returns it to the
 * parent. Field rows come from auto-fill, from a batch pick in a property tree form, or from
 * double-clicking one row; tree results arrive in closedCallBack. getSelectedSchema and
 * getSelectedRes reload the flow on each call to turn a combo value into an id/name/var map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class MQPublisherEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {

	private static final String VAR_NAME = "var_name";
	private static final String VAR_DESC = "var_desc";
	private static final String PUB_TOPIC = "pub_topic";
	private static final String META_DATA = "meta_data";
	private static final String VAR_CATEGORY = "var_category";
	private static final String RES_CATEGORY = "res_category";
	private static final String RES_ALIAS = "res_alias";
	private static final String FIELD_NAME = "field_name";
	private static final String FIELD_TYPE = "field_type";
	private static final String FIELD_DESC = "field_desc";
	private static final String BATCH_SIZE = "batch_size";
	private static final String FIELDS_ENTRY = "entryentity_field";

	private static final String OP_AUTO_FILL = "auto_fill";

	private static final String VIEW_TOPIC = "view_topic";
	private static final String VIEW_META = "view_meta";

	@Override
	public void registerListener(EventObject e) {
		// Only these three controls get click handling here; double-clicks on the field grid
		// arrive through the cell click listener added next.
		addClickListeners(FIELD_NAME, VIEW_TOPIC, VIEW_META);
		EntryGrid enrty = this.getView().getControl(FIELDS_ENTRY);
		enrty.addCellClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Validation runs only when both combos hold a value, and a mismatch only shows a tip: the
		// new topic stays selected.
		if (PUB_TOPIC.equals(key)) {
			String meta = D.s(this.getModel().getValue(META_DATA));
			String topic = D.s(this.getModel().getValue(PUB_TOPIC));
			if (!StringUtil.isEmpty(meta) && !StringUtil.isEmpty(topic)) {
				validateStruct(topic);
			}
		} else if (META_DATA.equals(key)) {
			String topic = D.s(this.getModel().getValue(PUB_TOPIC));
			if (!StringUtil.isEmpty(topic) && !StringUtil.isEmpty(D.s(this.getModel().getValue(META_DATA)))) {
				validateStruct(topic);
			}
			// Every field row is cleared when the variable changes, because the rows hold property
			// names from the schema selected before.
			DynamicObjectCollection collection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(FIELDS_ENTRY);
			collection.clear();
			this.getView().updateView(FIELDS_ENTRY);
		}
	}

	/**
	 * Resolves the topic alias to its publisher record; if that record has a data structure, the
	 * structure's properties must match the selected schema's by count and by name, else a tip is
	 * shown and false returned. Example: structure {a, b} and schema {a, c} have equal sizes, but
	 * c is not in the set, so the result is false. A topic without a structure always passes.
	 */
	private boolean validateStruct(String topic) {
		Map<String, Object> topicMap = getSelectedRes(topic, "isc_mq_publisher");
		DynamicObject topicData = BusinessDataServiceHelper.loadSingle(topicMap.get("id"), "isc_mq_publisher");
		DynamicObject structure = topicData.getDynamicObject("data_structure");
		if (structure != null) {
			DynamicObject structMeta = MetaDataSchema.get(D.l(structure.getPkValue()));
			String meta = D.s(this.getModel().getValue(META_DATA));
			Map<String, Object> metaData = getSelectedSchema(meta);
			DynamicObject metaSchema = MetaDataSchema.get(D.l(metaData.get("id")));
			DynamicObjectCollection structProp = structMeta.getDynamicObjectCollection("prop_entryentity");
			DynamicObjectCollection metaProp = metaSchema.getDynamicObjectCollection("prop_entryentity");
			// The size check comes first, so a schema holding only part of the structure's
			// properties is rejected even though all of its names would be found.
			if (structProp.size() != metaProp.size()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString(
								"节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。",
								"MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
				return false;
			}
			Set<String> set = new HashSet<String>();
			for (DynamicObject object : structProp) {
				String prop_name = object.getString("prop_name");
				set.add(prop_name);
			}

			for (DynamicObject object : metaProp) {
				if (!set.contains(object.getString("prop_name"))) {
					this.getView()
							.showTipNotification(ResManager.loadKDString(
									"节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。",
									"MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// The editable flag picks the mode: editable fills the combos from the live flow,
		// otherwise the form is read-only and shows only the saved selections.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			long flowId = D.l(params.get("flow"));
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
			// If the flow cannot be loaded, the combos keep no items, but the field rows, title
			// and batch size below are still loaded.
			if (flow != null) {
				loadVariables(params, flow);// 下拉框设定
			}
		} else {
			this.getView().setStatus(OperationStatus.VIEW);
			loadVariables2(params);
		}
		loadFieldEntries(params);// 加载entry数据
		// 设置标题
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue(BATCH_SIZE, params.get(BATCH_SIZE));

	}

	/**
	 * Read-only mode: each combo gets one item built from its saved map, and the toolbars and OK
	 * button are hidden so nothing can be changed.
	 */
	private void loadVariables2(Map<String, Object> params) {
		viewCombo(params, META_DATA);
		this.getView().setVisible(false, "advcontoolbarap", "advcontoolbarap1", "advcontoolbarap11", "btnok");
		viewCombo(params, PUB_TOPIC);
	}

	/**
	 * Reads the saved map for this combo ("name" as caption text, "var" as value), which is the
	 * shape getSelectedSchema and getSelectedRes build on OK. If the map is missing, the single
	 * item and the model value are null.
	 */
	private void viewCombo(Map<String, Object> params, String control) {
		Map<String, Object> res = (Map<String, Object>) params.get(control);
		String title = null;
		String name = null;
		if (res != null) {
			title = D.s(res.get("name"));
			name = D.s(res.get("var"));
		}
		ComboItem itemRes = new ComboItem();
		ComboEdit comboRes = this.getView().getControl(control);

		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		this.getModel().setValue(control, name);
	}

	/**
	 * Replaces the rows only when the params carry a non-empty list; a missing or empty list
	 * leaves the model's rows as they are.
	 */
	private void loadFieldEntries(Map<String, Object> params) {
		List<Map<String, Object>> array = (List<Map<String, Object>>) params.get(FIELDS_ENTRY);
		if (!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity(FIELDS_ENTRY);
			collection.clear();
			for (Map<String, Object> map : array) {
				DynamicObject entry = collection.addNew();
				entry.set(FIELD_NAME, map.get(FIELD_NAME));
				entry.set(FIELD_TYPE, map.get(FIELD_TYPE));
				entry.set(FIELD_DESC, map.get(FIELD_DESC));
			}
		}
	}

	/**
	 * Builds both combos from the flow's current variables and resources. A saved selection is
	 * kept only if its name still exists in the flow; otherwise the model value is set to null and
	 * the selection is cleared.
	 */
	private void loadVariables(Map<String, Object> params, DynamicObject flow) {
		// 发布变量, 消息发布主题
		Map<String, Object> meta = (Map<String, Object>) params.get(META_DATA);
		Map<String, Object> pub = (Map<String, Object>) params.get(PUB_TOPIC);

		String pubOldName = null;
		if (pub != null) {
			pubOldName = D.s(pub.get("var"));
		}
		String metaOldName = null;
		if (meta != null) {
			metaOldName = D.s(meta.get("var"));
		}
		Object existedMetaId = null;

		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

		List<ComboItem> varList = new ArrayList<ComboItem>(variables.size());
		for (DynamicObject var : variables) {
			if ("isc_metadata_schema".equals(D.s(var.get(VAR_CATEGORY)))) {
				String varName = addVarToList(varList, var);
				// The saved variable name, not an id, is kept, because combo values are variable
				// names.
				if (varName.equals(metaOldName)) {
					existedMetaId = metaOldName;
				}
			}
		}
		setComboItem(varList, existedMetaId, META_DATA);

		// 消息发布主题
		Object existedPubId = null;
		DynamicObjectCollection resource = flow.getDynamicObjectCollection("resources");
		List<ComboItem> resList = new ArrayList<ComboItem>(resource.size());
		for (DynamicObject res : resource) {
			if ("isc_mq_publisher".equals(D.s(res.get(RES_CATEGORY)))) {
				String resName = D.s(res.get(RES_ALIAS));
				if (resName.equals(pubOldName)) {
					existedPubId = pubOldName;
				}
				// The resource caption uses the Chinese name of the referenced publisher record,
				// combined with the alias by Util.getVarOrResName.
				String desc = res.getDynamicObject("res_ref").getLocaleString("name").getLocaleValue_zh_CN();
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(Util.getVarOrResName(desc, resName)));
				comboItem.setValue(resName);
				resList.add(comboItem);
			}
		}
		setComboItem(resList, existedPubId, PUB_TOPIC);
	}

	private void setComboItem(List<ComboItem> variableList, Object existedMetaId, String name) {
		// The model value is set before the items are replaced; a null value leaves the combo with
		// nothing selected.
		this.getModel().setValue(name, existedMetaId);
		ComboEdit metaComboEdit = this.getView().getControl(name);
		metaComboEdit.setComboItems(variableList);
	}

	/**
	 * Adds one combo item whose value is the variable name and whose caption comes from its
	 * description and name; the name is returned so the caller can match it against the saved
	 * selection.
	 */
	private String addVarToList(List<ComboItem> variableList, DynamicObject variable) {
		String varDesc = variable.getString(VAR_DESC);
		String varName = variable.getString(VAR_NAME);
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
		comboItem.setValue(varName);
		variableList.add(comboItem);
		return varName;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate source = (AbstractOperate) evt.getSource();
		String operateKey = source.getOperateKey();

		// 添加操作进行校验
		if ("add".equals(operateKey) || "delete".equals(operateKey) || "insert".equals(operateKey)) {// 添加，删除操作
			String metadataName = D.s(this.getModel().getValue(META_DATA));
			if (StringUtil.isEmpty(metadataName)) {
				this.getView().showTipNotification(getTips());
				evt.setCancel(true);
			}
		} else if (operateKey.equals("btnok")) {
			String metadataName = D.s(this.getModel().getValue(META_DATA));
			if (StringUtil.isEmpty(metadataName)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("发布变量不能为空", "MQPublisherEditorFormPlugin_1",
								"isc-iscb-platform-formplugin"));
				evt.setCancel(true);
				return;
			}

			String pubName = D.s(this.getModel().getValue(PUB_TOPIC));
			if (StringUtil.isEmpty(pubName)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("消息发布主题不能为空", "MQPublisherEditorFormPlugin_2",
								"isc-iscb-platform-formplugin"));
				evt.setCancel(true);
				return;

			}

			// validateStruct shows its own tip, so only the cancel is needed here.
			if (!validateStruct(pubName)) {
				evt.setCancel(true);
				return;
			}

			// 标题校验
			String value = D.s(this.getModel().getValue("title"));
			if (StringUtil.isEmpty(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("标题不能为空", "MQPublisherEditorFormPlugin_3",
						"isc-iscb-platform-formplugin"));
				evt.setCancel(true);
				return;
			}

			DynamicObjectCollection entry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(FIELDS_ENTRY);
			if (entry.isEmpty()) {

				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要发布的属性", "MQPublisherEditorFormPlugin_4",
								"isc-iscb-platform-formplugin"));
				evt.setCancel(true);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();

		boolean edit = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
		// Batch add resolves the variable to its schema id and opens the property tree on it; the
		// callback id "batch_add" routes the picked list to closedCallBack.
		if ("batch_add".equals(operateKey)) {
			String metaschema = D.s(this.getModel().getValue(META_DATA));
			if (metaschema == null) {
				this.getView().showTipNotification(getTips());
				return;
			}
			long metaId = D.l(getSelectedSchema(metaschema).get("id"));

			Map<String, Object> param = new HashMap<String, Object>(2);
			param.put("operation", "batch_add");
			param.put("id", metaId);
			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性",
					"MQPublisherEditorFormPlugin_5", "isc-iscb-platform-formplugin"), param, "batch_add");
		} else if (OP_AUTO_FILL.equals(operateKey)) {
			// Auto-fill only asks for confirmation here; the work happens in confirmCallBack under
			// the same callback id.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_AUTO_FILL, this);
			this.getView().showConfirm(ResManager.loadKDString("自动填充将覆盖已选择字段，确认继续？",
					"MQPublisherEditorFormPlugin_6", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,
					confirmCallBacks);

		} else if (operateKey.equals("btnok")) {
			// In read-only mode OK just closes without returning anything to the parent.
			if (!edit) {
				this.getView().close();
				return;
			}
			String pubName = D.s(this.getModel().getValue(PUB_TOPIC));
			String metadataName = D.s(this.getModel().getValue(META_DATA));
			DynamicObjectCollection entryentity_field = this.getModel().getEntryEntity(FIELDS_ENTRY);
			// The edited values go into the custom-param map obtained here, so the returned map
			// also carries the keys that were not edited, such as flow and editable.
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			// Both selections become id/name/var maps again, the shape that beforeBindData reads
			// when the editor is reopened.
			params.put(PUB_TOPIC, getSelectedRes(pubName, "isc_mq_publisher"));
			params.put(META_DATA, getSelectedSchema(metadataName));

			params.put(FIELDS_ENTRY, DynamicObjectUtil.objectCollection2List(entryentity_field));
			params.put("title", D.s(this.getModel().getValue("title")));
			params.put(BATCH_SIZE, this.getModel().getValue(BATCH_SIZE));

			this.getView().returnDataToParent(params);
			this.getView().close();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (VIEW_META.equals(key)) {
			if (editable) {
				String varName = D.s(this.getModel().getValue(META_DATA));
				if (ObjectUtils.isEmpty(varName)) {
					this.getView().showTipNotification(getTips());
					return;
				}
				FormOpener.showView(this, "isc_metadata_schema",
						getSelectedSchema(varName).get("id"));
			} else {
				Map<String, Object> meta = (Map<String, Object>) params.get(META_DATA);
				if (meta == null) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("发布变量为空",
									"MQPublisherEditorFormPlugin_7", "isc-iscb-platform-formplugin"));
					return;
				}
				FormOpener.showView(this, "isc_metadata_schema", meta.get("id"));
			}
		} else if (VIEW_TOPIC.equals(key)) {
			if (editable) {
				String varName = D.s(this.getModel().getValue(PUB_TOPIC));
				if (ObjectUtils.isEmpty(varName)) {
					this.getView().showTipNotification(getTips());
					return;
				}
				FormOpener.showView(this, "isc_mq_publisher",
						getSelectedRes(varName, "isc_mq_publisher").get("id"));
			} else {
				Map<String, Object> topic = (Map<String, Object>) params.get(PUB_TOPIC);
				if (topic == null) {
					this.getView().showTipNotification(ResManager.loadKDString("发布主题为空",
							"MQPublisherEditorFormPlugin_8", "isc-iscb-platform-formplugin"));
					return;
				}
				FormOpener.showView(this, "isc_mq_publisher", topic.get("id"));
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		// Any result other than No goes on; with the YesNo options used by auto-fill that is Yes,
		// so auto-fill is called with override set to true.
		if (result == MessageBoxResult.No) {
			return;
		}

		if (OP_AUTO_FILL.equals(evt.getCallBackId())) {
			String tarName = D.s(this.getModel().getValue(META_DATA));

			long metaId = D.l(getSelectedSchema(tarName).get("id"));
			// A zero id means the variable name did not resolve to a schema variable in the flow.
			if (metaId != 0L) {
				autoFillFields(metaId, result == MessageBoxResult.Yes ? true : false);
			} else {
				this.getView().showTipNotification(getTips());
			}
		}
	}

	/*
	 * 自动填充
	 */
	private void autoFillFields(long metaId, boolean isOverride) {
		// With override, the rows are cleared and every property is added; without override,
		// properties whose name is already a row are skipped. Properties of type ENTRIES are
		// always skipped. Example: properties a (STRING), b (ENTRIES) and c give the rows a and c.
		DynamicObjectCollection fieldEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(FIELDS_ENTRY);
		if (isOverride) {
			fieldEntries.clear();
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject item : properties) {
			if (!isOverride && fieldExistsInEntry(fieldEntries, item.getString("prop_name"))) {
				continue;
			}
			String data_type = item.getString("data_type");
			// ENTRIES 无法导入entryentity
			if ("ENTRIES".equals(data_type)) {
				continue;
			}
			DynamicObject entry = fieldEntries.addNew();
			entry.set(FIELD_NAME, item.getString("prop_name"));
			entry.set(FIELD_TYPE, data_type);
			entry.set(FIELD_DESC, item.getString("prop_label"));
		}
		// Rows were changed on the data entity directly, so the grid must be refreshed to show
		// them.
		this.getView().updateView(FIELDS_ENTRY);
	}

	/**
	 * Finds the schema-category variable whose name equals varName and returns its referenced
	 * schema's id, Chinese name and the variable name. If nothing matches, an empty immutable map
	 * is returned, so callers read a null id.
	 */
	private Map<String, Object> getSelectedSchema(String varName) {
		long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));

		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			if ("isc_metadata_schema".equals(D.s(var.get(VAR_CATEGORY)))
					&& varName.equals(var.getString(VAR_NAME))) {
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put("id", var.get("var_type.id"));
				map.put("name", var.get("var_type.name.zh_CN"));
				map.put("var", varName);
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Same lookup over the flow's resources, matched on category and alias, returning the
	 * referenced record's id, Chinese name and the alias.
	 */
	private Map<String, Object> getSelectedRes(String resName, String type) {
		long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));

		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
		for (DynamicObject var : variables) {
			if (var.get(RES_CATEGORY).equals(type) && resName.equals(D.s(var.get(RES_ALIAS)))) {
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put("id", var.get("res_ref.id"));
				map.put("name", var.get("res_ref.name.zh_CN"));
				map.put("var", resName);
				return map;
			}
		}
		return Collections.emptyMap();
	}

	@Override
	public void cellClick(CellClickEvent evt) {

	}

	/**
	 * Double-clicking a field-name cell opens the property tree for that one row; passing $row
	 * lets the tree hand the row index back, and the callback id "get_property" separates this
	 * from batch add.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		// 属性页面双击
		if (FIELD_NAME.equals(fieldKey)) {
			String tarName = D.s(this.getModel().getValue(META_DATA));
			long metaId = D.l(getSelectedSchema(tarName).get("id"));
			if (metaId == 0L) {
				this.getView().showTipNotification(getTips());
				return;
			}

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("id", metaId);
			param.put("$type", fieldKey);
			param.put("$row", evt.getRow());
			param.put("operation", "batch_add");

			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性",
					"MQPublisherEditorFormPlugin_5", "isc-iscb-platform-formplugin"), param, "get_property");

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String action = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Both tree callbacks share one path; setFieldEntries decides between replacing one row
		// and appending.
		if (("get_property".equals(action) || "batch_add".equals(action)) && returnData instanceof List) {
			List<Map<String, Object>> returnList = (List<Map<String, Object>>) returnData;
			DynamicObjectCollection fieldsEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(FIELDS_ENTRY);
			//  设置分录值
			if (setFieldEntries(returnList, fieldsEntry)) {
				return;
			}
			// Empty-named rows, such as a blank row the user added before picking, are removed
			// before the grid is refreshed.
			clearNoDataRow(fieldsEntry);
			this.getView().updateView(FIELDS_ENTRY);
		}
	}

	private boolean setFieldEntries(List<Map<String, Object>> returnList, DynamicObjectCollection fieldsEntry) {
		// A single returned item carrying $row replaces the fields of that row, unless its
		// full_number already names a row, in which case a tip is shown and true returned. Any
		// other list is appended, skipping names already present. Example: three picks, one
		// already listed, add two rows.
		if (returnList.size() == 1 && returnList.get(0).get("$row") != null) {
			Map<String, Object> map = returnList.get(0);
			int rowIndex = D.i(map.get("$row"));

			if (fieldExistsInEntry(fieldsEntry, map)) {

				this.getView().showTipNotification(ResManager.loadKDString("该字段在分录中已存在",
						"MQPublisherEditorFormPlugin_9", "isc-iscb-platform-formplugin"));
				return true;
			}

			// The row index comes back from the tree unchanged, so it must still be within the
			// current row count.
			DynamicObject row = fieldsEntry.get(rowIndex);
			addEntry(map, row);
		} else {
			for (Map<String, Object> returnData : returnList) {
				if (fieldExistsInEntry(fieldsEntry, returnData)) {
					continue;
				}
				DynamicObject row = fieldsEntry.addNew();
				addEntry(returnData, row);
			}
		}
		return false;
	}

	private void addEntry(Map<String, Object> returnData, DynamicObject row) {
		// The property's full_number, not its plain name, becomes the field name; "name" becomes
		// the description.
		row.set(FIELD_NAME, D.s(returnData.get("full_number")));
		row.set(FIELD_TYPE, D.s(returnData.get("data_type")));
		row.set(FIELD_DESC, D.s(returnData.get("name")));
	}

	/**
	 * 判断字段是否已存在于分录中
	 */
	private boolean fieldExistsInEntry(DynamicObjectCollection entries, String field) {
		// Used by auto-fill, which matches on schema property names.
		return entries.stream().anyMatch(item -> item.getString("field_name").equals(field));
	}

	private boolean fieldExistsInEntry(DynamicObjectCollection entries, Map<String, Object> item) {
		// Used for tree picks, which match on full_number.
		return entries.stream().anyMatch(x -> x.getString(FIELD_NAME).equals(item.get("full_number")));
	}

	private void clearNoDataRow(DynamicObjectCollection entity) {
		// Each deletion shifts later rows down, so the index steps back to check the row that
		// moved into the slot. Example: rows "", "", "x" delete index 0 twice and keep "x".
		for (int i = 0; i < entity.size(); i++) {
			if (StringUtil.isEmpty(((DynamicObject) entity.get(i)).getString(FIELD_NAME))) {
				this.getModel().deleteEntryRow(FIELDS_ENTRY, i);
				i--;
			}
		}
	}

	/**
	 * Shared tip for actions that need a publish variable chosen first.
	 */
	private static String getTips() {
		return ResManager.loadKDString("请先选择发布变量", "MQPublisherEditorFormPlugin_10",
				"isc-iscb-platform-formplugin");
	}
}
