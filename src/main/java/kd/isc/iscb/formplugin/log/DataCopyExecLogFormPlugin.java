/*
 * Backs the detail form for one data-copy execution log. Before binding, it loads the log and its
 * integration scheme and fills the message field and the source and target data editors, cutting
 * any text longer than 102400 characters and adding a notice. When the message mentions conversion
 * rules, it parses the failed-rule blocks into the rule_entity grid, colours their target values
 * and switches to that tab. Hyperlink clicks in that grid open either the referenced value
 * conversion rule or a help page chosen by rule type. The download operation puts a JSON summary
 * and the full message into a text file, served through a temporary cache URL.
 */
package kd.isc.iscb.formplugin.log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyExecLogFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    //转换规则文档路径
    private static final String MAPPING_URL = "https://help.example/article/350577993002859776";
    /**
     * Help pages opened from the op column. SQL rules get the query-failure page only when the
     * error text mentions a data query failure, and DEFAULT_URL covers the java and unknown rule
     * types.
     */
    private static final String SQL_QUERY_FAILURE_URL = "https://help.example/article/350571330452221696";
    private static final String SQL_URL = "https://help.example/article/350392249206627072";
    private static final String AUTO_URL = "https://help.example/article/350591661988795392";
    private static final String SCRIPT_URL = "https://help.example/article/357454534597788160";
    private static final String COMPOSITE_URL = "https://help.example/article/357456803732458240";
    private static final String TLB_URL = "https://help.example/article/356129999214033152";
    private static final String DEFAULT_URL = "https://help.example/article/350300853158206208";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check on close. Binding writes to the model (message_tag,
        // rule_entity rows), and closing should not ask the user to save those values.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getView().getModel();
        long logId = D.l(model.getDataEntity().getPkValue());
        Object dataCopySchema = model.getValue("data_copy_schema");
        // The log data and message are shown only when the scheme reference resolves to an object;
        // otherwise the editors stay empty.
        if (dataCopySchema instanceof DynamicObject) {
            //日志详情、数据
            showMessage(model, logId, (DynamicObject) dataCopySchema);
        }
        //数据转换异常详情列表
        String message = D.s(getModel().getValue("message_tag"));
        // Read after showMessage, which may already have replaced message_tag with a truncated
        // copy, so the rule parsing sees at most 102400 characters plus the notice. The rule tab
        // is shown only when this marker text is present.
        boolean needShowRuleTab = message != null && message.contains("转换规则（");
        getView().setVisible(needShowRuleTab, "rule_tab");

        if (needShowRuleTab) {
            try {
                showErrorRuleInfo(message);
                Tab tabCtrl = getView().getControl("tabap");
                tabCtrl.activeTab("rule_tab");
            } catch (Exception exception) {
                getView().setVisible(Boolean.FALSE, "rule_tab");
                getView().showMessage(ResManager.loadKDString("无法获取值转换异常详情列表", "DataCopyExecLogFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(exception), MessageTypes.Default);
            }
        }
    }

    private void showErrorRuleInfo(String message) {
        //获取出错的规则列表
        LinkedList<ConvertRuleExceptionItem> failed_rule = getFailedRuleList(message);
        //将异常信息放入
        setRuleEntity(failed_rule);
    }

    /**
     * Messages separate entries with a blank CRLF line. A block counts as a failed rule only if it
     * holds both the target-field phrase and the conversion-failed phrase, so other blocks in the
     * same message are skipped. Blocks keep their original order.
     */
    private LinkedList<ConvertRuleExceptionItem> getFailedRuleList(String message) {
        //转换规则不成功数据
        String[] split = message.split("\r\n\r\n");
        LinkedList<ConvertRuleExceptionItem> failed_rule = new LinkedList<>();
        for (String s : split) {
            if (s.contains("到目标单字段\"") && s.contains("\"转换失败")) {
                failed_rule.add(new ConvertRuleExceptionItem(s));
            }
        }
        return failed_rule;
    }

    /**
     * Rows are appended to the collection, and colouring runs only after every row is added so
     * that style row indexes match grid rows. updateView then pushes the new rows to the client.
     */
    private void setRuleEntity(LinkedList<ConvertRuleExceptionItem> ftdRule) {
        //向分录赋值
        DynamicObjectCollection ruleEntity = getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
        for (ConvertRuleExceptionItem ruleExceptionItem : ftdRule) {
            DynamicObject item = ruleEntity.addNew();
            item.set("src_field", ruleExceptionItem.getSrcField());
            item.set("src_value", ruleExceptionItem.getSrcValue());
            item.set("tar_field", ruleExceptionItem.getTarField());
            item.set("rule_number", ruleExceptionItem.getRuleNumber());
            item.set("rule_type", ruleExceptionItem.getRuleType());
            item.set("tar_value", ruleExceptionItem.getTarValue());
            item.set("err_msg_info", ruleExceptionItem.getErrMsgInfo());
            item.set("op", ResManager.loadKDString("查看解决建议", "DataCopyExecLogFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        }
        setFontColor(ruleEntity);
        getView().updateView("rule_entity");
    }

    /**
     * Builds one CellStyle per row, using the row's position i as its grid row, and styles only
     * the tar_value column. A value of "failure" is drawn in red, "empty" in grey, and any other
     * value gets a style with no colour set.
     */
    private void setFontColor(DynamicObjectCollection entryentity) {
        List<CellStyle> styles = new ArrayList<>(entryentity.size());
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject object = (DynamicObject) entryentity.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            //设置字体颜色的字段
            cellStyle.setFieldKey("tar_value");
            //给failure和empty的字段设置颜色
            Object className = object.get("tar_value");
            if (className.equals("failure")) {
                cellStyle.setForeColor("rgb(255,0,0)");
            } else if (className.equals("empty")) {
                cellStyle.setForeColor("#6d7278");
            }
            styles.add(cellStyle);
        }
        EntryGrid grid = getView().getControl("rule_entity");
        grid.setCellStyle(styles);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the rule_entity grid, so hyperLinkClick receives clicks from
        // its rule_number and op columns.
        EntryGrid entryGrid = this.getView().getControl("rule_entity");
        entryGrid.addHyperClickListener(this);
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //跳转详情界面
        if ("rule_number".equals(hyperLinkClickEvent.getFieldName())) {
            showViewForRule(hyperLinkClickEvent);
            //跳转对应文档界面
        } else if ("op".equals(hyperLinkClickEvent.getFieldName())) {
            // The clicked row index selects the same row's rule_type and err_msg_info, which pick
            // the help page.
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection ruleEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
            String type = ((DynamicObject) ruleEntity.get(rowIndex)).getString("rule_type");
            String errMsgInfo = ((DynamicObject) ruleEntity.get(rowIndex)).getString("err_msg_info");
            openUrl(type, errMsgInfo);
        }
    }

    private void showViewForRule(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection ruleEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
        String number = ((DynamicObject) ruleEntity.get(rowIndex)).getString("rule_number");
        // Looks the rule up by the number parsed from the message. If nothing matches, a tip lists
        // two possible causes and nothing is opened.
        DynamicObject rule = DynamicObjectCacheProxy.getByNumber("isc_value_conver_rule", number);
        if (rule == null) {
            getView().showTipNotification(ResManager.loadKDString("打开值转换失败，原因：", "DataCopyExecLogFormPlugin_33", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + String.format(ResManager.loadKDString("1. 编码为【%s】的值转换规则在系统中不存在。", "DataCopyExecLogFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{number}) + "\n" + ResManager.loadKDString("2. 原编码中存在特殊字符，导致解析失败，请到【日志详情】页签下复制该异常值转换编码，到对应值转换规则列表中搜索。", "DataCopyExecLogFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // Passes the failing source value to the opened rule form as the src_value parameter.
        Map<String, Object> params = new HashMap<>();
        params.put("src_value", ((DynamicObject) ruleEntity.get(rowIndex)).getString("src_value"));
        FormOpener.showView(this, "isc_value_conver_rule", rule.getPkValue(), params);
    }

    private void openUrl(String type, String errMsgInfo) {
        // valueOf takes the stored rule_type name as an enum constant name. For example, "sql"
        // with an error mentioning a data query failure opens SQL_QUERY_FAILURE_URL, while "java"
        // falls through to DEFAULT_URL.
        switch (RuleType.valueOf(type)) {
            case mapping:
                getView().openUrl(MAPPING_URL);
                break;
            case sql:
                if (errMsgInfo.contains("数据查询失败")) {
                    getView().openUrl(SQL_QUERY_FAILURE_URL);
                } else {
                    getView().openUrl(SQL_URL);
                }
                break;
            case auto:
                getView().openUrl(AUTO_URL);
                break;
            case script:
                getView().openUrl(SCRIPT_URL);
                break;
            case composite:
                getView().openUrl(COMPOSITE_URL);
                break;
            case tlb:
                getView().openUrl(TLB_URL);
                break;
            default:
                getView().openUrl(DEFAULT_URL);
                break;
        }
    }

    /**
     * The constant names are the rule_type strings stored in grid rows. Each constant carries a
     * multi-language display name that getName loads at call time.
     */
    public static enum RuleType {
        tlb(new MultiLangEnumBridge("常量转换", "DataCopyExecLogFormPlugin_10", "isc-iscb-platform-formplugin")),
        auto(new MultiLangEnumBridge("候选键映射", "DataCopyExecLogFormPlugin_11", "isc-iscb-platform-formplugin")),
        composite(new MultiLangEnumBridge("组合规则", "DataCopyExecLogFormPlugin_12", "isc-iscb-platform-formplugin")),
        sql(new MultiLangEnumBridge("SQL", "DataCopyExecLogFormPlugin_35", "isc-iscb-platform-formplugin")),
        script(new MultiLangEnumBridge("脚本", "DataCopyExecLogFormPlugin_13", "isc-iscb-platform-formplugin")),
        java(new MultiLangEnumBridge("Java/微服务", "DataCopyExecLogFormPlugin_14", "isc-iscb-platform-formplugin")),
        mapping(new MultiLangEnumBridge("人工映射", "DataCopyExecLogFormPlugin_15", "isc-iscb-platform-formplugin")),
        unknown(new MultiLangEnumBridge("未知", "DataCopyExecLogFormPlugin_16", "isc-iscb-platform-formplugin"));

        private final MultiLangEnumBridge name;

        private RuleType(MultiLangEnumBridge name) {
            this.name = name;
        }

        public String getName() {
            return this.name.loadKDString();
        }
    }

    /**
     * Reloads the full scheme record by the referenced key and stops early if its source or target
     * schema is missing, in which case checkSchema has already shown the error. The log itself is
     * read again from storage rather than taken from the bound model.
     */
    private void showMessage(IDataModel model, long logId, DynamicObject copySchema) {
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(copySchema.getPkValue(), "isc_data_copy");
        DynamicObject sourceSchema = dataCopy.getDynamicObject("source_schema");
        DynamicObject targetschema = dataCopy.getDynamicObject("target_schema");
        if (checkSchema(dataCopy, sourceSchema, targetschema)) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "isc_data_copy_exec_log");
        String sourceDataTag = D.s(log.getString("source_data_tag"));
        String targetDataTag = D.s(log.getString("target_data_tag"));
        String logContent = D.s(log.getString("message_tag"));
        handlerMessageView(model, logContent);
        CodeEdit sourceEdit = getView().getControl("sourceedit");
        CodeEdit targetEditor = getView().getControl("targetedit");
        handleCopyDataView(sourceDataTag, sourceEdit);
        handleCopyDataView(targetDataTag, targetEditor);
    }

    /**
     * A null or empty message leaves message_tag unchanged. A longer message is stored truncated
     * with the notice.
     */
    private void handlerMessageView(IDataModel model, String logContent) {
        if (StringUtils.isNotEmpty(logContent)) {
            if (checkCharLength(logContent)) {
                model.setValue("message_tag", logContent);
            } else {
                String stringAndTip = subStringAndConcatTip(logContent);
                model.setValue("message_tag", stringAndTip);
            }
        }
    }

    /**
     * An empty or null tag leaves the editor untouched. Otherwise the text shown comes from
     * SchemaEncryptDataUtil.getVarTag, truncated with the notice when the stored tag exceeds the
     * limit.
     */
    private void handleCopyDataView(String dataTag, CodeEdit editor) {
        if (StringUtils.isNotEmpty(dataTag)) {
            if (checkCharLength(dataTag)) {
                editor.setText(D.s(SchemaEncryptDataUtil.getVarTag(dataTag)));
            } else {
                String jsonString = D.s(SchemaEncryptDataUtil.getVarTag(dataTag));
                String stringAndTip = subStringAndConcatTip(jsonString);
                editor.setText(stringAndTip);
            }
        }
    }

    /**
     * The limit is inclusive: 102400 characters pass unchanged, while 102401 get truncated.
     */
    private boolean checkCharLength(String param) {
        return param.length() <= 102400;
    }

    private String subStringAndConcatTip(String param) {
        // Keeps the first 102400 characters, then four newlines and a localized notice telling the
        // user to download the log for the full text.
        param = param.substring(0, 102400);
        StringBuilder sb = new StringBuilder();
        sb.append(param).append("\n\n\n\n").append(ResManager.loadKDString("请注意：因内容太长，后续部分被自动截断，请下载日志用文本编辑器查看...", "DataCopyExecLogFormPlugin_36", "isc-iscb-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * Returns true when the caller should stop. The source is checked before the target, so at
     * most one error notification appears, naming the scheme number.
     */
    private boolean checkSchema(DynamicObject dataCopy, DynamicObject sourceSchema, DynamicObject targetSchema) {
        String number = dataCopy.getString("number");
        if (null == sourceSchema) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码为：【%s】的集成方案源对象缺失。", "DataCopyExecLogFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{number}));
            return true;
        }
        if (null == targetSchema) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码为：【%s】的集成方案目标对象缺失。", "DataCopyExecLogFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{number}));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("download".equals(key)) {
            // LinkedHashMap keeps the insertion order, so the keys appear in the exported JSON in
            // this order.
            Map<String, Object> log = new LinkedHashMap<>();
            Object id = getModel().getValue("id");
            log.put("log_id", id);
            log.put("data_src", this.getEncryptData(true));
            log.put("data_tar", this.getEncryptData(false));
            log.put("src_jf", this.getModel().getValue("judgefields"));
            log.put("exec_state", getModel().getValue("state"));
            log.put("trigger_number", this.getModel().getDataEntity().get("data_copy_trigger.number"));
            log.put("execution_number", this.getModel().getDataEntity().get("data_copy_execution.number"));
            log.put("log", D.s(this.getModel().getValue("message")));
            StringBuilder sb = new StringBuilder();
            // If Json2 cannot serialise the map, the map's own toString output is used, so the
            // download still proceeds.
            try {
                sb.append(Json2.toString(log));
            } catch (Exception e) {
                sb.append(log);
            }

            // The detail is loaded again from storage so the file holds the full message, not the
            // copy shown in the form, which may be truncated.
            String detail = D.s(BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "isc_data_copy_exec_log").getString("message_tag"));
            if (detail != null) {
                sb.append("\r\n\r\n").append(ResManager.loadKDString("=================日志详情=================", "DataCopyExecLogFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0])).append("\r\n").append(detail);
            }

            // A new SimpleDateFormat per call gives a second-resolution timestamp that keeps file
            // names from repeated downloads distinct.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String format = sdf.format(new Date());
            // The text is written as UTF-8 bytes and the stream is closed by try-with-resources.
            // Download permission is granted for the cached URL before it is opened. Any failure
            // is rethrown as IscBizException with the cause attached.
            try (InputStream input = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.format(ResManager.loadKDString("执行日志_%s.txt", "DataCopyExecLogFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]), format), input, 600);
                FileUtil.addDownloadPermission("isc_data_copy_exec_log", urls, getView().getFormShowParameter().getServiceAppId());
                getView().openUrl(urls);
            } catch (Exception e) {
                throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s", "DataCopyExecLogFormPlugin_41", "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()), e);
            }

        }
    }

    /**
     * src selects the source or the target side for both the schema and the data tag. A missing
     * schema on that side raises KDBizException naming the scheme number. If
     * SchemaEncryptDataUtil.getData fails, the error is logged as a warning and the raw tag is
     * returned, so the download still completes.
     */
    private Object getEncryptData(boolean src) {
        long pk = D.l(this.getModel().getValue("data_copy_schema_id"));
        DynamicObject object = DataCopySchema.get(pk);

        DynamicObject meta = src ? object.getDynamicObject("source_schema") : object.getDynamicObject("target_schema");
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为：【%s】的集成方案关联集成对象缺失。", "DataCopyExecLogFormPlugin_42", "isc-iscb-platform-formplugin", new Object[0]), object.getString("number")));
        }
        String data = D.s(src ? getModel().getValue("source_data_tag") : getModel().getValue("target_data_tag"));
        try {
            return SchemaEncryptDataUtil.getData(D.l(meta.getPkValue()), data);
        } catch (Exception e) {
            logger.warn("下载日志加密过程中失败，原因：" + e.getMessage(), e);
            return data;
        }
    }

    /**
     * The logger is created under the DataCopyTask class, so warnings from this form appear under
     * that logger name.
     */
    private static Log logger = LogFactory.getLog(DataCopyTask.class);


}
