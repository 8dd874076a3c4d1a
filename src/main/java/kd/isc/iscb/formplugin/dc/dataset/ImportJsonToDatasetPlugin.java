/*
 * Turns JSON into a TreeNode tree for one of two callers, chosen by the entityName custom
 * parameter; the JSON is either pasted into the code editor or downloaded from an uploaded file.
 * For isc_dataset_schema, the tree is rooted at TempNodeId, serialized and passed to a new dataset
 * schema form, and this form closes when that one does. For isc_body_import_editor, the tree is
 * rooted at $ISC and returned to the parent after the user confirms overwriting. Both builders
 * share innerSetNodeData and its helpers, and typeField (dataType or type) selects which builder
 * to recurse into, which type names are written and which array flag is set.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ImportJsonToDatasetPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Node data key that marks a dataset field as an array; setArrayByType sets it.
     */
    private static final String IS_MULTIPLE = "is_multiple";
    /**
     * Node data key for a dataset field's type. Passed as typeField, it also selects the dataset
     * tree shape rather than the API shape, which uses type.
     */
    private static final String DATATYPE = "dataType";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("view");
        this.addClickListeners("upload");
        this.addClickListeners("buttonap");
        // Registering as upload listener is what makes afterUpload run when a file is uploaded to
        // the attachment panel.
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded entry is a map whose url value is collected, but only the first URL is
        // downloaded, so at least one is expected. The downloaded text replaces the code editor
        // content and is not parsed until buttonap runs.
        List<String> fileUrls = new ArrayList<>(1);
        for (Object url : evt.getUrls()) {
            fileUrls.add((String) ((Map) url).get("url"));
        }
        String jsonEditer;
        try {
            jsonEditer = getJsonData(fileUrls.get(0));
        } catch (IOException e) {
            // A download failure is rethrown as IscBizException, with the URL in its message.
            throw new IscBizException(String.format(ResManager.loadKDString("方案从redis缓存%s中下载失败，无法导入！", "ImportJsonToDatasetPlugin_10", "isc-iscb-platform-formplugin"), fileUrls.get(0)), e);
        }
        CodeEdit codeEdit = this.getView().getControl("codeeditap");
        codeEdit.setText(jsonEditer);
    }

    private String getJsonData(String fileUrl) throws IOException {
        return DownLoadUtil.getData(fileUrl);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only operations raised by an AbstractOperate carry the key checked below; other sources
        // are ignored.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        Map<String, Object> returns = this.getView().getFormShowParameter().getCustomParams();
        String entityName = D.s(returns.get("entityName"));
        // For the API body editor, buttonap is cancelled here and a Yes/No confirmation is shown
        // instead, because the imported fields overwrite the existing parameters. confirmCallBack
        // builds and returns the tree only on Yes.
        if ("buttonap".equals(operateKey) && "isc_body_import_editor".equals(entityName)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ok", this);
            this.getView().showConfirm(ResManager.loadKDString("导入的Json文件将覆盖原参数内容，是否确认？", "ImportJsonToDatasetPlugin_2", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any confirmation closing with Yes triggers the import, since the callback id ok is not
        // checked; the only confirmation shown from this form is the one in beforeDoOperation.
        if (evt.getResult() == MessageBoxResult.Yes) {
            returnDataToParent();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if("buttonap".equalsIgnoreCase(operationKey)) {
            returnDataToParent();
        }
    }

    private void returnDataToParent() {
        Map<String, Object> returns = this.getView().getFormShowParameter().getCustomParams();
        String entityName = D.s(returns.get("entityName"));

        CodeEdit control = this.getView().getControl("codeeditap");
        String jsonStr = D.s(control.getText());
        // Empty editor text stops with a tip before any parsing.
        if(StringUtil.isEmpty(jsonStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入json数据", "ImportJsonToDatasetPlugin_3", "isc-iscb-platform-formplugin"));
            return;
        }

        Map<String, Object> jsonDataMap;
        try {
            // The cast sits inside the try, so JSON whose top level is not an object ends in the
            // same parse-error message as malformed text.
            jsonDataMap = (Map<String, Object>) Script.parseJson(jsonStr);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), ResManager.loadKDString("解析json内容出错，请校验！", "ImportJsonToDatasetPlugin_4", "isc-iscb-platform-formplugin"),
                    ShowStackTraceUtil.getErrorMsg(e));
            return;
        }
        // Entity names other than these two do nothing and leave the form open.
        switch (entityName) {
            case "isc_dataset_schema" :
                formatDataToDataSet(jsonDataMap);
                break;
            case "isc_body_import_editor" :
                formatDataToApiFields(jsonDataMap);
                break;
            default:
                break;
        }
    }

    private void formatDataToApiFields(Map<String, Object> jsonDataMap) {

        // The virtual root has an empty parent id and id $ISC, so top-level field ids become
        // $ISC.key. It is a non-array STRUCT. Building errors, such as an unsupported value, show
        // an error and keep this form open.
        TreeNode root = new TreeNode("", "$ISC", ResManager.loadKDString("全部", "ImportJsonToDatasetPlugin_5", "isc-iscb-platform-formplugin"));
        Map<String, Object> rootData = new HashMap<>();
        rootData.put("name", ResManager.loadKDString("全部", "ImportJsonToDatasetPlugin_5", "isc-iscb-platform-formplugin"));
        rootData.put("type","STRUCT");
        rootData.put("isArray", false);
        rootData.put("required", false);
        rootData.put("description", ResManager.loadKDString("虚拟根节点", "ImportJsonToDatasetPlugin_6", "isc-iscb-platform-formplugin"));
        rootData.put("default_value","");
        root.setData(rootData);

        try {
            jsonMapToApiTreeNode(jsonDataMap, root);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
            return;
        }
        // The serialized tree goes back under jsonEditerTag, and the form closes only after a
        // successful build.
        String jsonString = SerializationUtils.toJsonString(root);
        Map<String, Object> params = new HashMap<>();
        params.put("jsonEditerTag", jsonString);
        getView().returnDataToParent(params);
        getView().close();
    }

    private void formatDataToDataSet(Map<String, Object> jsonDataMap) {

        // TempNodeId prefixes every generated node id: key order with child lines gives
        // TempNodeId.order and TempNodeId.order.lines. dataType stays null on the root.
        TreeNode rootNode = new TreeNode("","TempNodeId", ResManager.loadKDString("导入Json文件", "ImportJsonToDatasetPlugin_7", "isc-iscb-platform-formplugin"));
        Map<String, Object> nodeData = new HashMap<>();
        nodeData.put("number", "TempNodeId");
        nodeData.put("name", ResManager.loadKDString("导入Json文件", "ImportJsonToDatasetPlugin_7", "isc-iscb-platform-formplugin"));
        nodeData.put(DATATYPE, null);
        nodeData.put("is_multiple", false);
        nodeData.put("is_distinct", false);
        rootNode.setData(nodeData);

        try {
            jsonMapToTreeNode(jsonDataMap, rootNode);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
            return;
        }

        String jsonString = SerializationUtils.toJsonString(rootNode);
        Map<String, Object> params = new HashMap<>();
        params.put("jsonEditerTag", jsonString);
        params.put("group", null);
        params.put("full_name", null);
        // The dataset_close action id ties the new schema form to closedCallBack, which closes
        // this import form when the schema form closes.
        FormOpener.showAddNew(this, "isc_dataset_schema", params, "dataset_close");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if("dataset_close".equals(action)) {
            getView().close();
        }
    }

    private void jsonMapToTreeNode(Map<String, Object> jsonDataMap, TreeNode rootNode) {
        if(jsonDataMap != null) {
            for (String jsonKey : jsonDataMap.keySet()) {
                // Keys containing $ are skipped in the dataset tree only; the API builder keeps
                // them.
                if(!jsonKey.contains("$")) {
                    TreeNode node = new TreeNode(rootNode.getId(), rootNode.getId() + "." + jsonKey, jsonKey);
                    Map<String, Object> nodeData = new HashMap<>();
                    nodeData.put("number", jsonKey);
                    nodeData.put("name", jsonKey);
                    nodeData.put(IS_MULTIPLE, false);
                    nodeData.put("is_distinct", false);
                    // set dataType by jsonKey
                    innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, DATATYPE);
                    // Children of a nested object are attached to node inside innerSetNodeData
                    // before node is added here, and nodeData is filled in before setData assigns
                    // it.
                    rootNode.addChild(node);
                    node.setData(nodeData);
                }
            }
        }
    }

    private void jsonMapToApiTreeNode(Map<String, Object> jsonDataMap, TreeNode rootNode) {
        if(jsonDataMap != null) {
            for (String jsonKey : jsonDataMap.keySet()) {
                // API fields use the key as both name and description, and get isArray only when
                // their value is a list.
                TreeNode node = new TreeNode(rootNode.getId(), rootNode.getId() + "." + jsonKey, jsonKey);
                Map<String, Object> nodeData = new HashMap<>();
                nodeData.put("name", jsonKey);
                nodeData.put("description", jsonKey);
                nodeData.put("required", false);
                nodeData.put("default_value",null);
                // set dataType by jsonKey
                innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");
                rootNode.addChild(node);
                node.setData(nodeData);
            }
        }
    }

    private void innerSetNodeData(Map<String, Object> jsonDataMap, String jsonKey, TreeNode node, Map<String, Object> nodeData, String typeField) {
        Object o = jsonDataMap.get(jsonKey);
        // Objects become STRUCT and recurse. Lists become STRUCT with the array flag, and a scalar
        // first element then overwrites STRUCT. For example, {"b":[{"c":"x"}],"d":[2],"e":[]} in
        // the dataset tree gives b a STRUCT array with child c, d an integer array and e a
        // childless STRUCT array.
        if(o instanceof Map) {
            nodeData.put(typeField, "STRUCT");
            Map<String, Object> childMap = (Map<String, Object>) jsonDataMap.get(jsonKey);
            parseNodeFromStruct(node, typeField, childMap);
        } else if(o instanceof List){
            List entrylists = (List) o;
            nodeData.put(typeField, "STRUCT");
            setDataFromList(node, nodeData, entrylists, typeField, jsonKey);
        } else {
            setDefaultType(jsonKey, nodeData, typeField, o);
        }
    }

    private void parseNodeFromStruct(TreeNode node, String typeField, Map<String, Object> childMap) {
        if(DATATYPE.equals(typeField)) {
            jsonMapToTreeNode(childMap, node);
        } else if("type".equals(typeField)) {
            jsonMapToApiTreeNode(childMap, node);
        }
    }

    private void setDefaultType(String jsonKey, Map<String, Object> nodeData, String typeField, Object o) {
        // Integer maps to integer for datasets but to int for API fields, and null counts as
        // string. Any other value, such as a list nested directly in a list, throws
        // IllegalArgumentException naming the key and value, which the formatData methods show as
        // an error.
        if(o instanceof Integer) {
            if(DATATYPE.equals(typeField)) {
                nodeData.put(typeField, "integer");
            } else if("type".equals(typeField)) {
                nodeData.put(typeField, "int");
            }
        } else if(o instanceof Boolean) {
            nodeData.put(typeField, "boolean");
        } else if(o == null || o instanceof String) {
            nodeData.put(typeField, "string");
        } else  if (o instanceof Long) {
            nodeData.put(typeField, "long");
        } else if(o instanceof Double) {
            nodeData.put(typeField, "double");
        } else if(o instanceof BigDecimal) {
            nodeData.put(typeField, "decimal");
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("该json数据解析后无法进行匹配，字段%1$s:%2$s内容有误，请修改！", "ImportJsonToDatasetPlugin_11", "isc-iscb-platform-formplugin"), jsonKey, o));
        }
    }

    private void setDataFromList(TreeNode node, Map<String, Object> nodeData, List entrylists, String typeField, String jsonKey) {
        setArrayByType(nodeData, typeField);
        if(!entrylists.isEmpty()) {
            // Only the first element decides the element type and children; later elements are not
            // inspected.
            Object list = entrylists.get(0);
            if(list instanceof Map) {
                parseNodeFromStruct(node, typeField, (Map<String, Object>) list);
            } else {
                setDefaultType(jsonKey, nodeData, typeField, list);
            }
        }
    }

    private void setArrayByType(Map<String, Object> nodeData, String typeField) {
        if(DATATYPE.equals(typeField)) {
            // Dataset nodes use is_multiple, while API nodes use isArray.
            nodeData.put(IS_MULTIPLE, true);
        } else if("type".equals(typeField)) {
            nodeData.put("isArray", true);
        }
    }
}
