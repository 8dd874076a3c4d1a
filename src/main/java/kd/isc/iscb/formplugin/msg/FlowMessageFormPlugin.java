/*
 * Drives the flow notification form: it fills the target-system dropdown, sets defaults, and opens
 * picker dialogs when the recipient, variable, title or content fields are clicked. Each dialog is
 * opened with an action id, and closedCallBack uses that id to write the returned value into the
 * matching model field. Save and modify check whether the stored record is still enabled (status
 * "1"). If it is, they cancel themselves and ask to disable it first, and a Yes answer runs the
 * "disable" operation in confirmCallBack. The variable pickers depend on a flow being chosen,
 * which checkFlowNotNull enforces before they open.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @Description 服务流程通知表单插件
 */

public class FlowMessageFormPlugin extends AbstractFormPlugin implements Const {

    /**
     * Holds our-side recipients as text that contains user ids in parentheses, which click() pulls
     * out with REGEX to preselect rows.
     */
    private static final String IERP_PERSON = "recipient";

    private static final String OUTSIDE_PERSON = "recipient_noterp";

    private static final String VAR_PERSON = "recipientvar_erp";

    private static final String VAR_OUTSIDE_PERSON = "recipientvar_noterp";

    private static final String PERSON_SELECT = "person_select";

    private static final String OUTSIDE_PERSON_SELECT = "personphone_select";

    private static final String VAR_PERSON_SELECT = "recipientvar_erp_select";

    private static final String VAR_OUTSIDE_PERSON_SELECT = "recipientvar_noterp";

    private static final String TITLE = "title";

    private static final String CONTENT = "content";

    private static final String TITLE_CALLBACK = "title_callback";

    private static final String CONTENT_CALLBACK = "content_callback";

    private static final String ISC_BASE_NOTICE = "isc_base_notice";

    private static final String DISABLE_CALLBACK = "disable_callback";

    /**
     * Matches each run of digits wrapped in parentheses and leaves the parentheses out of the
     * match, so "userA(1001);userB(1002)" yields "1001" and then "1002".
     */
    private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these six fields raise click events, and click() routes each by its key.
        this.addClickListeners(IERP_PERSON, OUTSIDE_PERSON, VAR_PERSON, VAR_OUTSIDE_PERSON, TITLE, CONTENT);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Rebuilds the combo items before every bind, one per MessageType in enum order; the value
        // comes from the A part of the name pair and the caption from the localized B part.
        int l = MessageType.values().length;
        ComboEdit combo = (ComboEdit) this.getView().getControl("target_system");
        List<ComboItem> items = new ArrayList<>(l);
        for (MessageType messageType : MessageType.values()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(((MultiLangEnumBridge) messageType.getName().getB()).loadKDString()));
            item.setValue((String) messageType.getName().getA());
            items.add(item);
        }
        combo.setComboItems(items);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A non-null value updates the notice-method options right away. An empty value still
        // reaches that call and then falls through to the defaults below.
        String target_system = D.s(this.getModel().getValue("target_system"));
        if (target_system != null) {
            MsgUtil.setNoticeMethod(target_system, this.getView());
        }
        if (StringUtil.isEmpty(target_system)) {
            // A new or blank record defaults to target system "COSMIC" with notice method
            // "system_message".
            this.getModel().setValue("target_system", "COSMIC");
            this.getModel().setValue("notice_method", "system_message");
        }
        // The outside-recipient fields stay hidden unless they already hold a value.
        boolean recipient_noterp = StringUtil.isEmpty(D.s(getModel().getValue(OUTSIDE_PERSON)));
        boolean recipientvar_noterp = StringUtil.isEmpty(D.s(getModel().getValue(VAR_OUTSIDE_PERSON)));
        this.getView().setVisible(!recipient_noterp, OUTSIDE_PERSON);
        this.getView().setVisible(!recipientvar_noterp, VAR_OUTSIDE_PERSON);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        // Only a change to the target system matters here; it reloads the notice-method options
        // for the new value.
        if ("target_system".equals(prop)) {
            MsgUtil.setNoticeMethod(D.s(this.getModel().getValue("target_system")), this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Save is detected by its operation class and modify by its operate key; any other
        // operation passes through untouched.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operationKey = operate.getOperateKey();
        if (e.getSource() instanceof Save) {
            disableBeforeDoOperation(e, ResManager.loadKDString("禁用后才能保存，是否禁用？", "FlowMessageFormPlugin_0", "isc-iscb-platform-formplugin"));
        } else if ("modify".equals(operationKey)) {
            disableBeforeDoOperation(e, ResManager.loadKDString("禁用后才能修改，是否禁用？", "FlowMessageFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    private void disableBeforeDoOperation(BeforeDoOperationEventArgs e, String tips) {
        // Filters on the current id and status "1", so the query reads the stored record, not
        // unsaved edits on the form.
        QFilter[] qfs = QFilterUtil.builder()
                .put("id", "=", this.getModel().getValue("id"))
                .put("status", "=", "1")
                .build();

        // When no enabled record matches (for example a new, unsaved form), the operation goes
        // ahead. Otherwise it is cancelled and the user is asked to disable first.
        if (QueryServiceHelper.exists("isc_flow_notification", qfs)) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DISABLE_CALLBACK, this);
            this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // After a successful modify the form is switched to edit mode so its fields can be
        // changed.
        if ("modify".equals(key)) {
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (IERP_PERSON.equals(key)) {
            //选择本方接收人
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0);
            parameter.setCloseCallBack(new CloseCallBack(this, PERSON_SELECT));
            String person = (String) this.getModel().getValue(IERP_PERSON);
            Matcher matcher = REGEX.matcher(person);
            List<Object> pks = new ArrayList<>();
            while (matcher.find()) {
                pks.add(matcher.group());
            }
            parameter.setSelectedRows(pks.toArray());
            this.getView().showForm(parameter);
        } else if (OUTSIDE_PERSON.equals(key)) {
            //选择外方接收人
            this.getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", false, ShowType.Modal,
                    "value", this.getModel().getValue(OUTSIDE_PERSON), new CloseCallBack(this, OUTSIDE_PERSON_SELECT)));
        } else if (VAR_PERSON.equals(key)) {
            // The variable pickers need a flow, so the click stops here with a tip when none is
            // set.
            if (checkFlowNotNull()) return;
            //本方人员变量
            selectNoticeVar(VAR_PERSON, VAR_PERSON_SELECT);
        } else if (VAR_OUTSIDE_PERSON.equals(key)) {
            if (checkFlowNotNull()) return;
            //外方人员变量
            selectNoticeVar(VAR_OUTSIDE_PERSON, VAR_OUTSIDE_PERSON_SELECT);
        } else if (TITLE.equals(key)) {
            //选择消息标题
            showBaseForm(TITLE, TITLE_CALLBACK);
        } else if (CONTENT.equals(key)) {
            //选择消息内容
            showBaseForm(CONTENT, CONTENT_CALLBACK);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (PERSON_SELECT.equals(actionId)) {
            //获取BOS用户的选中行集合
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            // Hands the selected user rows to MsgUtil, which writes them into the our-side
            // recipient field.
            MsgUtil.setEntryFromClosedCallBack(lsrc, "bos_user", IERP_PERSON, this.getModel());
        } else if (OUTSIDE_PERSON_SELECT.equals(actionId)) {
            // A null or empty map, as when the dialog closes without a selection, leaves the field
            // unchanged; otherwise the "person_phone" text is normalized by MsgUtil.replaceSymbol
            // first.
            Map<String, String> map = (Map<String, String>) returnData;
            if (map != null && !map.isEmpty()) {
                String content = map.get("person_phone");
                this.getModel().setValue(OUTSIDE_PERSON, MsgUtil.replaceSymbol(content));
            }
        } else if (VAR_PERSON_SELECT.equals(actionId)) {
            // Both variable branches pass the raw result to MsgUtil.setNoticeVar with the model,
            // and that call decides which field it fills.
            MsgUtil.setNoticeVar(returnData, getModel());
        }else if (VAR_OUTSIDE_PERSON_SELECT.equals(actionId)) {
            MsgUtil.setNoticeVar(returnData, getModel());
        } else if (TITLE_CALLBACK.equals(actionId)) {
            // Title and content dialogs return their text under "content"; an empty result keeps
            // the existing value.
            Map<String, String> map = (Map<String, String>) returnData;
            if (map != null && !map.isEmpty()) {
                String content = map.get("content");
                this.getModel().setValue(TITLE, content);
            }
        } else if (CONTENT_CALLBACK.equals(actionId)) {
            Map<String, String> map = (Map<String, String>) returnData;
            if (map != null && !map.isEmpty()) {
                String content = map.get("content");
                this.getModel().setValue(CONTENT, content);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the save or modify cancelled.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (DISABLE_CALLBACK.equals(evt.getCallBackId())) {
            // Disables the record and enters edit mode. The cancelled save or modify is not re-run
            // here, so the user has to trigger it again.
            this.getView().invokeOperation("disable");
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }


    //检查所选服务流程是否为空
    private boolean checkFlowNotNull() {
        // Returns true when no flow is chosen, so callers return early; the tip shows for 2000 ms.
        if (this.getModel().getValue("flow") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择服务流程。", "FlowMessageFormPlugin_2", "isc-iscb-platform-formplugin"), 2000);
            return true;
        }
        return false;
    }

    // 弹出节点数据属性页面
    private void selectNoticeVar(String key,String set_notice_var_noterp) {
        Map<String, Object> param = new HashMap<>();
        // The dialog gets the flow's id, the field key and "1" for multi-select, and its result
        // comes back under the given action id.
        long flowId = D.l(getModel().getValue("flow_id"));
        param.put("flow_id", flowId);
        param.put("key", key);
        param.put("multi", "1");
        FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "FlowMessageFormPlugin_3", "isc-iscb-platform-formplugin"), param, set_notice_var_noterp);
    }

    //跳转到基础值选择页面
    public void showBaseForm(String content,String callBack) {
        // The base-notice dialog gets the service-flow entity name, the field's current value and
        // the property map, and the callback id decides whether title or content receives its
        // result.
        Map<String, Object> params = new HashMap<>(2);
        params.put("entityName", "isc_service_flow");
        params.put("value", this.getModel().getValue(content));
        params.put("properties", getPropertiesMap());
        FormOpener.showForm(this, ISC_BASE_NOTICE, ResManager.loadKDString("消息内容", "FlowMessageFormPlugin_4", "isc-iscb-platform-formplugin"), params, callBack);
    }

    //获取服务流程的基础值
    private Object getPropertiesMap() {
        SfMessageUtil.SfProperty[] properties = SfMessageUtil.SfProperty.values();
        // A LinkedHashMap keeps the SfProperty enum order, with each property key mapped to its
        // description.
        Map<String, Object> map = new LinkedHashMap<>();
        for (SfMessageUtil.SfProperty property : properties) {
            map.put(property.getPro(), property.getDesc());
        }
        return map;
    }
}
