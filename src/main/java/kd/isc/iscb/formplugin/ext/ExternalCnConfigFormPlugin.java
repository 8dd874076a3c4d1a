/*
 * Drives the editing form for an external connection configuration, the isc_cn_config entity.
 * Before save or modify it checks that the stored record is disabled, and offers to disable it
 * through a Yes/No confirm whose callback id "disable_cn_config" links checkEnable to
 * confirmCallBack. It also rejects numbers that already exist among connection configs or data
 * sources. After a successful save, the generic form is replaced by the type-specific
 * configuration form. The test operation runs only on an enabled, saved and unchanged record, and
 * stores an "S" or "F" state. Field edits, toolbar visibility and the name/IP shown under an
 * "iscb" parent are adjusted from the model, the view and direct database reads.
 */
package kd.isc.iscb.formplugin.ext;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.ext.InterfaceCenterUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExternalCnConfigFormPlugin extends AbstractFormPlugin {

    /**
     * Operation keys compared against the operate key in beforeDoOperation and afterDoOperation.
     */
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String SAVE = "save";
    private static final String MODIFY = "modify";
    private static final String TEST = "test";

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ID = "id";

    /**
     * The two password-like fields; hasPageModified treats them as unchanged when both the form
     * value and the stored value count as empty passwords.
     */
    private static final String SECRET_NEW = "appsecret_new";
    private static final String NEW_CIPHER = "newpwd";
    private static final String STATE = "state";
    private static final String HTTP_PROTOCOL = "http_protocal";
    private static final String SERVER_PORT = "server_port";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DATA_CENTER = "data_center";
    private static final String ISC_CN_CONFIG = "isc_cn_config";
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type_x";
    private static final String SERVER_IP = "server_ip";
    private static final String APPID = "appid";
    private static final String ACCOUNT = "account";
    private static final String TENANT = "tenant";
    private static final String USER = "user";
    private static final String FIELD_NEW = "newpwd";
    private static final String SQL_DATABASE = "sql_database";
    private static final String ORACLE_SERVICE = "oracle_service";
    private static final String CHARSET = "charset";
    private static final String EAS_SERVICE = "eas_service";
    private static final String WEB_APP = "web_app";
    private static final String IERP_PROXY_USER = "ierp_proxy_user";
    private static final String ICID = "icid";
    private static final String MAX_TPS = "max_tps";
    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_DISABLE = "bar_disable";

    @Override
    public void initialize() {
        super.initialize();
        // With the system property set to "admin", the identity fields and every connection field
        // are made editable. In any other case only number, name and database type are locked, and
        // the other fields keep their form defaults.
        if ("admin".equals(System.getProperty("interface_center.user.type"))) {
            this.getView().setEnable(Boolean.TRUE, new String[] {NUMBER, NAME, DATABASE_TYPE});
            this.getView().setEnable(Boolean.TRUE, new String[] {"server_ip", "server_port", "appid", "appsecret_new", "account", "tenant", "user", "newpwd", "sql_database", "oracle_service", "charset",
                    "data_center", "eas_service", "web_app", "ierp_proxy_user", "http_protocal", "icid", "max_tps"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {NUMBER, NAME, DATABASE_TYPE});
        }

        // Under a parent whose app id is "iscb", the modify and disable buttons are hidden; a form
        // without a parent keeps them.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String appid = D.s(parentView.getFormShowParameter().getAppId());
            if ("iscb".equals(appid)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {BAR_MODIFY, BAR_DISABLE});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {DATA_CENTER});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Save runs the full save checks, while modify runs only the enabled check; either path
        // can cancel the operation.
        if (SAVE.equals(operationKey)) {
            executeSave(args);
        } else if (MODIFY.equals(operationKey)) {
            checkEnable(args);
        }
    }

    private void executeSave(BeforeDoOperationEventArgs args) {
        // 启用状态下的外部系统配置不允许保存
        this.checkEnable(args);

        String viewNumber = D.s(this.getModel().getValue(NUMBER));
        String id = D.s(this.getModel().getValue(ID));
        // 检查连接配置中是否存在编码重复的数据
        if (InterfaceCenterUtil.checkDuplicateNumber("t_isc_database_link", id, viewNumber)) {
            args.setCancel(true);
            this.getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("保存%s,编码在【集成管理】->【连接管理】->【连接配置】中已存在。", "ExternalCnConfigFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]),
                            viewNumber));
            return;
        }
        // 检查数据源管理中是否存在编码重复的数据
        if (InterfaceCenterUtil.checkDuplicateNumber("t_isc_datasource", id, viewNumber)) {
            args.setCancel(true);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("保存%s,编码在【集成管理】->【连接管理】->【数据源管理】中已存在。", "ExternalCnConfigFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]), viewNumber));
            return;
        }

        // 保存时将数据状态置空
        if (!args.isCancel()) {
            this.getModel().setValue(STATE, null);
        }
    }

    private void checkEnable(BeforeDoOperationEventArgs evt) {
        Object cnId = this.getModel().getValue(ID);
        // A null id or an id of 0 means an unsaved record, so there is no stored enable flag to
        // check. The id is parsed from its string form.
        if (cnId != null && Long.parseLong(cnId.toString()) != 0) {
            // Only the enable field is loaded, which is all the decision needs.
            DynamicObject cn_config = BusinessDataServiceHelper.loadSingle(cnId, "isc_cn_config", "enable");
            if (cn_config.getBoolean(ENABLE)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_cn_config", this);
                // The prompt depends on how the form was opened: in VIEW status the blocked action
                // is modify, otherwise it is save.
                String tips = OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())
                        ? ResManager.loadKDString("连接配置禁用后才能修改，是否禁用？", "ExternalCnConfigFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])
                        : ResManager.loadKDString("连接配置禁用后才能保存，是否禁用？", "ExternalCnConfigFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
                this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed operation result skips all post-operation handling.
        if (!this.isSuccess(args)) {
            return;
        }
        try {
            String operateKey = args.getOperateKey();
            if (TEST.equals(operateKey)) {
                this.testConnection();
            } else if (SAVE.equals(operateKey)) {
                // The view switches to the type-specific form first; it then shows VIEW status
                // with the disable button visible.
                this.openDetailForm();
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(Boolean.TRUE, new String[] {BAR_DISABLE});
            } else if (MODIFY.equals(operateKey)) {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().setVisible(Boolean.FALSE, new String[] {BAR_DISABLE});
            } else if (ENABLE.equals(operateKey)) {
                this.getView().setStatus(OperationStatus.VIEW);
            } else if (DISABLE.equals(operateKey)) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        } catch (Throwable e) {
            // Any error from testing or reopening is shown in the view instead of propagating out
            // of the event.
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs args) {
        return args.getOperationResult() != null && args.getOperationResult().isSuccess();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * 保存后打开详情表单
     */
    private void openDetailForm() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Only the generic isc_cn_config form redirects. A type-specific form reached this way has
        // its own form id, so saving there does not open another form.
        if (ISC_CN_CONFIG.equals(formId)) {
            BillShowParameter param = new BillShowParameter();
            DynamicObject cnType = (DynamicObject) this.getModel().getValue(DATABASE_TYPE);
            param.setFormId(getCnConfigForm(cnType));
            param.setPkId(this.getModel().getValue(ID));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            // The new form is attached to the parent page, because it is shown in place of this
            // one.
            param.setParentPageId(this.getView().getParentView().getPageId());
            this.getView().showForm(param);
        }
    }

    private String getCnConfigForm(DynamicObject cnType) {
        Object cnTypeId = cnType.getPkValue();
        // Looks up the connection type by primary key and reads the form id it names for its
        // configuration.
        DynamicObject[] types = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "config_form",
                new QFilter[] {new QFilter(ID, "=", cnTypeId)});
        int typeSize = types.length;
        // Zero matches raise an error that reports the id, the entity and the row count, for
        // example "id = 5, ..., 0". When there is more than one row, the first row wins.
        if (typeSize < 1) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("根据条件：id = %1$s,查询单据：%2$s,获取数据条数：%3$s条。", "ExternalCnConfigFormPlugin_18",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    cnTypeId, ISC_CONNECTION_TYPE, typeSize));
        }
        return types[0].getString("config_form");
    }

    /**
     * 测试
     */
    private void testConnection() {
        // A test is refused unless the form's enable value converts to true.
        boolean enable = D.x(this.getView().getModel().getValue(ENABLE));
        if (!enable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用外部系统配置，再执行测试。", "ExternalCnConfigFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity();
        // A primary key of 0 means never saved. Unsaved edits are also refused, because the test
        // reads the stored configuration by id.
        if (D.l(dataEntity.getPkValue()) == 0 || this.hasPageModified(dataEntity.getPkValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "ExternalCnConfigFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        this.test(dataEntity);
    }

    private void test(DynamicObject dataEntity) {
        // 校验连接类型是否已启用到集成管理
        if (InterfaceCenterUtil.connectionTypeIsEnabled(dataEntity)) {
            try {
                // On success the state becomes "S". Any throwable sets "F" and is displayed rather
                // than rethrown, and the update below persists the state in both cases.
                ConnectionManager.test(D.l(dataEntity.getPkValue()));
                this.getView().showSuccessNotification(ResManager.loadKDString("测试成功！", "ExternalCnConfigFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                dataEntity.set(STATE, "S");
            } catch (Throwable e) {
                dataEntity.set(STATE, "F");
                FormOpener.showErrorMessage(this.getView(), e);
            }
            SaveServiceHelper.update(dataEntity);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请在开放平台->第三方接口->外部系统->系统类型，执行启用/禁用操作，将连接类型发布到集成管理，再执行测试。", "ExternalCnConfigFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Compares each field from the entity metadata between the form model and a fresh load of the
     * stored record. The first difference returns true.
     */
    private boolean hasPageModified(Object pkValue) {
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(pkValue, ISC_CN_CONFIG);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ISC_CN_CONFIG);
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            String field = entry.getKey();
            Object modelValue = this.getModel().getValue(field);
            Object dbValue = dbLink.get(field);
            // Modify time, name and the license fields are ignored, so differences in them never
            // count as unsaved changes.
            if (field.equals("modifytime") || field.equals(NAME) || field.equals("license_info") || "license_sn".equals(field)) {
                continue;
            }
            // Password fields are cast to String. Two empty passwords count as equal even if their
            // raw values differ.
            if (isPwdField(field) && isEmpty((String) modelValue, (String) dbValue)) {
                continue;
            }
            // A null form value never counts as modified, while "a" against a stored "b" does.
            if (modelValue != null && !modelValue.equals(dbValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmpty(String modelValue, String dbValue) {
        return ConnectionConfig.isEmptyPassword(modelValue) && ConnectionConfig.isEmptyPassword(dbValue);
    }

    private boolean isPwdField(String field) {
        return field.equals(NEW_CIPHER) || field.equals(SECRET_NEW);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer acts; No or closing the box leaves the record enabled and the
        // operation cancelled.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callback = evt.getCallBackId();
        if ("disable_cn_config".equals(callback)) {
            Object id = this.getModel().getValue(ID);
            // Loads the full stored record and runs the disable operation on it directly, outside
            // the current form operation.
            DynamicObject cn_config = BusinessDataServiceHelper.loadSingle(id, "isc_cn_config");
            ExecutionData.execute(cn_config, DISABLE);
            // In VIEW status the disable answered a modify, so the view is refreshed in place. In
            // other states the save was cancelled, so the user is asked to save again.
            if (this.getView().getFormShowParameter() != null && OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExternalCnConfigFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("连接配置已禁用，请再次尝试保存。", "ExternalCnConfigFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The test button is hidden when the stored record is disabled; new records keep it
        // visible.
        if (!this.isEnabled()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"test_connection"});
        }
    }

    private boolean isEnabled() {
        // The enable flag is read straight from t_isc_cn_config rather than from the model, so it
        // reflects the stored state. An id of 0 skips the query and returns true.
        long cnId = D.l(this.getView().getModel().getValue(ID));
        if (cnId != 0L) {
            Connection cn = TX.getConnection("ISCB", true, new String[0]);
            try {
                String sql = "SELECT fenable FROM t_isc_cn_config WHERE FID = ?";
                DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList(cnId), Collections.singletonList(Types.BIGINT));
                return D.x(dataRow.get("fenable"));
            } finally {
                // The connection is closed in finally, so it is released even when the query or
                // conversion throws.
                DbUtil.close(cn);
            }
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时不检查数据变更
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if (SERVER_PORT.equals(prop)) {
            // Only the first change-set entry is read. Port 443 selects https, 80 selects http,
            // and any other port leaves the protocol unchanged.
            Object newValue = e.getChangeSet()[0].getNewValue();
            int port = D.i(newValue);
            if (port == 443) {
                this.getModel().setValue(HTTP_PROTOCOL, "https");
            } else if (port == 80) {
                this.getModel().setValue(HTTP_PROTOCOL, "http");
            }
        } else if (HTTP_PROTOCOL.equals(prop) && "http".equals(this.getModel().getValue(HTTP_PROTOCOL))) {
            this.getView().showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。", "ExternalCnConfigFormPlugin_15",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The name and IP are filled in before the data is bound, so the view shows the replaced
        // values.
        this.setModelValue();
    }

    private void setModelValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String appid = D.s(parentView.getFormShowParameter().getAppId());
            if ("iscb".equals(appid)) {
                IDataModel model = this.getView().getModel();
                boolean enable = D.x(model.getValue(ENABLE));
                // 未启用时，名称和服务器IP取自连接配置
                if(!enable){
                    long id = D.l(model.getValue(ID));
                    DynamicObject link = BusinessDataServiceHelper.loadSingle(id, "isc_database_link", "name,server_ip");
                    this.getModel().setValue(NAME, link.getString(NAME));
                    this.getModel().setValue(SERVER_IP, link.getString(SERVER_IP));
                }
            }
        }
    }
}
