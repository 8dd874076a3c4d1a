/*
 * Edits one notice-sending node in a form: its target system, notice method, recipients, message
 * title and message content. beforeBindData reads the values from the form's custom parameters
 * into the model. After a successful btnok, afterDoOperation puts them back into that parameter
 * map and returns the map to the parent. Recipient fields are filled by child forms (a user list,
 * a phone-number editor and a variable selector), and their results arrive in closedCallBack, told
 * apart by action id. The notice-method options depend on the target system, so they are rebuilt
 * before notice_method is loaded and again whenever the target system changes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 通知节点属性编辑器
 */
public class NoticeSenderNodeEditorFormPlugin extends AbstractFormPlugin implements Const {

	private static final String EDITABLE="editable";
	private static final String TARGET_SYSTEM="target_system";
	private static final String RECIPRENT="recipient";
	private static final String RECIPRENT_NOTERP = "recipient_noterp";
	private static final String RECIPRENTVAR_ERP = "recipientvar_erp";
	private static final String RECIPRENTVAR_NOTERP = "recipientvar_noterp";
	private static final String BOS_USER = "bos_user";
	private static final String RECIPRENT_SELECT = "recipient_select";
	/**
	 * Matches a run of digits that sits directly between parentheses, without the parentheses
	 * themselves; for "Li(101),Wang(205)" it finds "101" and then "205", which are the user ids
	 * inside the recipient text.
	 */
	private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");
	
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		addClickListeners(new String[] { "recipient", "recipient_noterp","recipientvar_erp","recipientvar_noterp", "btnok" });
	}

	@Override
	public void beforeBindData(EventObject event) {
		// 初始化目标系统
		int typeCount = MessageType.values().length;
		ComboEdit combo = getView().getControl(TARGET_SYSTEM);
		List<ComboItem> items = new ArrayList<ComboItem>(typeCount);
		// Adds one combo item per MessageType. The stored value is the first part of getName() and
		// the caption is the localized second part.
		for (MessageType messageType : MessageType.values()) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(messageType.getName().getB().loadKDString()));
			item.setValue(messageType.getName().getA());
			items.add(item);
		}
		combo.setComboItems(items);
		//加载数据
		Map<String, Object> params=getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		getModel().setValue(TARGET_SYSTEM,params.get(TARGET_SYSTEM));
		// The option list must exist before notice_method is set, so that the stored method
		// matches an option.
		setNoticeMethod((String)params.get(TARGET_SYSTEM));
		getModel().setValue("notice_method",params.get("notice_method"));
		getModel().setValue(RECIPRENT,params.get(RECIPRENT));
		getModel().setValue(RECIPRENT_NOTERP,params.get(RECIPRENT_NOTERP));
		getModel().setValue(RECIPRENTVAR_ERP, params.get(RECIPRENTVAR_ERP));
		getModel().setValue(RECIPRENTVAR_NOTERP, params.get(RECIPRENTVAR_NOTERP));
		getModel().setValue("msg_title",params.get("msg_title"));
		getModel().setValue("msg_content",params.get("msg_content"));

		// Only an explicit false makes the form read-only; a missing editable key leaves it
		// editable.
		if (params.get(EDITABLE)!=null && !(boolean)params.get(EDITABLE)) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String prop = args.getProperty().getName();
		if (TARGET_SYSTEM.equals(prop)) {
			// Only the option list is rebuilt here; the current notice_method value is left as it
			// is.
			setNoticeMethod((String)getModel().getValue(TARGET_SYSTEM));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		if (RECIPRENT.equals(key)) {//选择流程的接收人用户
			// Opens the bos_user list in multi-select mode and preselects the ids parsed from the
			// current recipient text, so earlier choices show as selected.
			ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 0);
			parameter.setCloseCallBack(new CloseCallBack(this, RECIPRENT_SELECT));
			
			String person = (String) getModel().getValue(RECIPRENT);
			// A null recipient is matched as an empty string, which gives no preselected rows.
			Matcher matcher = REGEX.matcher(person == null ? "" : person);
		    List<Object> pks = new ArrayList<Object>();
		    while (matcher.find()) {
		    	pks.add(matcher.group());
    		}
			parameter.setSelectedRows(pks.toArray());
			getView().showForm(parameter);
		} else if(RECIPRENT_NOTERP.equals(key)) {//编辑流程的接收人手机号码(不是Erp用户)
			
			String content = D.s(getModel().getValue(RECIPRENT_NOTERP));
			// Turns the stored "name(phone);" form into the editor's "name,phone;" form;
			// "Li(138);Wang(139);" becomes "Li,138;Wang,139;". The personphone_select callback
			// does the reverse.
			if(content != null && content.length() > 0) {
				content = content.replaceAll("\\(", ",");
				content = content.replaceAll("\\);", ";");
			}
			getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", true, ShowType.Modal, "value", content, new CloseCallBack(this, "personphone_select")));
		} else if(RECIPRENTVAR_ERP.equals(key)){
			// The field key goes to the selector and comes back in its result data, while the
			// action id tells the two variable callbacks apart.
			selectNoticeVar(key, "set_notice_var_erp");
		} else if(RECIPRENTVAR_NOTERP.equals(key)){
			selectNoticeVar(key, "set_notice_var_noterp");
		} 
	}
	
	/**
	 * Opens isc_sf_var_selector in multi-select mode for the flow id taken from the custom
	 * parameter "flow"; the second argument becomes the callback action id.
	 */
	private void selectNoticeVar(String key, String set_notice_var_noterp) {
		Map<String, Object> param = new HashMap<String, Object>();
		Map<String, Object> params=getView().getFormShowParameter().getCustomParams();
		long flowId=D.l(params.get("flow"));
		param.put("flow_id", flowId);
		param.put("key", key);
		param.put("multi", "1");
		FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "NoticeSenderNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), param, set_notice_var_noterp);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper=(AbstractOperate)args.getSource();
		String operateKey=oper.getOperateKey();
		// Cancels the save only when all four recipient sources are empty; any one filled is
		// enough.
		if ("btnok".equals(operateKey)) {
			// 消息接收人
			String recipient = D.s(getModel().getValue(RECIPRENT));
			String recipientNoErp = D.s(getModel().getValue(RECIPRENT_NOTERP));
			String recipientVarErp = D.s(getModel().getValue(RECIPRENTVAR_ERP));
			String recipientVarNoErp = D.s(getModel().getValue(RECIPRENTVAR_NOTERP));
			if (StringUtil.isEmpty(recipient) && StringUtil.isEmpty(recipientNoErp) && StringUtil.isEmpty(recipientVarErp) && StringUtil.isEmpty(recipientVarNoErp)) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("消息接收人不能为空。", "NoticeSenderNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Runs only for a successful btnok. The edited values are put into the custom-parameter
		// map, and that map is handed to the parent.
		if (evt.getOperationResult()!=null && evt.getOperationResult().isSuccess()
				&& evt.getOperateKey().equals("btnok")) {
			Map<String, Object> params=getView().getFormShowParameter().getCustomParams();
			IDataModel model = getModel();
			params.put("title", model.getValue("title"));
			params.put(TARGET_SYSTEM, model.getValue(TARGET_SYSTEM));
			params.put("notice_method", model.getValue("notice_method"));
			params.put(RECIPRENT, model.getValue(RECIPRENT));
			params.put(RECIPRENT_NOTERP, model.getValue(RECIPRENT_NOTERP));
			params.put(RECIPRENTVAR_ERP,model.getValue(RECIPRENTVAR_ERP));
			params.put(RECIPRENTVAR_NOTERP,model.getValue(RECIPRENTVAR_NOTERP));
			params.put("msg_title", model.getValue("msg_title"));
			params.put("msg_content", model.getValue("msg_content"));
			getView().returnDataToParent(params);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (RECIPRENT_SELECT.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
			// A null or empty selection leaves the recipient unchanged.
			if (lsrc == null || lsrc.isEmpty()) {
				return;
			}
			DynamicObject[] dos = null;
			List<Long> selectedIds = new ArrayList<Long>();
			for (ListSelectedRow row : lsrc) {
				selectedIds.add((Long)row.getPrimaryKeyValue());
			}
			dos = BusinessDataServiceHelper.load(selectedIds.toArray(), EntityMetadataCache.getDataEntityType(BOS_USER));
			if (dos == null || dos.length == 0) {
				return;
			}
			// Builds comma-joined "name(id)" entries, such as "Li(101),Wang(205)", which is the
			// format REGEX reads back in click.
			StringBuilder userName = new StringBuilder();
			for (int i = 0; i < dos.length; i++) {
				if (i > 0){
					userName.append(',');
				}
				userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append(')');
			}
			if (userName.length() > 0) {
				this.getModel().setValue(RECIPRENT, userName);
			}
		} else if("personphone_select".equalsIgnoreCase(actionId)){
			if(returnData instanceof Map) {
				Map<String, String> map = (Map<String, String>)returnData;
				if(!map.isEmpty()) {
					// Restores the stored form: "Li,138;" becomes "Li(138);".
					String content = map.get("person_phone");
					content = content.replaceAll(",", "(");
					content = content.replaceAll(";", ");");
					this.getModel().setValue(RECIPRENT_NOTERP, content);
				}
			}
		} else if("set_notice_var_erp".equals(actionId)) {
			// Both variable callbacks share one handler, because the target field key is carried
			// in the returned data.
			setNoticeVar(returnData);
		} else if("set_notice_var_noterp".equals(actionId)) {
			setNoticeVar(returnData);
		}
	}

	
	/**
	 * A single Map result sets the field named by its "key" to its full_number. For a List of
	 * maps, every full_number is joined with a trailing ';' (for example "a.b;c.d;") and written
	 * to the key of the last entry. An empty list leaves the key null, so nothing is written.
	 */
	private void setNoticeVar(Object returnData) {
		if(returnData instanceof Map) {
			Map<String,Object> data = (Map<String,Object>)returnData;
			String key = D.s(data.get("key"));
			String value = D.s(data.get("full_number"));
			getModel().setValue(key, value);
		} else if(returnData instanceof List) {
			List<Object> list = (List<Object>)returnData;
			StringBuilder sb = new StringBuilder(list.size());
			String key = null;
			for(Object obj : list) {
				Map<String,Object> data = (Map<String,Object>)obj;
				key = D.s(data.get("key"));
				String value = D.s(data.get("full_number"));
				sb.append(value).append(';');
			}
			if (!StringUtil.isEmpty(key)) {
				getModel().setValue(key, sb.toString());
			}
		}
	}
	
	/**
	 * 根据目标系统初始化通知方式。
	 * @param targetSystem 目标系统。
	 */
	private void setNoticeMethod(String targetSystem) {
		ComboEdit combo = this.getView().getControl("notice_method");
		try {
			// The upper-cased target system names the MessageType constant. A null or unknown name
			// throws, and the catch below leaves the combo with no options.
			MessageType messageType = MessageType.valueOf(targetSystem.toUpperCase());
			List<ComboItem> items = new ArrayList<ComboItem>(messageType.getTypes().size());
			for (Map.Entry<String, MultiLangEnumBridge> entry : messageType.getTypes().entrySet()) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(entry.getValue().loadKDString()));
				item.setValue(entry.getKey());
				items.add(item);
			}
			combo.setComboItems(items);
		} catch (Exception e) {
			combo.setComboItems(Collections.<ComboItem>emptyList());
		}
	}
}
