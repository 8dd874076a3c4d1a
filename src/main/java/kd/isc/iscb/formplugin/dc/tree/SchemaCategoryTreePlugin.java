/*
 * Form plugin for a single schema category. After binding, it presets the parent from the
 * schema_category_id parameter and hides buttonap1 for preset categories. On save it cancels with
 * a tip when the parent is preset, or when another category under the same parent already uses the
 * same number or name. The checks run in that order and stop at the first failure, so only one tip
 * appears.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class SchemaCategoryTreePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object nodeId = customParams.get("schema_category_id");
        if (!ObjectUtils.isEmpty(nodeId)) {
            // When the parameter is given, the new category starts under that node.
            view.getModel().setValue("parent", nodeId);
        }
        boolean preset = D.x(getModel().getValue("preset"));
        if (preset) {
            view.setVisible(Boolean.FALSE, new String[] { "buttonap1" });
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            String number = D.s(getModel().getValue("number"));
            String name = D.s(getModel().getValue("name"));
            // A parent id of 0 skips the preset check, and duplicates are then looked for among
            // categories whose parent_id is 0.
            long parentId = D.l(getModel().getValue("parent_id"));
            if(parentId == 0){
            }else{
            	if(isPreset(args,parentId)){
            		return;
            	}
            }
            //验证编码是否重复
            if(isValid(args,new QFilter("number", "=", number),parentId)){
        		return;
        	}
            //验证名称字段是否重复
            if(isValid(args,new QFilter("name", "=", name),parentId)){
        		return;
        	}

		}
    }
	/**
	 * Returns true after cancelling when the parent is preset; a parent record that cannot be
	 * found counts as not preset.
	 */
	private boolean isPreset(BeforeDoOperationEventArgs args,long parentId) {
		DynamicObject cateGory = BusinessDataServiceHelper.loadSingle(parentId, "isc_schema_category","name,preset");
		if(cateGory !=null){
			if(cateGory.getBoolean("preset")){
				getView().showTipNotification(String.format(ResManager.loadKDString("父节点【%s】是预置数据，不允许创建子节点。", "SchemaCategoryTreePlugin_3", "isc-iscb-platform-formplugin"), cateGory.getString("name")));
				args.setCancel(true);
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true after cancelling when the given field clashes under the same parent. The
	 * record's own id is excluded, so saving an unchanged category again does not clash with
	 * itself.
	 */
	private boolean isValid(BeforeDoOperationEventArgs args,QFilter qf,long parentId){
		long id = D.l(getModel().getValue("id"));
		QFilter[] qfs = { qf.and(new QFilter("parent_id", "=", parentId)).and(new QFilter("id", "!=", id)) };
		DynamicObject[] objs = BusinessDataServiceHelper.load("isc_schema_category", "id", qfs);
	    if (objs != null && objs.length > 0) {
	        getView().showTipNotification(ResManager.loadKDString("同一父节点下，编码或名称不能重复。", "SchemaCategoryTreePlugin_2", "isc-iscb-platform-formplugin"));
	        args.setCancel(true);
	        return true;
	    }
	    return false;
	}

}
