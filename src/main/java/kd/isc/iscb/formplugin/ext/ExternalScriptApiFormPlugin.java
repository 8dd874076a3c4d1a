/*
 * Form plugin for editing a script API definition bill. The script text lives in the "script_tag"
 * model field and is shown in the "script_editor" code control. It is copied into the editor after
 * binding and after each successful save, and copied back into the field just before save.
 * initialize reads a system property into a static field that decides whether the editing controls
 * are enabled. beforeBindData then shows toolbar buttons by bill status for admins only. Before a
 * save, the bill is checked for a duplicate number, bad resource aliases and invalid input and
 * output entries; the first failure cancels the save.
 */
package kd.isc.iscb.formplugin.ext;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.AbstractApiFormPlugin;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.ext.InterfaceCenterUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalScriptApiFormPlugin extends AbstractApiFormPlugin implements AfterF7SelectListener {

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String GROUP = "group";
    private static final String DESCRIPTION = "description";
    private static final String SCRIPT = "script";
    private static final String EXPORT_BTN = "export_btn";

    private static final String INPUTS_EDIT = "inputs_edit";
    private static final String OUTPUTS_EDIT = "outputs_edit";
    private static final String SCRIPT_EDIT = "script_editor";

    /**
     * Control keys enabled or disabled in initialize, in the same groups as INPUTS_EDIT,
     * OUTPUTS_EDIT and the other editors.
     */
    private static final String AP = "advconbaritemap";
    private static final String AP1 = "advconbaritemap1";
    private static final String AP2 = "advconbaritemap2";
    private static final String AP4 = "advconbaritemap4";
    private static final String AP6 = "advconbaritemap6";
    private static final String AP7 = "advconbaritemap7";
    private static final String AP8 = "advconbaritemap8";
    private static final String AP9 = "advconbaritemap9";
    private static final String AP10 = "advconbaritemap10";

    private static final String INPUTS = "inputs";
    private static final String OUTPUTS = "outputs";
    private static final String RESOURCES = "resources";

    private static final String RECORD_LOG = "record_log";
    private static final String IN_DIGEST = "in_digest";
    private static final String OUT_DIGEST = "out_digest";

    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_DISABLE = "bar_disable";
    private static final String DO_TEST = "do_test";

    /**
     * Static, so one value is shared by every instance of this class in the JVM. initialize
     * overwrites it from the system property each time a form opens, and beforeBindData reads it.
     * A null value, when the property is unset, is treated like any non-admin value.
     */
    private static String USER_TYPE = null;

    @Override
    public void initialize() {
        super.initialize();
        // Only interface center admins may edit the API definition
        USER_TYPE = System.getProperty("interface_center.user.type");
        // Only the exact value "admin" enables the editing controls. Any other value, including
        // null, disables the same control groups and also hides BAR_MODIFY.
        if ("admin".equals(USER_TYPE)) {
            getView().setEnable(Boolean.TRUE, new String[]{NUMBER, NAME, GROUP, DESCRIPTION, SCRIPT, EXPORT_BTN});
            getView().setEnable(Boolean.TRUE, new String[]{INPUTS_EDIT, AP4, AP6, AP});
            getView().setEnable(Boolean.TRUE, new String[]{OUTPUTS_EDIT, AP7, AP8, AP1});
            getView().setEnable(Boolean.TRUE, new String[]{AP9, AP10, AP2});
            getView().setEnable(Boolean.TRUE, new String[]{SCRIPT_EDIT, INPUTS, OUTPUTS, RESOURCES});
            getView().setEnable(Boolean.TRUE, new String[]{RECORD_LOG, IN_DIGEST, OUT_DIGEST});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{BAR_MODIFY});
            getView().setEnable(Boolean.FALSE, new String[]{NUMBER, NAME, GROUP, DESCRIPTION, SCRIPT, EXPORT_BTN});
            getView().setEnable(Boolean.FALSE, new String[]{INPUTS_EDIT, AP4, AP6, AP});
            getView().setEnable(Boolean.FALSE, new String[]{OUTPUTS_EDIT, AP7, AP8, AP1});
            getView().setEnable(Boolean.FALSE, new String[]{AP9, AP10, AP2});
            getView().setEnable(Boolean.FALSE, new String[]{SCRIPT_EDIT, INPUTS, OUTPUTS, RESOURCES});
            getView().setEnable(Boolean.FALSE, new String[]{RECORD_LOG, IN_DIGEST, OUT_DIGEST});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires the "res_ref" control to be a BasedataEdit; otherwise registration
        // fails with a ClassCastException.
        BasedataEdit res_ref = (BasedataEdit) this.getControl("res_ref");
        IFormView view = this.getView();
        // Replaces the default detail view of the selected reference. It cancels the built-in
        // view, loads the isc_cn_config record with only its database_type field, and opens the
        // form chosen by DatabaseType.getForm for that type's number. The form opens modal and in
        // view status.
        res_ref.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            DynamicObject cn_config = BusinessDataServiceHelper.loadSingle(evt.getPkId(), "isc_cn_config",
                    "database_type");
            param.setFormId(DatabaseType.getForm(cn_config.getDynamicObject("database_type").getString(NUMBER)));
            param.setPkId(evt.getPkId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.VIEW);
            view.showForm(param);
        });
        // This plugin is registered as the after-select listener, and its afterF7Select body is
        // empty.
        res_ref.addAfterF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Non-admins return here, so BAR_MODIFY stays hidden as initialize left it and nothing
        // else is changed.
        if (!"admin".equals(USER_TYPE)) {
            return;
        }
        if (e.getSource() instanceof BillView) {
            BillView source = (BillView) e.getSource();
            BillShowParameter formShowParameter = (BillShowParameter) source.getFormShowParameter();
            BillOperationStatus billStatus = formShowParameter.getBillStatus();
            // Modify, disable and test buttons appear only when the bill is opened in VIEW status;
            // in any other status they are hidden.
            if (billStatus == BillOperationStatus.VIEW) {
                getView().setVisible(Boolean.TRUE, new String[]{BAR_MODIFY, BAR_DISABLE, DO_TEST});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{BAR_MODIFY, BAR_DISABLE, DO_TEST});
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the code editor from script_tag each time data is bound, so the editor matches the
        // loaded bill.
        initScript();
        // D.l converts the id value to a long. A new, unsaved bill has id 0, so its history button
        // is hidden because there is nothing to show yet.
        long id = D.l(getModel().getValue("id"));
        if (id == 0L)
            getView().setVisible(Boolean.FALSE, new String[]{"btn_show_history"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Only a successful save reloads the editor from script_tag; after a failed save the
        // editor keeps the text the user typed.
        if (isSuccess(evt)) {
            String operateKey = evt.getOperateKey();
            if ("save".equals(operateKey)) {
                initScript();
            }
        }
        // Called for every operation, whether or not it succeeded.
        afterDoOperationExt(evt);
    }

    private void initScript() {
        CodeEdit editor = (CodeEdit) getView().getControl("script_editor");
        String script = (String) getModel().getValue("script_tag");
        editor.setText(script);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        confirmCallBackExt(evt);// 执行模板的确认框回调
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only a change set of exactly one row is handled, so a multi-row change to res_ref
        // assigns no aliases.
        if (changeSet.length == 1) {
            if ("res_ref".equals(prop)) {
                int rowIndex = changeSet[0].getRowIndex();
                DynamicObject rowEntity = getModel().getEntryRowEntity(RESOURCES, rowIndex);
                // An alias is generated only when a reference is set and the alias is empty, so an
                // alias the user already typed is kept.
                if (rowEntity.get("res_ref") != null
                        && StringUtil.isEmpty(D.s(rowEntity.get("res_alias"))))
                    rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
                // rowEntity.set writes to the row object directly, so the resources entry is
                // refreshed to show the new alias.
                getView().updateView(RESOURCES);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Validation and the copy of the script into the model run only for the "save" operation.
        if ("save".equals(operateKey)) {
            executeSave(e);
        }
    }

    private void executeSave(BeforeDoOperationEventArgs e) {
        String viewNumber = D.s(getModel().getValue(NUMBER));
        String id = D.s(getModel().getValue("id"));
        // The check gets the bill's own id together with its number. When it reports a duplicate,
        // the save is cancelled and the number is included in the error.
        if ((InterfaceCenterUtil.checkDuplicateNumber("t_iscb_apic_script", id, viewNumber))) {
            e.setCancel(true);
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存%s,编码在【集成管理】->【自定义API】中已存在。",
                    "ExternalScriptApiFormPlugin_7", "isc-iscb-platform-formplugin",
                    new Object[0]), viewNumber));
            return;
        }
        // 校验依赖资源分录别名
        DynamicObjectCollection resources = getModel().getEntryEntity(RESOURCES);
        // Stops at the first bad alias. The reported row is one-based: index 2 is shown as row 3.
        for (int i = 0; i < resources.size(); i++) {
            DynamicObject resource = (DynamicObject) resources.get(i);
            String res_alias = resource.getString("res_alias");
            // Per the message text, an alias may contain only letters, digits and underscores and
            // may not start with a digit; the bad alias is echoed back.
            if (CommonUtil.isIllegalString(res_alias)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'",
                                "ExternalScriptApiFormPlugin_8", "isc-iscb-platform-formplugin",
                                new Object[0]), i + 1,
                        res_alias));
                e.setCancel(true);
                return;
            }
        }
        // 对输入分录进行验证
        try {
            DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_for_external_api");
            tmp.set(INPUTS, getModel().getEntryEntity(INPUTS));
            // Builds the input schema from the whole data entity. Any exception cancels the save
            // and shows its message, so the output check below does not run.
            IscApicUtil.getInputSchema(getModel().getDataEntity());
        } catch (Exception err) {
            getView().showMessage(String.format(
                    ResManager.loadKDString("输入分录校验错误：%s", "ExternalScriptApiFormPlugin_9",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    err.getMessage()));
            e.setCancel(true);
            return;
        }
        // 对输出分录进行验证
        try {
            DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_for_external_api");
            tmp.set(OUTPUTS, getModel().getEntryEntity(OUTPUTS));
            // Same pattern for outputs: a schema error cancels the save and shows the exception
            // message.
            IscApicUtil.getOutputSchema(getModel().getDataEntity());
        } catch (Exception err) {
            getView().showMessage(String.format(
                    ResManager.loadKDString("输出分录校验错误：%s", "ExternalScriptApiFormPlugin_10",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    err.getMessage()));
            e.setCancel(true);
            return;
        }

        // script保存至脚本内容
        CodeEdit editor = (CodeEdit) getView().getControl("script_editor");
        // The editor text is written into script_tag before the save proceeds, so the save
        // persists what is in the editor. A null text leaves the stored script unchanged.
        String script = editor.getText();
        if (script != null)
            getModel().setValue("script_tag", script);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        // Loads the script API metadata by the bill's primary key and parses its declared inputs
        // into the parameter map used for testing.
        ScriptApiMeta meta = ScriptApiMeta.get(D.l(api.getPkValue()));
        return CommonApiDocBuilder.getInstance().parseParam(meta.getInputs());
    }

    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        // Document generation is not offered for this bill type; both XML and PDF requests throw
        // with a localized message.
        throw new UnsupportedOperationException(ResManager.loadKDString("暂不支持生成文档。", "ExternalScriptApiFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
    }

    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        throw new UnsupportedOperationException(ResManager.loadKDString("暂不支持生成文档。", "ExternalScriptApiFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
    }


}
