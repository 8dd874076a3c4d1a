/*
 * Base for data-file scheme forms. The select_fields button opens the isc_meta_properties picker
 * for the chosen integration object. The picker's return, either a list or a single map, is passed
 * to the subclass through setReturnListValues. Subclasses call doWhileObjChanged after the object
 * changes, which clears the fields entry and lets controlPaneVisible adapt the view. Subclasses
 * also pair openScriptEditor with setScript, calling setScript from their own get_script callback.
 */
package kd.isc.iscb.formplugin.dc.file;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据文件方案的表单插件基类：方案的集成对象（obj）决定文件字段（fields），字段从集成对象的属性中选择，脚本在脚本编辑器中编辑
 */
public abstract class AbstractDataFileSchemaPlugin extends AbstractFormPlugin {
	private static final String OBJ = "obj";
	private static final String FIELDS = "fields";
	/**
	 * 选择字段按钮，也是属性选择界面的回调
	 */
	private static final String SELECT_FIELDS = "select_fields";
	private static final String META_PROPERTIES = "isc_meta_properties";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(SELECT_FIELDS);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button && SELECT_FIELDS.equals(((Button) src).getKey())) {
			DynamicObject meta = this.getCurrentMeta();
			// With no selected object there is no id to give the picker, so only a tip is shown.
			if (meta == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象。", "AbstractDataFileSchemaPlugin_0",
						"isc-iscb-platform-formplugin"));
				return;
			}
			// The picker receives the object's primary key under id. SELECT_FIELDS as the action
			// id routes the picker's return back to closedCallBack.
			Map<String, Object> params = new HashMap<>(1);
			params.put("id", meta.getPkValue());
			FormOpener.showForm(this, META_PROPERTIES, ResManager.loadKDString("选择元数据属性", "AbstractDataFileSchemaPlugin_1",
					"isc-iscb-platform-formplugin"), params, SELECT_FIELDS);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (SELECT_FIELDS.equals(evt.getActionId())) {
			Object data = evt.getReturnData();
			// A null return, or any other type, matches neither branch and changes nothing.
			if (data instanceof List) {
				this.setReturnListValues((List<Map<String, Object>>) data);
			} else if (data instanceof Map) {
				this.setReturnListValues(Collections.singletonList((Map<String, Object>) data));
			}
		}
	}

	/**
	 * 方案的集成对象，未选择时为null
	 */
	protected DynamicObject getCurrentMeta() {
		// The reference id is read from obj_id on the data entity, and 0 means no object, which
		// skips the load.
		long id = D.l(this.getModel().getDataEntity().get("obj_id"));
		return id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
	}

	/**
	 * 按集成对象显示或隐藏界面内容
	 */
	protected abstract void controlPaneVisible(DynamicObject meta);

	/**
	 * 属性选择界面返回的属性写入文件字段
	 */
	protected abstract void setReturnListValues(List<Map<String, Object>> returnData);

	/**
	 * 集成对象变化后：原对象的文件字段清空，界面按新对象显示
	 */
	protected void doWhileObjChanged() {
		// The fields belonged to the old object, so they are cleared before the view is adapted.
		// With no new object the entry stays empty and only the view refreshes.
		this.getModel().deleteEntryData(FIELDS);
		DynamicObject meta = this.getCurrentMeta();
		if (meta != null) {
			this.controlPaneVisible(meta);
		}
		this.getView().updateView(FIELDS);
	}

	/**
	 * 打开脚本编辑器编辑字段field（说明）及field_tag（脚本），关闭后在回调get_script中由setScript写回
	 */
	protected void openScriptEditor(String field, String title) {
		Map<String, Object> params = new HashMap<>(8);
		params.put("field", field);
		params.put("remark", this.getModel().getValue(field));
		params.put("script", this.getModel().getValue(field + "_tag"));
		// The cast succeeds only when the form's show parameter is a BillShowParameter; otherwise
		// it throws ClassCastException.
		params.put("billStatus", ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus());
		params.put("env", "data_file_script");
		// The editor's return comes back under action id get_script, which this class does not
		// handle itself; subclasses pass it to setScript.
		FormOpener.showForm(this, ScriptCommonUtil.getEditor(), title, params, "get_script");
	}

	/**
	 * 脚本编辑器返回的说明和脚本写回字段field及field_tag
	 */
	@SuppressWarnings("unchecked")
	protected void setScript(String field, ClosedCallBackEvent evt) {
		Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
		// Checking the field name keeps a return meant for one field from overwriting a different
		// field.
		if (data != null && field.equals(data.get("field"))) {
			this.getModel().setValue(field, data.get("remark"));
			this.getModel().setValue(field + "_tag", data.get("script"));
			this.getView().updateView();
		}
	}
}
