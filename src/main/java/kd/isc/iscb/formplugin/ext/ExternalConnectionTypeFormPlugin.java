/*
 * Drives the edit form for a connection type record. It shows or hides the script controls
 * according to the chosen connector factory class, opens a script editor form for the login, test
 * and session-refresh scripts, and writes the editor's return data back into the model. Saving
 * runs a chain of checks in beforeDoOperation: enabled state, factory class, unique number and
 * index, existing config form, required test script, and building the extension factory. Each
 * check can cancel the operation. An enabled record is only saved or modified after the user
 * confirms disabling it, which confirmCallBack performs. A successful refresh_env or enable
 * operation resets the database connection environment.
 */
package kd.isc.iscb.formplugin.ext;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.ext.InterfaceCenterUtil;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalConnectionTypeFormPlugin extends AbstractFormPlugin {

    /**
     * Model and control keys. Each *_script field holds the remark text shown in its *_editor box,
     * and each *_script_tag field holds the script body. Each get_* value is the action id that
     * closedCallBack uses to route the editor's return data back to the matching fields.
     */
    private static final String SCRIPT_EXTENSION = "script_extension";
    private static final String CONFIG_FORM = "config_form";
    private static final String FACTORY_CLASS = "factory_class";
    private static final String GET_REFRESH_SCRIPT = "get_refresh_script";
    private static final String REFRESH_SCRIPT_TAG = "refresh_script_tag";
    private static final String REFRESH_SCRIPT = "refresh_script";
    private static final String GET_TEST_SCRIPT = "get_test_script";
    private static final String TEST_SCRIPT_TAG = "test_script_tag";
    private static final String TEST_SCRIPT = "test_script";

    private static final String GET_LOGIN_SCRIPT = "get_login_script";
    private static final String ISC_SCRIPT_EDITOR = "isc_script_editor";
    private static final String LOGIN_SCRIPT_TAG = "login_script_tag";
    private static final String LOGIN_SCRIPT = "login_script";
    private static final String FIELD = "field";
    private static final String SCRIPT = "script";
    private static final String REMARK = "remark";
    private static final String REFRESH_SCRIPT_EDITOR = "refresh_script_editor";
    private static final String TEST_SCRIPT_EDITOR = "test_script_editor";
    private static final String LOGIN_SCRIPT_EDITOR = "login_script_editor";
    private static final String REFRESH_ENV = "refresh_env";
    /**
     * Table passed to the number and index duplicate checks during save.
     */
    private static final String ISCB_CONNECTION_TABLE = "t_iscb_connection_type";

    @Override
    public void initialize() {
        super.initialize();
        // 仅管理员用户显示修改、保存按钮
        if ("admin".equals(System.getProperty("interface_center.user.type"))) {
            // Any value of the system property other than "admin", including an unset property,
            // falls to the else branch and hides both buttons.
            getView().setVisible(Boolean.TRUE, "bar_modify", "bar_save");
        } else {
            getView().setVisible(Boolean.FALSE, "bar_modify", "bar_save");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(REFRESH_ENV);
        // The three editor keys are TextEdit controls; click handles only these, and it ignores
        // other sources.
        this.addClickListeners(LOGIN_SCRIPT_EDITOR, TEST_SCRIPT_EDITOR, REFRESH_SCRIPT_EDITOR);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object src = evt.getSource();
        if (src instanceof TextEdit) {
            // Each branch sends the current remark and script as the editor's starting content,
            // plus the field key, and uses a distinct action id so closedCallBack knows which
            // field set to update.
            TextEdit edit = (TextEdit) src;
            HashMap<String, Object> params = new HashMap<>();
            String key = edit.getKey();
            if (LOGIN_SCRIPT_EDITOR.equals(key)) {
                params.put(REMARK, getModel().getValue(LOGIN_SCRIPT));
                params.put(SCRIPT, getModel().getValue(LOGIN_SCRIPT_TAG));
                params.put(FIELD, LOGIN_SCRIPT);
                FormOpener.showForm(this, ISC_SCRIPT_EDITOR, ResManager.loadKDString("登录脚本编辑", "ExternalConnectionTypeFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, GET_LOGIN_SCRIPT);
            } else if (TEST_SCRIPT_EDITOR.equals(key)) {
                params.put(REMARK, getModel().getValue(TEST_SCRIPT));
                params.put(SCRIPT, getModel().getValue(TEST_SCRIPT_TAG));
                params.put(FIELD, TEST_SCRIPT);
                FormOpener.showForm(this, ISC_SCRIPT_EDITOR, ResManager.loadKDString("测试脚本编辑", "ExternalConnectionTypeFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), params, GET_TEST_SCRIPT);
            } else if (REFRESH_SCRIPT_EDITOR.equals(key)) {
                params.put(REMARK, getModel().getValue(REFRESH_SCRIPT));
                params.put(SCRIPT, getModel().getValue(REFRESH_SCRIPT_TAG));
                params.put(FIELD, REFRESH_SCRIPT);
                FormOpener.showForm(this, ISC_SCRIPT_EDITOR, ResManager.loadKDString("会话刷新脚本编辑", "ExternalConnectionTypeFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), params, GET_REFRESH_SCRIPT);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save and modify are checked here; other operations pass through untouched.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {
            executeSave(args, operateKey);
        } else if ("modify".equals(operateKey)) {
            checkEnable(args, operateKey);
        }

    }

    /**
     * Checks run in order and each failing step cancels the save and returns, so only the first
     * failing check after the enabled check shows its message. The index is read once as a long,
     * checked for duplicates and then written back as that same value.
     */
    private void executeSave(BeforeDoOperationEventArgs args, String operateKey) {
        checkEnable(args, operateKey);
        String factoryClass = D.s(getModel().getValue(FACTORY_CLASS));
        if (!checkConnectorFactoryClassValid(factoryClass)) {
            args.setCancel(true);
            return;
        }
        //检验编码唯一性
        String id = D.s(getView().getModel().getValue("id"));
        String viewNumber = D.s(getModel().getValue("number"));
        if (InterfaceCenterUtil.checkDuplicateNumber(ISCB_CONNECTION_TABLE, id, viewNumber)) {
            args.setCancel(true);
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存%s,编码在【集成管理】->【连接管理】->【连接类型】中已存在。", "ExternalConnectionTypeFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), viewNumber));
            return;
        }
        //检验序号唯一性
        long index = D.l(getModel().getValue("index"));
        if (InterfaceCenterUtil.checkDuplicateIndex(ISCB_CONNECTION_TABLE, id, index)) {
            args.setCancel(true);
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存%1$s,顺序号(%2$s)在【集成管理】->【连接管理】->【连接类型】中已存在。", "ExternalConnectionTypeFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]), viewNumber, index));
            return;
        }
        if (!checkExitConfigForm()) {
            args.setCancel(true);
            return;
        }

        if (checkScript()) {
            args.setCancel(true);
            return;
        }

        checkExtensionScript(args);
        // Writing the long back means the stored index is exactly the value that passed the
        // duplicate check.
        getModel().setValue("index", index);

    }

    /**
     * Returns true when a form design whose number equals config_form exists under the
     * isc_cn_config template design. A missing value throws instead of returning false, which
     * aborts the save with an exception rather than a notification.
     */
    private boolean checkExitConfigForm() {


        String config_form = D.s(getModel().getValue(CONFIG_FORM));
        if (null == config_form) {
            throw new IscBizException(ResManager.loadKDString("请填写配置表单.", "ExternalConnectionTypeFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
        }
        // The lookup reads form metadata from the sys.meta route; the finally block closes the
        // connection on every path, including a query that throws.
        Connection cn = TX.getConnection("sys.meta", true);
        try {
            String sql = "SELECT top 1 fid FROM t_meta_formdesign WHERE fnumber = ? and FPARENTID = (select top 1 fid from t_meta_formdesign where FNUMBER = 'isc_cn_config')";

            List<DataRow> metas = DbUtil.executeList(cn, sql, Collections.singletonList(config_form), Collections.singletonList(Types.VARCHAR));
            // The query asks for at most one row, so a non-empty result is enough to prove the
            // form exists.
            if (metas.size() >= 1) {
                return true;
            }
            getView().showErrorNotification(String.format(ResManager.loadKDString("第三方接口：不存在标识为%s的连接配置。", "ExternalConnectionTypeFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), config_form));
            return false;
        } finally {
            DbUtil.close(cn);
        }

    }

    /**
     * Builds a FactoryManager.Item from the current number, factory class, config form and script
     * extension. This tries the configuration as it would be used and only cancels the save when
     * building fails.
     */
    private void checkExtensionScript(BeforeDoOperationEventArgs args) {

        IFormView view = getView();

        String number = D.s(getModel().getValue("number"));
        String factoryClass = D.s(getModel().getValue(FACTORY_CLASS));
        String configForm = D.s(getModel().getValue(CONFIG_FORM));
        String scriptExtension = D.s(getModel().getValue(SCRIPT_EXTENSION));

        FactoryManager.Item item = new FactoryManager.Item(number, factoryClass, configForm, scriptExtension);
        Object factory = item.getFactory();

        // A failure comes back as an Exception object in place of the factory. Its text is put in
        // the message, for example type "abc" gives a tip naming "abc" and that exception's text.
        if (factory instanceof Exception) {
            view.showTipNotification(String.format(ResManager.loadKDString("类型为：%1$s的连接类型保存失败，原因：%2$s", "ExternalConnectionTypeFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]), number, D.s(factory)));
            args.setCancel(true);
        }
    }

    /**
     * Returns true when the save must be blocked, the opposite sense of the other checks. For an
     * ExtensibleConnectionFactory subtype with an empty test script tag, msg becomes that one
     * message plus '。' and is shown. Other factory classes always return false.
     */
    private boolean checkScript() {
        try {
            Class<?> clazz = ReflectionUtil.getClass(D.s(getModel().getValue(FACTORY_CLASS)));
            if (ExtensibleConnectionFactory.class.isAssignableFrom(clazz)) {
                //必须配置的脚本
                StringBuilder msg = new StringBuilder();
                if (StringUtil.isEmpty(D.s(getModel().getValue(TEST_SCRIPT_TAG)))) {
                    if (msg.length() > 0) {
                        msg.append(", ");
                    }
                    msg.append(ResManager.loadKDString("服务器状态测试脚本为空", "ExternalConnectionTypeFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                }

                if (msg.length() > 0) {
                    msg.append('。');
                    getView().showMessage(msg.toString());
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Class lookup failures here also block the save, since true means stop.
            getView().showErrorNotification(String.format(ResManager.loadKDString("根据连接器工厂类路径未找到该类，错误信息：%s", "ExternalConnectionTypeFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()));
            return true;
        }


    }

    /**
     * When enable is 1 the operation is cancelled and a Yes/No confirm with callback id "disable"
     * is shown. The text differs only by whether the key is save or modify.
     */
    private void checkEnable(BeforeDoOperationEventArgs args, String operateKey) {
        // 连接类型启用时需先禁用才能保存或修改
        if (D.l(getModel().getValue("enable")) == 1) {
            getView().showConfirm("save".equals(operateKey) ? ResManager.loadKDString("连接类型禁用后才能保存，是否禁用？", "ExternalConnectionTypeFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]) : ResManager.loadKDString("连接类型禁用后才能修改，是否禁用？", "ExternalConnectionTypeFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0])
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener("disable", this));
            args.setCancel(true);
        }
    }

    /**
     * Acts only on a non-null, successful result. Both refresh_env and enable reset the
     * DatabaseType environment so later connections use the new settings. Save and modify put the
     * view back into edit status.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取操作Key
        String operateKey = args.getOperateKey();
        //获取执行结果
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("refresh_env".equals(operateKey)) {
                // 重置连接环境
                DatabaseType.resetEnvironment();
                getView().showSuccessNotification(ResManager.loadKDString("刷新环境成功。", "ExternalConnectionTypeFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
            } else if ("save".equals(operateKey) || "modify".equals(operateKey)) {
                getView().setStatus(OperationStatus.EDIT);
            } else if ("enable".equals(operateKey)) {
                // 重置连接环境
                DatabaseType.resetEnvironment();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The editor form is expected to return a map keyed by remark and script; a null or empty
        // map means the editor was closed without data and nothing changes.
        Map<String, Object> params = (Map<String, Object>) e.getReturnData();
        if (params == null || params.isEmpty()) {
            return;
        }
        if (GET_LOGIN_SCRIPT.equals(actionId)) {
            // The remark goes to both the stored script field and its editor display box, and the
            // script body goes to the tag field. This is the reverse of the mapping click used to
            // open the editor.
            getModel().setValue(LOGIN_SCRIPT, params.get(REMARK));
            getModel().setValue(LOGIN_SCRIPT_TAG, params.get(SCRIPT));
            getModel().setValue(LOGIN_SCRIPT_EDITOR, params.get(REMARK));

        } else if (GET_TEST_SCRIPT.equals(actionId)) {
            getModel().setValue(TEST_SCRIPT, params.get(REMARK));
            getModel().setValue(TEST_SCRIPT_TAG, params.get(SCRIPT));
            getModel().setValue(TEST_SCRIPT_EDITOR, params.get(REMARK));
        } else if (GET_REFRESH_SCRIPT.equals(actionId)) {
            getModel().setValue(REFRESH_SCRIPT, params.get(REMARK));
            getModel().setValue(REFRESH_SCRIPT_TAG, params.get(SCRIPT));
            getModel().setValue(REFRESH_SCRIPT_EDITOR, params.get(REMARK));
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (FACTORY_CLASS.equals(name)) {
            // The new value is read from the change set, so visibility and validation follow the
            // edit as it is made.
            checkConnectorFactoryClassValid(D.s(e.getChangeSet()[0].getNewValue()));
        } else if (CONFIG_FORM.equals(name)) {
            String form = D.s(getModel().getValue(CONFIG_FORM));
            // A form whose parent is not isc_cn_config is rejected by clearing the field and
            // showing a message.
            if (!"isc_cn_config".equals(InterfaceCenterUtil.getParentForm(form))) {
                getModel().setValue(CONFIG_FORM, "");
                getView().showMessage(ResManager.loadKDString("配置表单错误，只能使用继承了[isc_cn_config]模板的表单界面", "ExternalConnectionTypeFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        // Copies each stored remark into its editor display box before the form is shown.
        getModel().setValue("login_script_editor", getModel().getValue(LOGIN_SCRIPT));
        getModel().setValue("test_script_editor", getModel().getValue(TEST_SCRIPT));
        getModel().setValue("refresh_script_editor", getModel().getValue(REFRESH_SCRIPT));
        // An empty factory class defaults to WebApiConnectionFactory.
        if (StringUtil.isEmpty(D.s(getModel().getValue(FACTORY_CLASS)))) {
            getModel().setValue(FACTORY_CLASS, "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory");
        }
        // Clears the dirty flag so the values set above do not count as user changes when the
        // record is opened.
        getModel().setDataChanged(false);

        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String appid = D.s(parentView.getFormShowParameter().getAppId());
            // When the parent view belongs to the iscb app, the modify button is hidden regardless
            // of the admin setting made in initialize.
            if ("iscb".equals(appid)) {
                getView().setVisible(Boolean.FALSE, "bar_modify");
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data is bound so control visibility matches the loaded factory class.
        checkConnectorFactoryClassValid(D.s(getModel().getValue(FACTORY_CLASS)));
    }

    /**
     * Validates a factory class name and sets script control visibility as a side effect. An empty
     * name hides the script controls and returns false. A class that implements neither
     * ConnectionFactory nor MessageQueueServerFactory returns false with an error. A message-queue
     * factory whose number matches a default MQ item also fails. Otherwise script controls are
     * shown only for ExtensibleConnectionFactory subtypes, and the method returns true.
     */
    private boolean checkConnectorFactoryClassValid(String className) {
        if (StringUtil.isEmpty(className)) {
            // 工厂类为空时，隐藏登录脚本、测试脚本、刷新脚本、脚本扩展四个控件
            getView().setVisible(Boolean.FALSE, LOGIN_SCRIPT_EDITOR, TEST_SCRIPT_EDITOR, REFRESH_SCRIPT_EDITOR, SCRIPT_EXTENSION);
            return false;
        }
        try {
            // A name that cannot be resolved to a class lands in the catch below, which shows an
            // error and returns false.
            Class<?> factoryClazz = ReflectionUtil.getClass(className);
            if (!ConnectionFactory.class.isAssignableFrom(factoryClazz)
                    && !MessageQueueServerFactory.class.isAssignableFrom(factoryClazz)) {
                String text = String.format(ResManager.loadKDString("连接器工厂类必须实现业务系统接口（%1$s）或消息服务器接口（%2$s）", "ExternalConnectionTypeFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), ConnectionFactory.class.getName(), MessageQueueServerFactory.class.getName());
                getView().showErrorNotification(text);
                return false;
            }
            // 验证mq连接环境是否存在重名编码
            if (MessageQueueServerFactory.class.isAssignableFrom(factoryClazz)) {
                // The number is checked against the built-in MQ entries, so a custom MQ type
                // cannot reuse one of those codes.
                String number = D.s(getModel().getValue("number"));
                if (existMqNumber(number)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s: “编码”已存在，请修改。", "ExternalConnectionTypeFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), number));
                    return false;
                }
            }

            // 只有扩展连接工厂类才需要输入脚本
            getView().setVisible(ExtensibleConnectionFactory.class.isAssignableFrom(factoryClazz),
                    LOGIN_SCRIPT_EDITOR, TEST_SCRIPT_EDITOR, REFRESH_SCRIPT_EDITOR, SCRIPT_EXTENSION, LOGIN_SCRIPT, TEST_SCRIPT, REFRESH_SCRIPT, SCRIPT_EXTENSION);
            // A plain ConnectionFactory subtype reaches here with its script controls hidden, and
            // it still counts as valid.
            return true;
        } catch (Exception e1) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("根据连接器工厂类路径未找到该类，错误信息：%s", "ExternalConnectionTypeFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]), e1.getMessage()));
            return false;
        }
    }

    /**
     * Linear scan of the default MQ combo items. A null number never matches, because the
     * comparison calls equals on each item's value.
     */
    private boolean existMqNumber(String number) {
        for (ComboItem comboItem : InitBindDataUtil.getDefaultMq()) {
            if (comboItem.getValue().equals(number)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer to the "disable" confirm from checkEnable acts. The user must then
        // repeat the save or modify, since the original operation was already cancelled.
        if ("disable".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // Runs the disable operation and returns the view to edit status so the record can be
            // changed.
            getView().invokeOperation("disable");
            getView().setStatus(OperationStatus.EDIT);
        }
    }

}
