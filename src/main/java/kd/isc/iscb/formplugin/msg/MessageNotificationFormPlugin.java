/*
 * Drives the edit form for a message notification. The form holds a msg_object entry of trigger
 * rows with execution states, internal recipients in person, external phone numbers in
 * outsideperson, and the message text in msg_content. On open it may seed entry rows from caller
 * parameters, and a new record gets a generated number and a timestamped name. Clicks on the three
 * text fields open pickers or dialogs whose results come back through closedCallBack, matched by
 * the action ids set on each callback. Before save it rejects the record unless the entry, each
 * row's trigger and state, and at least one recipient field are filled.
 */
package kd.isc.iscb.formplugin.msg;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageNotificationFormPlugin extends AbstractFormPlugin {
	private static final String NUMBER_CODE = "number";
	private static final String NAME_CODE = "name";
	private static final String TRIGGER = "trigger";
	private static final String PERSON = "person";
	private static final String MSGCONTENT = "msg_content";
	private static final String OUTSIDEPERSON = "outsideperson";
	private static final String ISC_TRIGGER = "isc_data_copy_trigger";
	private static final String ISC_MSG_NOTIFICATION = "isc_message_notification";
	private static final String ISC_MSG_CONTEXT = "isc_msg_content";
	private static final String ISC_MSG_PERSONPHONE = "isc_msg_phonenumber";
	private static final String BOS_USER = "bos_user";
	private static final String TRIGGER_SELECT = "trigger_select";
	private static final String MSGCONTENT_SELECT = "msgcontent_select";
	private static final String PERSONPHONE_SELECT = "personphone_select";
	private static final String PERSON_SELECT = "person_select";
	private static final String MSGOBJECT_ENTRY = "msg_object";
	/**
	 * Captures the digits enclosed in parentheses without the parentheses, so "A(101),B(202)"
	 * yields 101 and 202. This reads back the ids that setEntryFromClosedCallBack writes into the
	 * person field.
	 */
	private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "person", "msg_content", "outsideperson" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		// 集成作业通知实体智能引导传参
		JSONArray triggerIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("triggers");
		// Runs only when the caller passes trigger ids; each loaded trigger becomes one new entry
		// row.
		if (triggerIds != null) {
			DynamicObject[] triggers = BusinessDataServiceHelper.load(triggerIds.toArray(),
					EntityMetadataCache.getDataEntityType(ISC_TRIGGER));
			setDefaultValue(triggers);
		}
	}

	private void setDefaultValue(DynamicObject[] triggers) {
		DynamicObjectCollection msgObjectCollection = this.getModel().getEntryEntity(MSGOBJECT_ENTRY);
		for (DynamicObject trigger : triggers) {
			DynamicObject obj = msgObjectCollection.addNew();
			obj.set(TRIGGER, trigger);
			// New rows get the execution state "F,P", which also satisfies the non-empty execute
			// check on save.
			obj.set("execute", "F,P");
		}
		// Refreshes the entry so the grid shows the rows just added to the model.
		this.getView().updateView(MSGOBJECT_ENTRY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The default name is the localized prefix from getTipsCode followed by the current time
		// in yyyy-MM-dd HH:mm:ss form.
		this.getModel().setValue(NUMBER_CODE, MsgUtil.getMsgNumber());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.getModel().setValue(NAME_CODE, getTipsCode() + format.format(new Date()));
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (PERSON.equals(key)) {
			// Opens a multi-select user list with the existing recipients pre-selected; their ids
			// are pulled out of the current person text with REGEX.
			ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 0);
			parameter.setCloseCallBack(new CloseCallBack(this, PERSON_SELECT));
			String person = (String) this.getModel().getValue(PERSON);
			Matcher matcher = REGEX.matcher(person);
			List<Object> pks = new ArrayList<Object>();
			while (matcher.find()) {
				pks.add(matcher.group());
			}
			parameter.setSelectedRows(pks.toArray());
			this.getView().showForm(parameter);
		} else if (MSGCONTENT.equals(key)) {
			// Passes the current text as the "value" parameter; the dialog's answer is read in
			// closedCallBack from its customSubject entry.
			this.getView().showForm(
					MsgUtil.getFormParam(ISC_MSG_CONTEXT, false, ShowType.Modal, "value",
							this.getModel().getValue(MSGCONTENT), new CloseCallBack(this, MSGCONTENT_SELECT)));
		} else if (OUTSIDEPERSON.equals(key)) {
			this.getView().showForm(
					MsgUtil.getFormParam(ISC_MSG_PERSONPHONE, false, ShowType.Modal, "value",
							this.getModel().getValue(OUTSIDEPERSON), new CloseCallBack(this, PERSONPHONE_SELECT)));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// Action ids are compared ignoring case. In the two dialog branches, a null or empty
		// returned map leaves the target field unchanged.
		if (PERSON_SELECT.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			setEntryFromClosedCallBack(lsrc, BOS_USER, null, PERSON);
		} else if (MSGCONTENT_SELECT.equalsIgnoreCase(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
			if (map != null && !map.isEmpty()) {
				String content = map.get("customSubject");
				this.getModel().setValue(MSGCONTENT, content);
			}
		} else if (PERSONPHONE_SELECT.equalsIgnoreCase(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
			if (map != null && !map.isEmpty()) {
				String content = map.get("person_phone");
				this.getModel().setValue(OUTSIDEPERSON, MsgUtil.replaceSymbol(content));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			String operateKey = oper.getOperateKey();
			// The checks run in order and stop at the first failure, which shows a 3-second tip
			// and cancels the save.
			if ("save".equals(operateKey)) {
				DynamicObjectCollection msgObjectCollection = this.getModel().getEntryEntity(MSGOBJECT_ENTRY);
				if (msgObjectCollection.isEmpty()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("消息对象不能为空。", "MessageNotificationFormPlugin_0",
									"isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(3000));
					args.setCancel(true);
					return;
				}
				for (DynamicObject object : msgObjectCollection) {
					DynamicObject trigger = object.getDynamicObject(TRIGGER);
					if (trigger == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("消息对象中的启动方案不能为空。", "MessageNotificationFormPlugin_1",
										"isc-iscb-platform-formplugin", new Object[0]),
								Integer.valueOf(3000));
						args.setCancel(true);
						return;
					}
					if (StringUtils.isEmpty(object.getString("execute"))) {
						this.getView().showTipNotification(
								ResManager.loadKDString("消息对象中的执行状态不能为空。", "MessageNotificationFormPlugin_2",
										"isc-iscb-platform-formplugin", new Object[0]),
								Integer.valueOf(3000));
						args.setCancel(true);
						return;
					}
				}
				// Either recipient field is enough, so the save is cancelled only when both are
				// empty.
				if (!StringUtil.isEmpty((String) this.getModel().getValue(PERSON))
						|| !StringUtil.isEmpty((String) this.getModel().getValue(OUTSIDEPERSON))) {
					return;
				}
				this.getView().showTipNotification(ResManager.loadKDString("消息接收人不能为空。", "MessageNotificationFormPlugin_3",
						"isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(3000));
				args.setCancel(true);
			}
		}
	}

	private void setEntryFromClosedCallBack(ListSelectedRowCollection lsrc, String formId, String entryId,
			String colId) {
		if (lsrc == null || lsrc.isEmpty()) {
			return;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
		DynamicObject[] dos = null;
		List<Long> selectedIds = new ArrayList<>();
		for (ListSelectedRow row : lsrc) {
			// Primary keys are cast to Long, so the list this returns from must be keyed by long
			// ids.
			selectedIds.add((Long) row.getPrimaryKeyValue());
		}
		dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
		if (dos == null || dos.length == 0) {
			return;
		}
		StringBuilder userName = new StringBuilder();
		// Builds name(id) pairs joined by commas with none after the last, e.g. two users give
		// "A(101),B(202)". This is the form that REGEX parses on the next pick.
		for (int i = 0; i < dos.length; i++) {
			if (i == dos.length - 1) {
				userName.append(dos[i].getString(NAME_CODE)).append('(').append(dos[i].getString("id")).append(')');
			} else {
				userName.append(dos[i].getString(NAME_CODE)).append('(').append(dos[i].getString("id")).append("),");
			}
		}
		if (StringUtils.isNotEmpty(userName.toString())) {
			// A null entryId writes the whole string to a header field; otherwise
			// MsgUtil.setContent places it through the given entry grid.
			if (entryId == null) {
				this.getModel().setValue(colId, userName);
			} else {
				MsgUtil.setContent(this.getModel(), (EntryGrid) this.getControl(entryId), colId, userName.toString());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 集成作业通知引导过来
		long triggerId = D.l(this.getView().getFormShowParameter().getCustomParams().get("guide_trigger"));
		// Only a non-zero id adds a row, and that row holds just the loaded trigger with no
		// execution state.
		if (triggerId != 0) {
			DynamicObjectCollection msgObject = this.getModel().getEntryEntity("msg_object");
			DynamicObject entity = msgObject.addNew();
			entity.set("trigger", BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger"));
			this.getView().updateView("msg_object");
		}

		// outsideperson is shown only when it already holds a value and is hidden when empty.
		boolean empty = StringUtil.isEmpty(D.s(this.getModel().getValue("outsideperson")));
		this.getView().setVisible(!empty, new String[] { "outsideperson" });
	}

	/**
	 * Localized prefix used to build the default notification name in afterCreateNewData.
	 */
	private static String getTipsCode() {
		return ResManager.loadKDString("集成通知_", "MessageNotificationFormPlugin_4",
				"isc-iscb-platform-formplugin", new Object[0]);
	}
}
