/*
 * Edits an isc_dc_bill_notify notice: its recipients, title and content. A new record gets a
 * generated number and a name ending in the current time. Recipient fields are filled through
 * pickers: a bos_user list whose result is stored as "name(id)" pairs, a phone-number form, and a
 * variable selector tied to the chosen trigger. Variables picked for title or content are appended
 * as #{...} placeholders. Save requires at least one recipient field. Modify on a record whose
 * state is "1" first offers to run disable. The baritemap1 item is hidden while editing or before
 * the first save, and shown again after a successful save.
 */
package kd.isc.iscb.formplugin.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyMsgSendFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The prefix is handed to MsgUtil.getMsgNumber, which produces the number.
		getModel().setValue("number", MsgUtil.getMsgNumber("isc_dc_bill_notify_"));

		// 名称默认值为“单据通知”+当前时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		getModel().setValue("name", String.format(
				ResManager.loadKDString("单据通知%s", "DataCopyMsgSendFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]),
				format.format(new Date())));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these four controls get click handling; click dispatches on the control key.
		addClickListeners(new String[] { "person", "person_var", "outsideperson", "outsideperson_var" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The callback id equals the operation key, and closedCallBack maps var_for_title to
		// msg_title and var_for_content to msg_content.
		if ("var_for_title".equals(e.getOperateKey())) {
			selectNoticeVar("var_for_title", "var_for_title");
		} else if ("var_for_content".equals(e.getOperateKey())) {
			selectNoticeVar("var_for_content", "var_for_content");
		} else if ("modify".equals(e.getOperateKey())) {
			// baritemap1 is hidden on entering edit and shown again only after a save that
			// succeeds.
			getView().setStatus(OperationStatus.EDIT);
			getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
		} else if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.TRUE, new String[] { "baritemap1" });
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("person".equals(key)) {// 站内信-名称
			ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0);
			parameter.setCloseCallBack(new CloseCallBack(this, "person_select"));
			// 获取已选用户的Id
			String person = (String) getModel().getValue("person");
			// REGEX captures only the digits inside each pair of parentheses. For example
			// "a(101),b(102)" gives pks ["101","102"], which are preselected in the user list.
			Matcher matcher = REGEX.matcher(person);
			List<Object> pks = new ArrayList<Object>();
			while (matcher.find()) {
				pks.add(matcher.group());
			}
			parameter.setSelectedRows(pks.toArray());
			getView().showForm(parameter);
		} else if ("outsideperson".equals(key)) {// 站外信-名称（选人组件：手机号码）
			// 通过DynamicForm控件获取用户选择的手机号码
			String content = D.s(getModel().getValue("outsideperson"));
			// Converts the stored form into the picker's format. For example "a(138);b(139);"
			// first becomes "a,138);b,139);" and then "a,138;b,139;". The outsideperson_select
			// callback reverses this.
			if (content != null && content.length() > 0) {
				content = content.replaceAll("\\(", ",");
				content = content.replaceAll("\\);", ";");
			}
			getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", false, ShowType.Modal, "value", content,
					new CloseCallBack(this, "outsideperson_select")));
		} else if ("person_var".equals(key)) {// 站内信-变量（变量组件：人员和手机号码）
			selectNoticeVar(key, "person_var_select");
		} else if ("outsideperson_var".equals(key)) {
			selectNoticeVar(key, "outsideperson_var_select");
		}
	}

	/**
	 * Opens the variable selector only when a trigger with a non-zero id is set, passing that id
	 * and the key. The callback id decides which field receives the result.
	 */
	private void selectNoticeVar(final String key, final String callback) {
		Map<String, Object> param = new HashMap<String, Object>();
		DynamicObject object = (DynamicObject) getModel().getValue("trigger");
		if (object != null && D.l(object.getPkValue()) != 0) {
			param.put("trigger", D.l(object.getPkValue()));
			param.put("key", key);
			FormOpener.showForm(this, "isc_datacopy_var_selector", ResManager.loadKDString("选择变量", "DataCopyMsgSendFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), param, callback);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择启动方案再选择变量值。", "DataCopyMsgSendFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 保存前校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			String operateKey = oper.getOperateKey();
			// Saving is cancelled only when all four recipient fields are empty. Any single one,
			// even a variable, is enough.
			if ("save".equals(operateKey)) {
				// 校验消息接收人不能为空
				if (StringUtil.isEmpty((String) getModel().getValue("person"))
						&& StringUtil.isEmpty((String) getModel().getValue("outsideperson"))
						&& StringUtil.isEmpty((String) getModel().getValue("person_var"))
						&& StringUtil.isEmpty((String) getModel().getValue("outsideperson_var"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("消息接收人不能为空。", "DataCopyMsgSendFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
							3000);
					args.setCancel(true);
				}
			} else if ("modify".equals(operateKey)) {
				Object id = getModel().getValue("id");
				DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_dc_bill_notify");
				// State "1" cancels the modify and asks whether to disable. A Yes reply comes back
				// through confirmCallBack with the id disable_notice.
				if ("1".equals(object.get("state"))) {
					args.setCancel(true); // 取消原有的编辑操作
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_notice", this);
					String tips = ResManager.loadKDString("禁用后才能修改，是否禁用？", "DataCopyMsgSendFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
					this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any answer other than Yes leaves the form as it is.
		if (evt.getResult() != MessageBoxResult.Yes)
			return;
		String callback = evt.getCallBackId();
		if ("disable_notice".equalsIgnoreCase(callback)) {// 禁用接口
			// Because the original modify was cancelled, a successful disable switches the view to
			// edit here.
			OperationResult result = getView().invokeOperation("disable");
			if (result.isSuccess()) {
				getView().setStatus(OperationStatus.EDIT);
				getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data means the picker closed without a choice, so nothing changes.
		if (returnData == null) {
			return;
		}
		// Compared ignoring case, so it matches the "person_select" callback id set in click.
		if ("PERSON_SELECT".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
			setPersonClosedCallBack(collection, "bos_user", "person");
		} else if ("outsideperson_select".equalsIgnoreCase(actionId)) {
			if (returnData instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) returnData;
				if (!map.isEmpty()) {
					String content = map.get("person_phone");
					// Restores the stored format. For example "a,138;b,139;" becomes
					// "a(138;b(139;" and then "a(138);b(139);".
					content = content.replaceAll(",", "(");
					content = content.replaceAll(";", ");");
					getModel().setValue("outsideperson", content);
				}
			}
		} else if ("person_var_select".equalsIgnoreCase(actionId)) {// 选择用户变量
			// Both variable callbacks share setNoticeVar because the selector returns the target
			// field key inside its data.
			setNoticeVar(returnData);
		}

		else if ("outsideperson_var_select".equalsIgnoreCase(actionId)) {// 选择手机号码变量
			setNoticeVar(returnData);
		}

		else if ("var_for_content".equalsIgnoreCase(actionId)) {// 内容变量选择
			concatVar(returnData, "msg_content");
		} else if ("var_for_title".equalsIgnoreCase(actionId)) {// 标题变量选择
			concatVar(returnData, "msg_title");
		}
	}

	/**
	 * Appends one #{full_number} per selected entry to the field's current text. It accepts a list
	 * or a single map; any other type appends nothing. For example a title "Order " plus "bill.no"
	 * gives "Order #{bill.no}". If the length check fails, the field keeps its old value.
	 */
	private void concatVar(Object returnData, String key) {
		StringBuilder content = new StringBuilder((String) getModel().getValue(key));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (returnData instanceof List) {
			list = (List<Map<String, Object>>) returnData;
		} else if (returnData instanceof Map) {
			list.add((Map<String, Object>) returnData);
		}
		for (Map<String, Object> data : list) {
			String fieldValue = "#{" + data.get("full_number") + "}";
			content.append(fieldValue);
		}
		String s = content.toString();
		if (checkLength(s, key)) {
			getModel().setValue(key, content.toString());
		}
	}

	/**
	 * true通过，false不通过
	 * 
	 * @param s
	 * @param key
	 * @return
	 */
	private boolean checkLength(String s, String key) {
		// The checks use >=, so a title is rejected at 100 characters (99 is the most accepted)
		// and content at 1000 (999 accepted).
		if ("msg_title".equals(key) && s.length() >= 100) {
			this.getView().showTipNotification(
					ResManager.loadKDString("标题已超出最大长度100。", "DataCopyMsgSendFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		} else if ("msg_content".equals(key) && s.length() >= 1000) {
			this.getView().showTipNotification(
					ResManager.loadKDString("内容已超出最大长度1000。", "DataCopyMsgSendFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * A single map writes its full_number into the field named by its key. A list joins the
	 * values, each followed by ';', so ["a","b"] gives "a;b;", written to the key of the last
	 * entry. An empty list leaves key null and writes nothing.
	 */
	private void setNoticeVar(Object returnData) {
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			String key = D.s(data.get("key"));
			String value = D.s(data.get("full_number"));
			getModel().setValue(key, value);
		} else if (returnData instanceof List) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
			StringBuilder sb = new StringBuilder(list.size());
			String key = null;
			for (Map<String, Object> data : list) {
				key = D.s(data.get("key"));
				String value = D.s(data.get("full_number"));
				sb.append(value).append(';');
			}
			if (!StringUtil.isEmpty(key)) {
				getModel().setValue(key, sb.toString());
			}
		}
	}

	// 选择人员返回的数据，回写到多行文本控件上
	private void setPersonClosedCallBack(ListSelectedRowCollection collection, String formId, String colId) {
		if (collection == null || collection.isEmpty()) {
			return;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
		DynamicObject[] dos = null;
		List<Long> selectedIds = new ArrayList<Long>();
		for (ListSelectedRow row : collection) {
			// The cast assumes bos_user primary keys arrive as Long values.
			selectedIds.add((Long) row.getPrimaryKeyValue());
		}
		dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
		if (dos == null || dos.length == 0) {
			return;
		}
		StringBuilder userName = new StringBuilder();
		// Builds comma-separated "name(id)" pairs with no trailing comma, such as "x(5),y(7)".
		// That is the format REGEX reads back in click.
		for (int i = 0; i < dos.length; i++) {
			if (i == dos.length - 1) {
				userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append(')');
			} else {
				userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append("),");
			}
		}
		if (StringUtils.isNotEmpty(userName.toString())) {
			getModel().setValue(colId, userName.toString());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 新建未保存时隐藏编辑
		if (D.l(getModel().getValue("id")) == 0) {
			getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
		}
		// Each outside-recipient control is visible only when its field already holds a value, so
		// on a new record both are hidden.
		boolean outsideperson = StringUtil.isEmpty(D.s(getModel().getValue("outsideperson")));
		boolean outsideperson_var = StringUtil.isEmpty(D.s(getModel().getValue("outsideperson_var")));
		// 站外信接收人无数据时隐藏
		getView().setVisible(!outsideperson, new String[] { "outsideperson" });
		getView().setVisible(!outsideperson_var, new String[] { "outsideperson_var" });
	}

	/**
	 * The lookbehind and lookahead keep the parentheses out of the match, so group() returns only
	 * the digits.
	 */
	private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");
}
