/*
 * Handles toolbar operations on the list of isc_dataset_schema records once each operation has
 * run, dispatching on the operation key. Export reloads the records that succeeded and hands them
 * to the export utility. Publish reloads them, parses each record's stored tree definition,
 * validates it, publishes it and marks the record enabled. Other keys open import or conversion
 * forms, and closedCallBack reacts when those forms close, using the action ids they were opened
 * with, such as get_meta.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

public class DataSetSchemaListPlugin extends AbstractListPlugin {
	
	/**
	 * Entity key used for loading records, for the data entity type lookup and for the import and
	 * export forms.
	 */
	private static final String ENTITY_NAME = "isc_dataset_schema";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only ids from getSuccessPkIds are loaded, so records whose operation failed are left out
        // of the export.
        if ("exportdataset".equalsIgnoreCase(operateKey)) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
            ExportAndImportFormUtil.export(this.getView(), dObjects);
        }
        // Unlike the other keys, this one is compared case-sensitively.
        if ("importdataset".equals(operateKey)) {
           FormOpener.openImportForm(this, this.getView(), ENTITY_NAME);
        }
        if ("exportzip".equalsIgnoreCase(operateKey)) {
            ExportUtil.showExportForm(this, args, ENTITY_NAME);
        }
        if ("bar_publish".equalsIgnoreCase(operateKey)) {
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
            // Records are published one at a time. A missing definition, an unparsable definition
            // or a node that fails validation returns from the whole method, so later records are
            // skipped and no success notification appears. An exception from publishing or saving
            // is only shown, and the loop goes on to the next record.
            for(DynamicObject dObject : dObjects) {
                DynamicObject dataSource = dObject.getDynamicObject("data_source");
                String jsonEditer = D.s(dObject.get("fdefine_json_tag"));
                String fullName = D.s(dObject.get("full_name"));
                if (jsonEditer == null) {
                    getView().showErrorNotification(ResManager.loadKDString("该数据集方案未进行定义方案，请编辑", "DataSetSchemaListPlugin_0", "isc-iscb-platform-formplugin"));
                    return;
                }
                TreeNode rootNode;
                try {
                    // fdefine_json_tag is parsed back into a TreeNode tree, and the root's id is
                    // passed on below as rootNodeNum.
                    rootNode = SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("数据结构定义解析失败，原因为：%s", "DataSetSchemaListPlugin_6", "isc-iscb-platform-formplugin"), e.getMessage()),
                            ShowStackTraceUtil.getErrorMsg(e));
                    return;
                }
                String metaType = D.s(dObject.get("meta_type"));
                if(isIllegal(rootNode)) {
                    return;
                }

                Map<String, String> rootNodeMap = new HashMap<>(2);
                rootNodeMap.put("rootNodeNum", rootNode.getId());
                rootNodeMap.put("rootNodeFullName", fullName);
                try {
                    DataSetSchemaPlugin.publishDataSetSchema(rootNode, dataSource, metaType, fullName, true, rootNodeMap);
                    // The record is saved only when enable is not already "2", so republishing an
                    // enabled schema writes nothing back.
                    if(!"2".equals(dObject.get("enable"))) {
                        dObject.set("enable", "2");
                        SaveServiceHelper.save(new DynamicObject[]{dObject});
                    }
                } catch (Exception e){
                    FormOpener.showErrorMessage(getView(), e);
                }
            }

            getView().showSuccessNotification(ResManager.loadKDString("发布成功！", "DataSetSchemaListPlugin_2", "isc-iscb-platform-formplugin"));
        }

        if ("frommetadata".equalsIgnoreCase(operateKey)) {
			Map<String, Object> params = new HashMap<>();
            FormOpener.showForm(this,"isc_import_meta2dataset", null, params, "get_meta");
		}
		if ("fromjson".equalsIgnoreCase(operateKey)) {
			Map<String, Object> params = new HashMap<>();
			params.put("entityName", "isc_dataset_schema");
			FormOpener.showForm(this,"isc_import_json2dataset", null, params, null);
		}
    }

    /**
     * Returns true when checkNonstandardNode reports a node, after showing a tip with that node's
     * id; the tip says a name or data type is missing.
     */
    private boolean isIllegal(TreeNode rootNode) {
        TreeNode checkErrorNode = DataSetSchemaEditerPlugin.checkNonstandardNode(rootNode);
        if (checkErrorNode != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("数据集方案定义中节点: %s 未填写名称或数据类型请修改！",
                    "DataSetSchemaListPlugin_7", "isc-iscb-platform-formplugin"), checkErrorNode.getId()));
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing a form with action id importschema refreshes the list. For get_meta, which the
        // frommetadata branch sets, success is reported only when the returned map has importMeta
        // equal to the string "true". The view is updated either way, even when no data came back.
        if (StringUtils.equals(evt.getActionId(), "importschema")) {
            this.getView().invokeOperation("refresh");
        }
        if (StringUtils.equals(evt.getActionId(), "get_meta")) {
            Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
            if(params != null && "true".equals(params.get("importMeta"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功！", "DataSetSchemaListPlugin_5", "isc-iscb-platform-formplugin"));
            }
            this.getView().updateView();
        }
    }
}
