/*
 * Runs the dialog that starts a data file import or export job for one trigger record, driven by
 * the custom show parameters for action, trigger id and file type. On bind, export fills the
 * parameter grid from the trigger and hides the upload areas, while import shows only the upload
 * pane for the requested type. Upload and remove events keep a JSON list of uploaded files in the
 * page cache, and the execute operation reads it. Before execute, the parameters and any import
 * files are checked. A file-type mismatch opens a confirm box, and its Yes answer leads into the
 * same execute() path that follows the operation.
 */
package kd.isc.iscb.formplugin.dc.file;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileType;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class DataFileParamPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Page cache key for the JSON list of uploaded file maps with keys file_url, file_size,
     * file_name and file_type; uploadFiles adds upload_url to these maps in memory before they are
     * bound.
     */
    private static final String URL_LIST = "url_list";
    /**
     * Custom parameter key whose value is the DataFileAction constant name, resolved with valueOf
     * wherever the action is needed.
     */
    private static final String ACTION = "dataFileAction";
    private static final String TRIGGER_ID = "triggerId";
    /**
     * Callback id that links the mismatch confirm box raised in isSystemSuitable to
     * confirmCallBack.
     */
    private static final String EXECUTE_CALLBACK = "execute_callback";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // An empty parameter map leaves the form as designed, with nothing filled and no pane
        // hidden.
        if (!params.isEmpty()) {
            DataFileAction action = DataFileAction.valueOf(D.s(params.get(ACTION)));
            if (DataFileAction.EXPORT == action) {
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get(TRIGGER_ID),
                        action.getTriggerFormId());
                // Export parameters are built from the trigger, the current data entity and the
                // show parameters; the parameter pane stays visible only when at least one row
                // results.
                this.getModel().setValue("params_entryentity",
                        DataCopyTask.createParams(trigger, this.getModel().getDataEntity(), params));
                this.getView().updateView("params_entryentity");
                this.getView().setVisible(!this.getModel().getEntryEntity("params_entryentity").isEmpty(),
                        new String[] {"params_pane"});

                this.getView().setVisible(Boolean.FALSE, "filecontainer");
                this.getView().setVisible(Boolean.FALSE, "template_pane");
            } else {
                this.getView().setVisible(Boolean.FALSE, "params_pane");

                // Any type other than json, xlsx or csv, including a missing one, falls to the
                // last branch and leaves only the xls pane shown.
                if ("json".equals(D.s(params.get("type")))) {
                    this.getView().setVisible(Boolean.FALSE, "import_xlsx_pane", "import_csv_pane", "import_xls_pane");
                } else if ("xlsx".equals(D.s(params.get("type")))) {
                    this.getView().setVisible(Boolean.FALSE, "import_json_pane", "import_csv_pane", "import_xls_pane");
                } else if ("csv".equals(D.s(params.get("type")))) {
                    this.getView().setVisible(Boolean.FALSE, "import_xlsx_pane", "import_json_pane", "import_xls_pane");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "import_xlsx_pane", "import_csv_pane", "import_json_pane");
                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加监听
        AttachmentPanel jsonPanel = this.getView().getControl("import_json_pane");
        // All four panes report to this plugin, so afterUpload and afterRemove maintain one shared
        // cached list whichever pane was used.
        jsonPanel.addUploadListener(this);
        AttachmentPanel excelPanel = this.getView().getControl("import_xlsx_pane");
        excelPanel.addUploadListener(this);
        AttachmentPanel csvPanel = this.getView().getControl("import_csv_pane");
        csvPanel.addUploadListener(this);
        AttachmentPanel xlsPanel = this.getView().getControl("import_xls_pane");
        xlsPanel.addUploadListener(this);
        
        addClickListeners("download_template");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operationKey = operate.getOperateKey();

        if (operationKey.equalsIgnoreCase("execute")) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            DataFileAction action = DataFileAction.valueOf(D.s(params.get(ACTION)));

            // Parameter rows are validated first for both actions; a failure cancels the operation
            // before any file check.
            if (!CommonPluginUtil.checkParamEntry(this, getModel(), getView())) {
                evt.setCancel(true);
                return;
            }

            if (action == DataFileAction.IMPORT) {
                // 没有文件上传
                String urlStr = D.s(this.getPageCache().get(URL_LIST));
                // Null means nothing was ever uploaded, while "[]" appears after every uploaded
                // file was removed, because afterRemove stores the emptied list instead of
                // dropping the key.
                if (urlStr == null || "[]".equals(urlStr)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传文件或者等待文件上传完成。",
                        "DataFileParamPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                @SuppressWarnings("unchecked")
                List<Map<String, String>> url_list = (List<Map<String, String>>)Json.toObject(urlStr);

                // 判断文件类型和数据源类型是否匹配
                if (!isSystemSuitable(url_list)) {
                    // The cancel only stops this pass; the confirm box opened by isSystemSuitable
                    // can still reach execute() through confirmCallBack.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operationKey = evt.getOperateKey();

        if (operationKey.equalsIgnoreCase("execute")) {
            execute();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // Only a Yes on the mismatch box resumes; No leaves the dialog open with its uploads
        // intact.
        if (EXECUTE_CALLBACK.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            execute();
        }
    }

    /**
     * Loads the trigger, creates a job from the grid parameters and, for import, persists and
     * attaches the cached files. It then starts the job, opens the job form in view status in
     * place of this one and closes the dialog. Any exception, including an upload failure from
     * uploadFiles, is caught here and shown with its stack trace.
     */
    private void execute() {
        try {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            DataFileAction action = DataFileAction.valueOf(D.s(params.get(ACTION)));
            DynamicObject trigger =
                BusinessDataServiceHelper.loadSingle(params.get(TRIGGER_ID), action.getTriggerFormId());

            // 创建JOB的数据单据，并检查trigger下是否有未完成的JOB
            DynamicObject job = DataFileUtils.createDataFileJob(trigger, CommonPluginUtil
                .buildParamMap(this.getModel().getEntryEntity("params_entryentity")),
                DataFileUtils.InitType.MANUAL, action);

            // A null job ends here with a tip shown for 2000 ms, and nothing is uploaded or
            // started.
            if (job == null) {
                this.getView()
                    .showTipNotification(String.format(
                        ResManager.loadKDString("本%s任务正在执行，必须结束后才能再次执行。", "DataFileParamPlugin_7",
                            "isc-iscb-platform-formplugin", new Object[0]),
                        action.getName()), 2000);
                return;
            }

            // 上传文件并绑定附件
            if (action == DataFileAction.IMPORT) {
                String urlStr = D.s(this.getPageCache().get(URL_LIST));
                @SuppressWarnings("unchecked")
                List<Map<String, String>> url_list = (List<Map<String, String>>)Json.toObject(urlStr);
                // Order matters because uploadFiles writes upload_url into the same maps that
                // bindingAttachments then receives for the job's primary key.
                uploadFiles(url_list);
                DataFileUtils.bindingAttachments(url_list, job.getPkValue());
            }

            action.startJob(job);
            BillShowParameter param = new BillShowParameter();
            param.setFormId(action.getJobFormId());
            param.setPkId(D.s(job.getPkValue()));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setStatus(OperationStatus.VIEW);
            param.setCustomParam("disable_view_trace", false);
            // The parent is set to this dialog's parent page, since the dialog itself is closed
            // right after showing the job form.
            param.setParentPageId(this.getView().getParentView().getPageId());
            this.getView().showForm(param);

            this.getView().close();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e.getMessage(), ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    /**
     * 上传文件后的事件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Adds each file from the event to the cached list, starting a new list on the first
        // upload. The list is parsed from and re-serialized to the page cache on every event. For
        // example, one file uploaded in each of two separate events leaves a list of two maps.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            List<Map<String, String>> url_list;
            if (this.getPageCache().get(URL_LIST) == null) {
                url_list = new ArrayList<>(urls.length);
            } else {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> url_list_cache =
                    (List<Map<String, String>>)Json.toObject(this.getPageCache().get(URL_LIST));
                url_list = url_list_cache;
            }

            for (Object urlObj : urls) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>)urlObj;
                Map<String, String> urlMap = new HashMap<>();
                urlMap.put("file_url", D.s(map.get("url")));
                urlMap.put("file_size", D.s(map.get("size")));
                urlMap.put("file_name", D.s(map.get("name")));
                urlMap.put("file_type", D.s(map.get("type")));
                url_list.add(urlMap);
            }
            this.getPageCache().put(URL_LIST, Json.toString(url_list));
        }
    }

    /**
     * 删除文件后的事件
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // A removal before any upload has nothing to update.
            if (this.getPageCache().get(URL_LIST) == null) {
                return;
            } else {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> url_list =
                    (List<Map<String, String>>)Json.toObject(this.getPageCache().get(URL_LIST));

                Set<String> removeUrls = new HashSet<>(urls.length);
                for (Object urlObj : urls) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>)urlObj;
                    removeUrls.add(D.s(map.get("url")));
                }

                // Files are matched by file_url, so every cached entry with a removed url is
                // dropped.
                url_list.removeIf(urlMap -> removeUrls.contains(urlMap.get("file_url")));
                this.getPageCache().put(URL_LIST, Json.toString(url_list));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object src = evt.getSource();
        // Only the download_template label is handled, and only when the action is import.
        if (src instanceof Label && "download_template".equals(((Label)src).getKey())) {

            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            DataFileAction action = DataFileAction.valueOf(D.s(params.get(ACTION)));
            if (action == DataFileAction.IMPORT) {

                DataFileType type = DataFileType.valueOf(D.s(params.get("type")).toUpperCase());
                DynamicObject trigger =
                    BusinessDataServiceHelper.loadSingle(params.get(TRIGGER_ID), action.getTriggerFormId(), "id,file_schema");
                // The trigger is loaded with just id and file_schema, and the schema is then
                // loaded in full by its id under the action's form id.
                Object schemaId = trigger.get("file_schema_id");
                DynamicObject fileSchema = BusinessDataServiceHelper.loadSingle(schemaId, action.getFormId());
                try {
                    DataFileUtils.downloadTemplate(this.getView(), type, fileSchema);
                } catch (Exception e) {
                    FormOpener.showErrorMessage(this.getView(),
                        ResManager.loadKDString("模板文件下载失败。", "DataFileParamPlugin_3",
                            "isc-iscb-platform-formplugin", new Object[0]),
                        ShowStackTraceUtil.getErrorMsg(e));
                }
            }
        }
    }

    /**
     * Copies each file from the temporary file cache to the file server and stores the returned
     * address as upload_url on its map. The loading mask is hidden on success and also before the
     * first failure is rethrown as IscBizException, which stops the loop.
     */
    private void uploadFiles(List<Map<String, String>> url_list) {
        // 打开loading窗
        this.getView().showLoading(new LocaleString(ResManager
            .loadKDString("正在上传文件...", "DataFileParamPlugin_4", "isc-iscb-platform-formplugin", new Object[0])));

        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<String, String> urlMap : url_list) {
            // Try-with-resources closes each cached stream whether or not the upload succeeds.
            try (InputStream input = downLoad.getInputStream(urlMap.get("file_url"))) {
                String url = DataFileUtils.uploadFileToServer(input, urlMap.get("file_name"));
                urlMap.put("upload_url", url);
            } catch (Exception e) {
                this.getView().hideLoading();
                throw new IscBizException(ResManager.loadKDString("将缓存文件持久化到文件服务器失败",
                    "DataFileParamPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), e);
            }
        }

        this.getView().hideLoading();
    }

    /**
     * Validates every uploaded file against the schema's group_id using the DataFileType for the
     * requested type, collecting each failure as a "name ： message" line rather than stopping at
     * the first. For example, with three files of which two fail, the confirm box lists two lines
     * and the method returns false.
     */
    private boolean isSystemSuitable(List<Map<String, String>> url_list) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        DataFileAction action = DataFileAction.valueOf(D.s(params.get(ACTION)));
        String type = D.s(params.get("type"));
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get(TRIGGER_ID),
            action.getTriggerFormId(), "id,file_schema");
        DynamicObject fileSchema = trigger.getDynamicObject("file_schema");

        StringBuilder mes = new StringBuilder();
        for (Map<String, String> urlMap : url_list) {
            String file_url = urlMap.get("file_url");
            try {
                DataFileType.valueOf(type.toUpperCase()).validateFile(fileSchema.get("group_id"), file_url);
            } catch (Exception e) {
                mes.append(urlMap.get("file_name")).append(" ： ").append(e.getMessage()).append("\r\n");
            }
        }

        if (mes.length() > 0) {
            this.getView().showConfirm(
                ResManager.loadKDString(
                    "以下导入文件的系统类型与数据源对应连接类型不一致，请注意可能使导入对象数据产生错误或带来其他不良影响，是否继续？",
                    "DataFileParamPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
                mes.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(EXECUTE_CALLBACK));

            return false;
        }
        return true;
    }

}
