/*
 * Drives the form for a connection-failure notice: it fills in the database connection and a title
 * built from the connection's name, opens pickers for message content, outside phone numbers and
 * internal users, and writes what they return back into the model in closedCallBack, matched by
 * action id. Save on an existing notice whose state is "1", and modify on a notice stored with
 * state "1", are cancelled and turned into a Yes/No confirm. Answering Yes disables the notice and
 * returns the form to edit status. After enable or disable runs, the change is passed to
 * DblinkMessageUtil, and in guide mode a saved id is handed to the parent page.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.connector.notice.LinkPropertyEnum;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DblinkMessageUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接消息通知表单插件
 **/

public class DblinkMessageFormPlugin extends AbstractFormPlugin {

    private static final String OUTSIDEPERSON = "outsideperson";
    private static final String MSGCONTENT = "msg_content";
    private static final String ISC_BASE_NOTICE = "isc_base_notice";
    private static final String ISC_MSG_PERSONPHONE = "isc_msg_phonenumber";
    private static final String MSGCONTENT_SELECT = "msgcontent_select";
    private static final String PERSONPHONE_SELECT = "personphone_select";
    private static final String PERSON = "person";
    /**
     * Matches digit runs enclosed in parentheses without taking the parentheses, so
     * "a(1001);b(1002)" yields 1001 and 1002, the user ids stored inside the person text.
     */
    private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");
    private static final String BOS_USER = "bos_user";
    private static final String PERSON_SELECT = "person_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three fields open the selection forms handled in click.
        this.addClickListeners(PERSON, MSGCONTENT, OUTSIDEPERSON);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // When the opener passes a connection key as "link", the notice is tied to that
        // connection.
        Object link = this.getView().getFormShowParameter().getCustomParam("link");
        if (link != null) {
            // The full connection record is loaded so that its name can be used in the title.
            DynamicObject dblink = BusinessDataServiceHelper.loadSingle(link, "isc_database_link");
            setDefaultValue(dblink);
            //如果已经指定连接了，那么连接属性不可编辑
            this.getView().setEnable(false, "dblink");
        }
    }

    public void setDefaultValue(DynamicObject dblink) {
        // Builds the same "<name>连接异常" title that propertyChanged builds when the connection is
        // picked by hand.
        this.getView().getModel().setValue("dblink", dblink);
        this.getView().getModel().setValue("msg_title",
                String.format(ResManager.loadKDString("%s连接异常", "DblinkMessageFormPlugin_5", "isc-iscb-platform-formplugin"), dblink.getString("name")));
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key picks the form to open, and the callback id given to that form
        // routes its result in closedCallBack.
        String operationKey = ((Control) evt.getSource()).getKey();
        if (MSGCONTENT.equals(operationKey)) {
            //跳转到基础值选择界面
            showBaseForm();
        } else if (OUTSIDEPERSON.equals(operationKey)) {
            // The current outsideperson text is sent as "value" so the phone form opens with the
            // existing numbers, and its result returns under PERSONPHONE_SELECT.
            this.getView().showForm(MsgUtil.getFormParam(ISC_MSG_PERSONPHONE, false, ShowType.Modal,
                    "value", this.getModel().getValue(OUTSIDEPERSON), new CloseCallBack(this, PERSONPHONE_SELECT)));
        } else if (PERSON.equals(operationKey)) {
            //选择本方接收人
            showPersonForm();
        }
    }

    //选择本方人员
    public void showPersonForm() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, PERSON_SELECT));
        // Each id found in parentheses becomes a preselected row, so the user list opens with the
        // current recipients already ticked.
        String person = (String) this.getModel().getValue(PERSON);
        Matcher matcher = REGEX.matcher(person);
        List<Object> pks = new ArrayList<>();
        while (matcher.find()) {
            pks.add(matcher.group());
        }
        parameter.setSelectedRows(pks.toArray());
        this.getView().showForm(parameter);
    }

    //跳转到基础值选择页面
    public void showBaseForm() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("entityName", "isc_database_link");
        params.put("value", this.getModel().getValue(MSGCONTENT));
        // The property map lists the connection fields that the content picker can offer for the
        // message.
        params.put("properties", getPropertiesMap());
        FormOpener.showForm(this, ISC_BASE_NOTICE, ResManager.loadKDString("消息内容", "DblinkMessageFormPlugin_1", "isc-iscb-platform-formplugin"), params, MSGCONTENT_SELECT);
    }

    //获取连接器的基础值
    private Object getPropertiesMap() {
        LinkPropertyEnum[] properties = LinkPropertyEnum.values();
        // A LinkedHashMap keeps the enum declaration order, with the two error entries added last.
        // Keys are the enum constants' string forms and values are their descriptions.
        Map<String, Object> map = new LinkedHashMap<>();
        for (LinkPropertyEnum property : properties) {
            map.put(String.valueOf(property), property.getDesc());
        }
        map.put("error_info", ResManager.loadKDString("完整错误堆栈", "DblinkMessageFormPlugin_2", "isc-iscb-platform-formplugin"));
        map.put("error_message", ResManager.loadKDString("错误消息", "DblinkMessageFormPlugin_3", "isc-iscb-platform-formplugin"));
        return map;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // Runs only after the operation, so the notice id taken from the model belongs to the
        // record just enabled.
        if ("enable".equals(operationKey)) {
            String noticeId = D.s(getModel().getValue("id"));
            DblinkMessageUtil.enable(noticeId);
        } else if ("disable".equals(operationKey)) {
            DblinkMessageUtil.disable(D.s(getModel().getValue("id")));
        } else if ("modify".equals(operationKey)) {
            // After modify, the form is switched to edit status so that its fields can be changed.
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("save".equals(operationKey) && evt.getOperationResult().isSuccess()) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            if (D.x(params.get("is_guide_mode"))) {
                this.getView().getParentView().getPageCache().put("message_id", D.s(getModel().getValue("id")));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("dblink".equals(property)) {
            // The new record is loaded from dblink_id, while the first change-set entry only tells
            // whether the field was cleared.
            Object linkid = this.getModel().getValue("dblink_id");
            if (!CommonUtil.isEmpty(e.getChangeSet()[0].getNewValue())) {
                DynamicObject dblink = BusinessDataServiceHelper.loadSingle(linkid, "isc_database_link");
                this.getView().getModel().setValue("msg_title",
                        String.format(ResManager.loadKDString("%s连接异常", "DblinkMessageFormPlugin_5", "isc-iscb-platform-formplugin"), dblink.getString("name")));
            } else {
                // Clearing the connection also clears the title, so no stale connection name is
                // left behind.
                this.getView().getModel().setValue("msg_title", null);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Action ids are compared ignoring case, and each one matches the id given when its picker
        // was opened.
        if (MSGCONTENT_SELECT.equalsIgnoreCase(actionId)) {
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            // A null or empty result means the picker closed without a choice, so the field is
            // left unchanged.
            if (map != null && !map.isEmpty()) {
                String content = map.get("content");
                this.getModel().setValue(MSGCONTENT, content);
            }
        } else if (PERSONPHONE_SELECT.equalsIgnoreCase(actionId)) {
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (map != null && !map.isEmpty()) {
                String content = map.get("person_phone");
                // The returned phone text goes through MsgUtil.replaceSymbol before it is stored.
                this.getModel().setValue(OUTSIDEPERSON, MsgUtil.replaceSymbol(content));
            }
        } else if (PERSON_SELECT.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The rows selected in the user list are written into the person field by MsgUtil,
            // using bos_user as the source entity.
            MsgUtil.setEntryFromClosedCallBack(lsrc, BOS_USER, PERSON, this.getModel());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (D.x(params.get("is_guide_mode"))) {
            // In guide mode the toolbar item baritemap1 is hidden.
            this.getView().setVisible(false, "baritemap1");
        }
        // The outsideperson field is shown only when it already holds a value.
        boolean empty = StringUtil.isEmpty(D.s(getModel().getValue("outsideperson")));
        this.getView().setVisible(!empty, "outsideperson");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();

        //编辑时先禁用通知
        long id = D.l(this.getModel().getValue("id"));
        // Both confirm paths below use the callback id "modify", so confirmCallBack handles them
        // the same way.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("modify", this);
        // An id above zero marks a saved record. Saving it while its model state is "1" is
        // cancelled until the user agrees to disable it first.
        if ((args.getSource() instanceof Save) && id > 0 && "1".equals(this.getModel().getValue("state"))) {
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("连接通知禁用后才能保存，是否禁用？", "DblinkMessageFormPlugin_4", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        } else if ("modify".equals(operationKey)) {
            // Modify checks the stored state in isc_link_notification rather than the model, so
            // the database value decides whether a confirm is needed.
            QFilter[] qfs = QFilterUtil.builder().put("id", "=", this.getModel().getValue("id")).put("state", "=", "1").build();
            if (QueryServiceHelper.exists("isc_link_notification", qfs)) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("连接通知禁用后才能保存，是否禁用？", "DblinkMessageFormPlugin_4", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only Yes on the "modify" callback acts. Answering No leaves the operation cancelled and
        // the record unchanged.
        if (MessageBoxResult.Yes == evt.getResult() && "modify".equals(evt.getCallBackId())) {
            String id = D.s(getModel().getValue("id"));
            DblinkMessageUtil.disable(id);
            // The form then moves to edit status. The cancelled save is not retried, so the user
            // has to save again.
            this.getView().invokeOperation("disable");
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }
}
