/*
 * Form plugin behind an import file schema. When an integration object is chosen, it rejects VIEW,
 * QUERY and ELEMENT types, shows the script panel only for STRUCT, fills the group, and reloads
 * the action combo from the stored isc_metadata_schema record. Picking an action label splits its
 * "number/type" value into two fields. A save is cancelled if no import field is a judge key or if
 * an xlsx schema lists a REF field together with its own sub-fields. The script button opens an
 * editor, and its "get_script" callback stores the result under tar_script.
 */
package kd.isc.iscb.formplugin.dc.file.i;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.DataCopyFormPlugin;
import kd.isc.iscb.formplugin.dc.file.AbstractDataFileSchemaPlugin;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.util.dt.D;

public class ImportFileSchemaPlugin extends AbstractDataFileSchemaPlugin {

	private static final String TARGET_SCRIPT = "tar_script";

	/**
	 * Maps type codes to localized display names. Any object whose type is a key here is refused
	 * in controlPaneVisible.
	 */
	private static final Map<String, String> UN_SUPPORTED_MAP;
	static {
		UN_SUPPORTED_MAP = new HashMap<>();
		UN_SUPPORTED_MAP.put("VIEW",ResManager.loadKDString("视图", "ImportFileSchemaPlugin_0","isc-iscb-platform-formplugin"));
        UN_SUPPORTED_MAP.put("QUERY",ResManager.loadKDString("查询服务", "ImportFileSchemaPlugin_1","isc-iscb-platform-formplugin"));
        UN_SUPPORTED_MAP.put( "ELEMENT", ResManager.loadKDString("元素", "ImportFileSchemaPlugin_2","isc-iscb-platform-formplugin"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners( new String[]{"edit_tar_script"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DynamicObject meta = this.getCurrentMeta();
		if (meta != null) {
			this.controlPaneVisible(meta);
		}

		this.initActionCombo();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		boolean affected = false;
		// An empty change set is ignored. The combo is rebuilt after doWhileObjChanged so its
		// items follow the newly selected object.
		if ("obj".equals(propertyName) && e .getChangeSet().length > 0) {
			this.doWhileObjChanged();
			this.initActionCombo();
		} else if ("tar_action_label".equals(propertyName)) {
			affected = this.setTargetActionInfo(e);
		}

		if (affected) {
			this.getView().updateView();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			// The checks short-circuit, so checkF7Filed runs only when a judge key exists, and at
			// most one tip appears per save.
			if (this.checkJudgeFields() || checkF7Filed() ) {
				e.setCancel(true);
			}
		} else if (e.getSource() instanceof AbstractOperate) {
			String key = ((AbstractOperate) e.getSource()).getOperateKey();
			if ("add_target_action".equals(key)) {
				int count = this.getModel().getEntryRowCount("target_actions");
				// Once one row exists, adding is cancelled, so this operation keeps target_actions
				// at no more than one row.
				if (count >= 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("操作列表至多只能添加一条。", "ImportFileSchemaPlugin_3","isc-iscb-platform-formplugin"));
					e.setCancel(true);
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button && "edit_tar_script".equals(((Button) src).getKey())) {
			this.openScriptEditor(TARGET_SCRIPT, ResManager.loadKDString("导入数据处理脚本", "ImportFileSchemaPlugin_4","isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("get_script".equals(action)) {
			this.setScript(TARGET_SCRIPT, evt);
		}
	}




	/**
	 * Returns true, meaning the save must stop, when no row has is_judge_key. An empty fields
	 * entry also fails.
	 */
	private boolean checkJudgeFields() {
		DynamicObjectCollection fields = this.getModel().getEntryEntity("fields");
		for (DynamicObject field : fields) {
			if (field.getBoolean("is_judge_key")) {
				return false;
			}
		}
		this.getView().showTipNotification(ResManager.loadKDString(
				"导入字段缺少候选键！若导入字段有分录字段，分录也必须设置候选键。", "ImportFileSchemaPlugin_5","isc-iscb-platform-formplugin"));
		return true;
	}
	/**
	 * Only xlsx schemas are checked. For each REF row, every row is scanned for a field path that
	 * starts with that field plus a dot. For example, REF "customer" alongside "customer.name"
	 * shows a tip suggesting "customer.id" and returns true at the first such match.
	 */
	private boolean checkF7Filed() {
		if (!"xlsx".equals(this.getModel().getValue("filetype"))){
			return  false;
		}
		DynamicObjectCollection field_entry = this.getModel().getEntryEntity("fields");
		for (int i = 0; i < field_entry.size(); i++) {
			if("REF".equals(field_entry.get(i).get("data_type"))   ) {
				String fieldTmp =D.s(field_entry.get(i).get("field"));
				for(DynamicObject dynamicObject:field_entry){
					String field =D.s(dynamicObject.get("field"));
					if(field.startsWith(fieldTmp+".")){
						this.getView().showTipNotification(String.format(ResManager.loadKDString("请调整基础资料字段【%1$s】,选择下级字段【%2$s.id】", "ImportFileSchemaPlugin_10","isc-iscb-platform-formplugin"),fieldTmp,fieldTmp));
						return  true;
					}
				}
			}
		}
		return  false;
	}

	@Override
	protected void controlPaneVisible(DynamicObject meta) {
		// Types other than VIEW, QUERY and ELEMENT take the else branch. A rejected object clears
		// both obj and group.
		String typeName = UN_SUPPORTED_MAP.get(D.s(meta.get("type")));
		if (typeName != null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("暂不支持%s类型的集成对象导出。", "ImportFileSchemaPlugin_11","isc-iscb-platform-formplugin"), typeName));
			this.getModel().setValue("obj", null);
			this.getModel().setValue("group", null);
		} else {
			this.getView().setVisible("STRUCT".equals(meta.getString("type")), "script_panel");
			this.getModel().setValue("group", meta.get("group_id"));
		}
	}

	@Override
	protected void setReturnListValues(List<Map<String, Object>> returnData) {
		// Pairs is_pk with is_primary_key and is_required with required. These pairs are handed to
		// CommonPluginUtil together with the model and view to apply the returned rows.
		Map<String, String> properties = new HashMap<>();
		properties.put("is_pk", "is_primary_key");
		properties.put("is_required", "required");
		CommonPluginUtil.setReturnListValuesToFields(returnData, this.getModel(), this.getView(), properties);
	}



	/**
	 * 初始化要同步的操作
	 */
	private void initActionCombo() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long target_schema_id = dataEntity.getLong("obj_id");
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
		// An obj_id of zero or less means no object is selected, so the combo keeps its current
		// items.
		if (target_schema_id > 0) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(target_schema_id, entityType);
			ComboEdit tar_action_label = (ComboEdit) this.getView().getControl("tar_action_label");
			// Guards against a view that lacks the tar_action_label control.
			if (tar_action_label != null) {
				tar_action_label.setComboItems(DataCopyFormPlugin.getActionComboItems(schema));
			}
		}
	}

	private boolean setTargetActionInfo(PropertyChangedArgs e) {
		ChangeData[] cs = e.getChangeSet();
		if (cs.length > 0) {
			String value = (String) cs[0].getNewValue();
			// The first slash splits the value. "save/op" gives i=4, number "save" and type "op";
			// "a/b/c" gives "a" and "b/c". A null value or one without a slash returns false and
			// leaves both fields untouched.
			int i = value == null ? -1 : value.indexOf('/');
			if (i < 0) {
				return false;
			}
			// Writes to the data entity of the changed row, and the true result makes
			// propertyChanged refresh the view.
			cs[0].getDataEntity().set("tar_action_number", value.substring(0, i));
			cs[0].getDataEntity().set("tar_action_type", value.substring(i + 1));
			return true;
		}
		return false;
	}
}
