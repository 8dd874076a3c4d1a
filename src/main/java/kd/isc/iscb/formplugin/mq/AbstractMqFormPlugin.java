/*
 * Base form plugin for message-queue forms. It handles three script buttons, each tied to a script
 * field, and requires an enabled record to be disabled before it can be saved. A script button
 * click opens the shared script editor with the field's current text. The editor's result comes
 * back through closedCallBack and is written into the same field pair. checkEnable and
 * confirmCallBack work as a pair: the first cancels the operation and asks the user, and the
 * second runs the "disable" operation if the answer is Yes.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;

public class AbstractMqFormPlugin extends AbstractFormPlugin {
    private static final String DISABLE_CALLBACK = "disable_callback";
    private static final String FORMAT_SCRIPT = "format_script";
    private static final String BTN_FORMAT_SCRIPT = "btn_format_script";
    private static final String PARSE_SCRIPT = "parse_script";
    private static final String BTN_PARSE_SCRIPT = "btn_parse_script";
    private static final String PREHANDLE_SCRIPT = "prehandle_script";
    private static final String BTN_PREHANDLE_SCRIPT = "btn_prehandle_script";
    private static final String GET_MQ_SCRIPT = "get_mq_script";
    private static final String FIELD = "field";
    private static final String REMARK = "remark";
    private static final String SCRIPT = "script";


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTN_FORMAT_SCRIPT,BTN_PARSE_SCRIPT,BTN_PREHANDLE_SCRIPT});
    }

    /**
     * Returns true only when the record is already saved and enabled, after cancelling the event
     * and asking whether to disable it. An unsaved record (id 0) or a disabled one returns false
     * and lets the operation go ahead.
     */
    protected boolean checkEnable(String entityName, final BeforeDoOperationEventArgs evt) {
        final long id = D.l(this.getModel().getValue("id"));
        if(id != 0){
            // Only the enable property is loaded, since nothing else of the record is needed for
            // the check.
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(id,entityName,"enable");
             if(schema.getInt("enable")==1){
                 evt.setCancel(true);
                 this.getView().showConfirm(ResManager.loadKDString("禁用后才能保存，是否禁用？", "AbstractMqFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
                         MessageBoxOptions.YesNo,new ConfirmCallBackListener("disable",this));
                 return true;
             }else{
                 return false;
             }
        }else{
            return false;
        }
    }
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes ends the method here, for every callback id, so subclasses
        // check for Yes again themselves.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        final String callback = evt.getCallBackId();
        if("disable".equals(callback)){
                try {
                    this.getView().invokeOperation("disable");
                    // After disabling, the view is put back into edit status, and the show
                    // parameter is cached so the status holds for the next request.
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().cacheFormShowParameter();
                } catch (Exception e) {
                    FormOpener.showErrorMessage(this.getView(), e);
                }
        }
    }


    protected void disableStatus(DynamicObject entity) {

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Object src = evt.getSource();
        String btnKey = ((Control) src).getKey();
        if (BTN_FORMAT_SCRIPT.equals(btnKey) || BTN_PARSE_SCRIPT.equals(btnKey) || BTN_PREHANDLE_SCRIPT.equals(btnKey) ) {
            // Dropping the first four characters turns a button key into its field key, e.g.
            // btn_parse_script gives parse_script.
            String key = btnKey.substring(4);
            final HashMap<String, Object> params = new HashMap<String, Object>(8);
            // Each script lives in two properties: the field itself goes to the editor as remark
            // and field_tag as script, and setScript writes them back the same way.
            params.put(REMARK, getModel().getValue(key));
            params.put(SCRIPT, getModel().getValue(key + "_tag"));
            params.put(FIELD, key);
            setBillStatus(params);
            // The editor gets this form's entity id plus "_reader" as plugin_name, and the bill
            // status set by setBillStatus.
            params.put("plugin_name",this.getView().getEntityId() + "_reader");
            params.put("env", "mq_format_script");
            FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "AbstractMqFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), params, GET_MQ_SCRIPT);
        }
    }


    private void setBillStatus(final HashMap<String, Object> params) {
        // The cast assumes the form was opened with a bill show parameter, so subclasses must be
        // used on bill forms.
        final BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        params.put("billStatus", billShowParameter.getBillStatus());
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String action = evt.getActionId();
        if (GET_MQ_SCRIPT.equals(action)) {
            setScript(evt);
        }
    }

    private void setScript(final ClosedCallBackEvent evt) {
        final Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
        if (params != null) {
            final String field = D.s(params.get(FIELD));
            // Only the three known script fields are written back, so a returned field name cannot
            // set any other property.
            if (FORMAT_SCRIPT.equals(field) || PARSE_SCRIPT.equals(field) || PREHANDLE_SCRIPT.equals(field)) {
                getModel().setValue(field, params.get(REMARK));
                getModel().setValue(field + "_tag", params.get(SCRIPT));
                // Only the _tag control is refreshed, while the remark value relies on setValue to
                // update its control.
                getView().updateView(field + "_tag");
            }
        }

    }

}
