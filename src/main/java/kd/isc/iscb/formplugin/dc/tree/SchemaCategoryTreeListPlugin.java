/*
 * List plugin for the schema category tree. Clicking a number link opens the category as view-only
 * when it is preset and as editable otherwise. The tree query is ordered by modification time, and
 * a "new" operation is cancelled with a tip when the selected parent category is preset.
 */
package kd.isc.iscb.formplugin.dc.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class SchemaCategoryTreeListPlugin extends AbstractTreeListPlugin {
	private static final String PRESET = "preset";
    private static final String ISC_SCHEMA_CATEGORY = "isc_schema_category";

	public void billListHyperLinkClick(HyperLinkClickArgs args){
		if ("number".equals(args.getFieldName())) {
			// Cancels the default link handling so the chosen form opens instead; any failure to
			// open it is shown as a message.
			args.setCancel(true);
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow current = billList.getCurrentSelectedRowInfo();
			Object selectedId = current.getPrimaryKeyValue();
			// Only the preset flag is loaded, because that is all it takes to choose between the
			// view form and the edit form.
			DynamicObject schemaCategory = BusinessDataServiceHelper.loadSingle(selectedId, ISC_SCHEMA_CATEGORY, PRESET);
			boolean preset = schemaCategory.getBoolean(PRESET);
			try {
				if(preset) {
					FormOpener.showView(this, ISC_SCHEMA_CATEGORY, selectedId);
				} else {
					FormOpener.showEdit(this, ISC_SCHEMA_CATEGORY, selectedId);
				}
			} catch (Exception e) {
				getView().showMessage(D.s(e));
			}
		}
	}
	@Override
	public void initialize()
	{
		super.initialize();
		((TreeListModel) getTreeModel()).getQueryParas().put("order","modifytime asc");
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate source = (AbstractOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if("new".equals(operateKey)){
			createCategory(args);
		}
	}
	private void createCategory(BeforeDoOperationEventArgs args) {
		String currentNodeId = D.s(getTreeModel().getCurrentNodeId());
		String rootId = getTreeModel().getRoot().getId();
		// Creating directly under the root skips the preset check.
		if(!currentNodeId.equals(rootId)){
			// The current tree node id is the category's primary key, which is used to load its
			// name and preset flag.
			DynamicObject category = BusinessDataServiceHelper.loadSingle(D.l(currentNodeId),ISC_SCHEMA_CATEGORY,"name,"+PRESET);
			boolean preset = category.getBoolean(PRESET);
			if(preset){
				getView().showTipNotification(String.format(ResManager.loadKDString("父节点【%s】为预置数据，不允许手动创建子节点.", "SchemaCategoryTreeListPlugin_2", "isc-iscb-platform-formplugin"), category.getString("name")));
				args.setCancel(true);
			}
		}
	}
}
