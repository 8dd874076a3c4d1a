/*
 * Runs the message receiver configuration form. New data gets a number from MsgUtil and a name
 * made of a localized prefix and the current time. Clicking the person, message content or
 * external person field opens a picker or a modal form, and the form's close callback action id
 * routes the returned data into closedCallBack, which writes it into the entry grid through
 * MsgUtil.setContent. Person values are stored as comma-joined "name(id)" text, which click parses
 * back into preselected ids. Before a save, the first empty sender, empty entry list, or row
 * missing its guide, content or person cancels the save with a tip.
 */
package kd.isc.iscb.formplugin.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.MsgUtil;

/**
 * 消息接收人信息配置表-表单插件
 */

public class MsgNotificationFormPlugin extends AbstractFormPlugin {

    /**
     * Toolbar item key handled in itemClick; it reacts only because the toolbar below is
     * registered for item clicks in registerListener.
     */
    private static final String ADDNEW_BTN = "addnew_btn";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    /**
     * Entry entity key, used both for model rows and as the key of the EntryGrid control passed to
     * MsgUtil.setContent.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String NUMBER_CODE = "number";
    private static final String NAME_CODE = "name";
    private static final String PERSON = "person";
    private static final String WBPERSON = "wbperson";
    private static final String MSGCONTENT = "msgcontent";
    private static final String BOS_USER = "bos_user";
    /**
     * Used as a close callback action id, not as a form to open; closedCallBack matches it
     * ignoring case.
     */
    private static final String ISC_MSG_NOTIFICATION = "isc_msg_notification";
    private static final String ISC_MSG_CONTEXT = "isc_msg_context";
    private static final String ISC_MSG_PERSONCELLINFO = "isc_msg_personcellinfo";
    /**
     * Callback action ids for the content form and the external person form; closedCallBack
     * matches these two with case-sensitive equals.
     */
    private static final String MSGCONTENTREGISTER = "msgcontentRegister";
    private static final String MSGPERSONCONTENT = "msgpersoncontent";

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations itemClick and click are never called for the toolbar and the
        // three fields.
        super.registerListener(e);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        this.addClickListeners(PERSON, MSGCONTENT, WBPERSON);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (ADDNEW_BTN.equals(key)) {
            // Each click appends exactly one empty row to the entry entity.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(NUMBER_CODE, MsgUtil.getMsgNumber());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The name is the localized prefix followed by the time in yyyy-MM-dd HH:mm:ss form, so
        // two forms created in the same second get the same name.
        this.getModel().setValue(NAME_CODE, getTipsCode() + format.format(new Date()));
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (PERSON.equals(key)) {
            // Opens the user list with multi-select on; the selection comes back in closedCallBack
            // under ISC_MSG_NOTIFICATION.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 0);
            parameter.setCloseCallBack(new CloseCallBack(this, ISC_MSG_NOTIFICATION));
            String person = (String) this.getModel().getValue(PERSON);
            String[] persons = null;
            List<Object> pks = null;
            // Parses the stored "name(id)" list back into ids to preselect: "A(101),B(202)" splits
            // into two parts and the text between each part's first '(' and first ')' gives "101"
            // and "202", so every part must hold that shape.
            if ((null != person) && (!StringUtils.isEmpty(person))) {
                persons = person.split(",");
                pks = new ArrayList<>(persons.length);
                for (String p : persons) {
                    pks.add(p.substring(p.indexOf('(') + 1, p.indexOf(')')));
                }
                parameter.setSelectedRows(pks.toArray(new Object[pks.size()]));
            }
            this.getView().showForm(parameter);

        } else if (MSGCONTENT.equals(key)) {
            // The current field value is handed over with the key "value", which the opened forms
            // read through getCustomParam("value"); the result returns under MSGCONTENTREGISTER.
            this.getView().showForm(MsgUtil.getFormParam(ISC_MSG_CONTEXT, false, ShowType.Modal, "value", this.getModel().getValue(MSGCONTENT), new CloseCallBack(this, MSGCONTENTREGISTER)));
        } else if (WBPERSON.equals(key)) {
            // The result is read under "msgpersoncontent", the key MsgPersonContentFormPlugin
            // returns on confirm.
            this.getView().showForm(MsgUtil.getFormParam(ISC_MSG_PERSONCELLINFO, false, ShowType.Modal, "value", this.getModel().getValue(WBPERSON),
                    new CloseCallBack(this, MSGPERSONCONTENT)));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (ISC_MSG_NOTIFICATION.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // A null or empty selection, such as a closed picker, leaves the person field
            // unchanged.
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == lsrc || lsrc.isEmpty()) {
                return;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(BOS_USER);
            DynamicObject[] dos = null;
            List<Long> selectedIds = new ArrayList<>();
            for (ListSelectedRow row : lsrc) {
                // Primary keys are cast to Long, so the user entity's keys must be Long values.
                selectedIds.add((Long) row.getPrimaryKeyValue());
            }
            dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
            if (null != dos && 0 != dos.length) {
                StringBuilder userName = new StringBuilder();
                // Joins users as "name(id)" with commas and no trailing comma, e.g. users A(101)
                // and B(202) give "A(101),B(202)", the exact format click parses.
                for (int i = 0; i < dos.length; i++) {
                    if (i == dos.length - 1) {
                        userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append(')');
                    } else {
                        userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append("),");
                    }
                }
                if (StringUtils.isNotEmpty(userName.toString())) {
                    MsgUtil.setContent(this.getModel(), (EntryGrid) this.getControl(ENTRYENTITY), PERSON, userName.toString());
                }
            }
        } else if (MSGCONTENTREGISTER.equals(closedCallBackEvent.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (null != map && !map.isEmpty()) {
                // The content form returns its text under "customSubject"; other keys in the map
                // are ignored.
                String content = map.get("customSubject");
                MsgUtil.setContent(this.getModel(), (EntryGrid) this.getControl(ENTRYENTITY), MSGCONTENT, content);
            }
        } else if (MSGPERSONCONTENT.equals(closedCallBackEvent.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (null != map && !map.isEmpty()) {
                String content = map.get("msgpersoncontent");
                // The returned text passes through MsgUtil.replaceSymbol before it is written to
                // the row.
                MsgUtil.setContent(this.getModel(), (EntryGrid) this.getControl(ENTRYENTITY), WBPERSON, MsgUtil.replaceSymbol(content));
            }
        }
    }

    /**
     * Only the "save" operation is checked; each failing check shows a three-second tip, cancels
     * the operation and returns, so the user sees one message at a time.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if ((oper.getOperateKey()).equals("save")) {
                if (null == this.getModel().getValue("sendor")) {
                    this.getView().showTipNotification(ResManager.loadKDString("集成通知消息发送人为空,请填写。", "MsgNotificationFormPlugin_0", "isc-iscb-platform-formplugin"), 3000);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
                if (null == datas || datas.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("消息接收人信息配置列表为空,不允许保存.", "MsgNotificationFormPlugin_4", "isc-iscb-platform-formplugin"), 3000);
                    args.setCancel(true);
                    return;
                }
                // Rows are checked in order, and within a row the guide entries come before
                // content and person, so the first bad row and field decide the message.
                for (DynamicObject dym : datas) {
                    String msgcontent = dym.getString(MSGCONTENT);
                    String person = dym.getString(PERSON);
                    DynamicObjectCollection guides = dym.getDynamicObjectCollection("guide");
                    if (null == guides || guides.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("启动方案配置信息为空,请配置。", "MsgNotificationFormPlugin_1", "isc-iscb-platform-formplugin"), 3000);
                        args.setCancel(true);
                        return;
                    }
                    if (StringUtils.isEmpty(msgcontent)) {
                        this.getView().showTipNotification(ResManager.loadKDString("消息接收人消息内容配置信息为空,请配置。", "MsgNotificationFormPlugin_2", "isc-iscb-platform-formplugin"), 3000);
                        args.setCancel(true);
                        return;
                    }
                    if (StringUtils.isEmpty(person)) {
                        this.getView().showTipNotification(ResManager.loadKDString("消息接收人人员配置为空,请选择。", "MsgNotificationFormPlugin_3", "isc-iscb-platform-formplugin"), 3000);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Localized prefix for the default name set in afterCreateNewData.
     */
    private static String getTipsCode() {
        return ResManager.loadKDString("集成消息_", "MsgNotificationFormPlugin_5", "isc-iscb-platform-formplugin");
    }
}
