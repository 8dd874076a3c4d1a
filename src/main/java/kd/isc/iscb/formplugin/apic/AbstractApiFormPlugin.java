/*
 * Base form plugin for API registration bills. It blocks operations until the record is saved, and
 * it treats an enabled record differently. It also sends toolbar operations on to testing,
 * document generation, authorization, log viewing and parameter fast-edit. beforeDoOperation
 * cancels any operation in UPDATE_OPERATIONS until the record has an id, and it turns a Save on an
 * enabled API into a Yes/No confirm. confirmCallBack handles the answer by invoking disable and
 * switching the form to edit status. afterDoOperation acts only on successful results, showing or
 * hiding the UPDATE_OPERATIONS buttons as the form moves between view and edit status. Subclasses
 * supply document generation and test inputs, and apiTest is also reused by AbstractApiListPlugin.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.dc.tree.ApiTreeUtil;
import kd.isc.iscb.formplugin.sf.ScriptTextUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * API表单插件基类
 * 启用后需禁用才能修改或保存
 * 测试
 * 查看日志
 * 参数快速编辑
 * 加解密
 */
public abstract class AbstractApiFormPlugin extends AbstractFormPlugin {

    /**
     * Callback id that links the confirm dialog raised in disable to its handling in
     * confirmCallBack and confirmCallBackExt.
     */
    public static final String DISABLE_API = "disableApi";
    /**
     * 需要保存数据之后才能操作
     */
    protected static final Set<String> UPDATE_OPERATIONS = new HashSet<>(16);

    /**
     * 测试
     */
    protected static final Set<String> TEST = new HashSet<>(Arrays.asList("api_test", "test", "do_test"));
    protected static final Set<String> SHOW_LOG = new HashSet<>(Arrays.asList("show_log", "view_log"));
    protected static final Set<String> GEN_PDF = new HashSet<>(Arrays.asList("gen_pdf", "generate_doc", "generate_pdf"));
    protected static final Set<String> ENABLE = new HashSet<>(Arrays.asList("enable_btn", "bar_enable", "enable"));
    /**
     * enable_btn is in both ENABLE and DISABLE, so one key counts for both, and the set union in
     * UPDATE_OPERATIONS holds it only once.
     */
    protected static final Set<String> DISABLE = new HashSet<>(Arrays.asList("enable_btn", "bar_disable", "disable"));
    public static final String GEN_WORD = "generate_word";
    protected static final Set<String> AUTH = new HashSet<>(Arrays.asList("authorize", "showauthlist"));

    static {
        // Filled once at class load. These keys are refused for unsaved records in
        // beforeDoOperation and are shown or hidden together in afterDoOperation and
        // confirmCallBack. SHOW_LOG is not added, so logs stay available on an unsaved form.
        UPDATE_OPERATIONS.addAll(ENABLE);
        UPDATE_OPERATIONS.addAll(DISABLE);
        UPDATE_OPERATIONS.addAll(TEST);
        UPDATE_OPERATIONS.addAll(GEN_PDF);
        UPDATE_OPERATIONS.add(GEN_WORD);
        UPDATE_OPERATIONS.addAll(AUTH);
    }

    /**
     * Field keys of the input and output digest script text. Each key is also the click target and
     * the callback action id.
     */
    public static final String IN_DIGEST = "in_digest";
    public static final String OUT_DIGEST = "out_digest";

    @Override
    public void registerListener(EventObject e) {
        // The digest keys are registered here so that click receives them.
        super.registerListener(e);
        // 加解密
        this.addClickListeners(IN_DIGEST, OUT_DIGEST);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作编码
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // An id of zero or below is what marks the record as unsaved for the check below.
        long id = D.l(getModel().getValue("id"));
        if (id <= 0 && UPDATE_OPERATIONS.contains(operationKey)) {
            // 返回未保存的消息提示
            getView().showTipNotification(ResManager.loadKDString("请先保存数据，再进行操作。", "AbstractApiFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            // 操作执行拦截
            args.setCancel(true);
            return;
        }

        String entityName = getModel().getDataEntityType().getName();
        // A Save on an enabled API is cancelled and replaced by a disable confirm. The number
        // check runs only when the API is not enabled, so an enabled API's number is not validated
        // at this point.
        if (args.getSource() instanceof Save) {
            // 启用情况下保存需要先确认禁用
            if (OpenApiServiceUtil.hasEnable(id, entityName)) {
                this.disable(args);
            } else {
                // 校验API编号
                validateNumber(args);
            }
        } else if ("modify".equals(operationKey)) {
            // 启用后不能修改，需先禁用
            ApiCommonUtil.setCancelFromEnable(this, args, entityName, ResManager.loadKDString("API禁用后才能修改，是否禁用？", "AbstractApiFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * 1、授权
     * 2、生成报告
     * 3、生成文档
     * 4、传参测试
     * 5、查看日志
     *
     * @param evt 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // A null or failed operation result stops all follow-up work, so tests, documents and
        // status changes only follow a successful operation.
        if (!this.isSuccess(evt)) return;

        String entityName = getModel().getDataEntityType().getName();
        String operateKey = evt.getOperateKey();
        Object id = getModel().getValue("id");
        // Branches are tested in order and only the first match runs. Key checks such as enable
        // come before the Save and Modify type checks, so an operation that matches both is
        // handled by its key.
        if ("authorize".equals(operateKey)) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(id, entityName);
            OpenApiServiceUtil.authorize(this, api);
        } else if ("showauthlist".equals(operateKey)) {
            OpenApiServiceUtil.showAuthList(this, entityName);
        } else if ("enable".equals(operateKey)) {
            // 启用后转为查看状态
            getView().setStatus(OperationStatus.VIEW);
        } else if (TEST.contains(operateKey)) {
            // 传参测试
            try {
                // Exceptions from apiTest, including the missing self-link error from getLink, are
                // shown as an error message instead of propagating.
                this.apiTest(this.getView(), id);
            } catch (Exception ex) {
                FormOpener.showErrorMessage(getView(), ex);
            }
        } else if (GEN_PDF.contains(operateKey)) {
            // The single-element list lets the form use the same generator that the list plugin
            // calls with many selected ids.
            this.generatePdf(Collections.singletonList(id), getView());
        } else if (GEN_WORD.equals(operateKey)) {
            this.generateXml(Collections.singletonList(id), getView());
        } else if ("inputs_edit".equals(operateKey)) {
            // 输入参数快速编辑
            ApiCommonUtil.showFastEdit(this, D.l(id), "inputs", true, ResManager.loadKDString("输入参数", "AbstractApiFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), entityName);
        } else if ("outputs_edit".equals(operateKey)) {
            // 输出参数快速编辑
            ApiCommonUtil.showFastEdit(this, D.l(id), "outputs", false, ResManager.loadKDString("输出参数", "AbstractApiFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), entityName);
        } else if (evt.getSource() instanceof Save) {
            // 执行保存后，数据状态变为"查看"
            getView().setStatus(OperationStatus.VIEW);
            getView().cacheFormShowParameter();
            // After a save, every saved-only operation becomes visible again, undoing the hiding
            // done when the form entered edit status.
            getView().setVisible(Boolean.TRUE, UPDATE_OPERATIONS.toArray(new String[0]));
        } else if (evt.getSource() instanceof Modify) {
            // 编辑状态下隐藏需保存后才能使用的操作
            getView().setStatus(OperationStatus.EDIT);
            getView().setVisible(Boolean.FALSE, UPDATE_OPERATIONS.toArray(new String[0]));
        } else if ("disable".equals(operateKey)) {
            // 禁用成功后显示需保存后才能使用的操作
            getView().setVisible(Boolean.TRUE, UPDATE_OPERATIONS.toArray(new String[0]));
        } else if (SHOW_LOG.contains(operateKey)) {
            // 查看日志
            ApiCommonUtil.openLog(this, evt);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Every click source is cast to Control, and only the two digest keys registered in
        // registerListener are acted on.
        String key = ((Control) src).getKey();
        // The field key is passed both as the target field and as the callback id, so
        // closedCallBack can route the result back by action id.
        if (IN_DIGEST.equals(key) || OUT_DIGEST.equals(key)) {
            // 加解密
            ScriptTextUtil.openDigestScriptForm(this.getModel().getValue(key), this, key, key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // fast_returns results go through ApiCommonUtil.returnDataToApi. Digest form results are
        // written back into the field named by the action id.
        if ("fast_returns".equals(actionId)) {
            ApiCommonUtil.returnDataToApi(this, evt);
        } else if (IN_DIGEST.equals(actionId) || OUT_DIGEST.equals(actionId)) {
            // 加解密
            ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), actionId);
        }
    }

    /**
     * 生成xml文档
     * @param pkIds pkids
     * @param view  view
     */
    protected abstract void generateXml(List<Object> pkIds, IFormView view);

    /**
     * 生成pdf文档
     * @param pkIds pkids
     * @param v     view
     */
    protected abstract void generatePdf(List<Object> pkIds, IFormView v);

    private void disable(BeforeDoOperationEventArgs args) {
        // The pending Save is cancelled first, so the record is not saved now. confirmCallBack
        // only disables the API on Yes and does not run the save again.
        args.setCancel(true);
        // 确认会话框回调监听器
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DISABLE_API, this);
        this.getView().showConfirm(ResManager.loadKDString("API禁用后才能保存，是否禁用？", "AbstractApiFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the API enabled and the save cancelled.
        if (evt.getResult() != MessageBoxResult.Yes) return;
        // Order matters here: disable first, then switch to edit status and hide the saved-only
        // operations, then refresh the form data.
        if (DISABLE_API.equals(evt.getCallBackId())) {
            // 禁用
            getView().invokeOperation("disable");
            // 转为编辑状态
            getView().setStatus(OperationStatus.EDIT);
            // 隐藏需保存后才能使用的操作
            getView().setVisible(Boolean.FALSE, UPDATE_OPERATIONS.toArray(new String[0]));

            // 刷新
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 指定的API表单绑定数据后更新分类树
     *
     * @param evt evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        // The event source is cast to BillView. Only the five listed entity types get their
        // category tree refreshed.
        String entityId = ((BillView) evt.getSource()).getEntityId();
        if ("isc_apic_by_dc_schema".equals(entityId)
                || "isc_apic_by_dc_trigger".equals(entityId)
                || "isc_apic_by_meta_schema".equals(entityId)
                || "isc_apic_by_vc".equals(entityId)
                || "isc_apic_for_external_api".equals(entityId)) {
            // 更新树
            ApiTreeUtil.setCategory(this.getView());
        }
    }

    private void validateNumber(BeforeDoOperationEventArgs args) {
        String number = D.s(getModel().getValue("number"));
        // A number rejected by OpenApiServiceUtil.isValid cancels the save and shows the expected
        // pattern as a tip.
        if (!OpenApiServiceUtil.isValid(number)) {
            this.getView().showTipNotification(OpenApiServiceUtil.getApiNumberPatternTips());
            args.setCancel(true);
        }
    }

    /**
     * A missing operation result counts as failure.
     */
    protected boolean isSuccess(AfterDoOperationEventArgs evt) {
        OperationResult result = evt.getOperationResult();
        return result != null && result.isSuccess();
    }

    /**
     * 打开API测试表单
     *
     * @param view 当前视图
     * @param pk   API主键
     */
    protected void apiTest(IFormView view, Object pk) throws Exception {
        String entityName;
        // From a list view, the entity comes from the list's bill form id, so this method also
        // works when AbstractApiListPlugin calls it with its own view. Otherwise the current
        // model's entity type is used.
        if (view instanceof ListView) {
            entityName = ((ListView) view).getBillFormId();
        } else {
            entityName = getModel().getDataEntityType().getName();
        }
        // isc_apic_script_x is mapped to isc_apic_script, so both are checked and loaded as the
        // same entity below.
        if ("isc_apic_script_x".equals(entityName)) entityName = "isc_apic_script";

        // A script API with no isc_apic_script record for this key stops here with guidance on
        // publishing it first.
        if ("isc_apic_script".equals(entityName) && !QueryServiceHelper.exists(entityName, pk)) {
            view.showErrorNotification(ResManager.loadKDString("请在开放平台->第三方接口->API登记,执行启用/禁用操作,将API发布到集成管理,再执行测试。", "AbstractApiFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        DynamicObject api = BusinessDataServiceHelper.loadSingle(pk, entityName);

        // Only enabled APIs can be tested, and a disabled one returns after a tip.
        if (!api.getBoolean("enable")) {
            view.showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "AbstractApiFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        // 检查关联的外部连接是否存在
        if (!"isc_apic_mservice".equals(entityName) && !"isc_apic_script".equals(entityName)
                && !"isc_apic_by_sf".equals(entityName) && OpenApiServiceUtil.checkIllegalDbLink(api, view))
            return;
        // 获取输入参数
        Map<String, Object> inputs = this.getTestInputParams(api);

        // Microservice, script and service-flow APIs skip the external link check above. Every
        // test still needs a self-type database link, and getLink throws when none exists.
        DynamicObject link = this.getLink();
        ApiTestFormUtil.openTestForm(view, api, ApiClassify.getPrefix(entityName), inputs, link);
    }

    /**
     * Subclasses build the test input map from the loaded API record, and any exception they throw
     * propagates out of apiTest.
     */
    protected abstract Map<String, Object> getTestInputParams(DynamicObject api) throws Exception;


    /**
     * Loads a cached isc_database_link whose database_type is self, and throws IscBizException
     * when none is found.
     */
    private DynamicObject getLink() {
        // 查找当前账套连接，没有则报错
        DynamicObject link = BusinessDataServiceHelper.loadSingleFromCache("isc_database_link", new QFilter[]{
                new QFilter("database_type", "=", "self")
        });
        if (link == null) {
            throw new IscBizException(ResManager.loadKDString("没有找到当前账套连接，无法测试，请至少建立一个当前账套连接.", "AbstractApiFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
        }
        return link;
    }

    /**
     * Variant of the after-operation handling for forms with a bar_modify button. It shows
     * bar_modify after a save, hides it on modify, and returns to view status after any other
     * successful saved-only operation.
     */
    protected void afterDoOperationExt(AfterDoOperationEventArgs evt) {

        if (!this.isSuccess(evt)) return;

        String operateKey = evt.getOperateKey();
        if (evt.getSource() instanceof Save) {
            // 保存后显示修改按钮
            getView().setVisible(Boolean.TRUE, "bar_modify");
        } else if (evt.getSource() instanceof Modify) {
            // 编辑状态下隐藏修改按钮
            getView().setVisible(Boolean.FALSE, "bar_modify");
        } else if (UPDATE_OPERATIONS.contains(operateKey)) {
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Variant of confirmCallBack that, on Yes to the disable confirm, invokes modify instead of
     * disable and hides bar_modify, with no refresh.
     */
    protected void confirmCallBackExt(MessageBoxClosedEvent evt) {
        if (evt.getResult() != MessageBoxResult.Yes) return;
        if (DISABLE_API.equals(evt.getCallBackId())) {
            getView().invokeOperation("modify");
            getView().setVisible(Boolean.FALSE, "bar_modify");
        }
    }
}
