/*
 * Drives the tree-based list of custom functions by routing each finished toolbar operation by its
 * key. The routes are: exporting the records the operation succeeded on, opening the zip-export or
 * import forms, creating a record, or opening the test form. Creating a record requires a focused
 * tree node that has a parentid. Testing loads the one selected function with its parameter and
 * result entries, flattens them into plain lists and a name-to-type map, and hands them to the
 * test form as custom parameters under fixed keys. Clicking a list hyperlink opens the record in a
 * tab instead of running the default handling.
 */
package kd.isc.iscb.formplugin.dc.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class CustomFunctionListPlugin extends AbstractTreeListPlugin {
	private static final Log logger = LogFactory.getLog(CustomFunctionListPlugin.class);
	private static final String TOOLBARAP = "toolbarap";// 工具栏标签

	public static final String CUSTOM_FUNCTION_FORMID = "isc_custom_function";// 自定义函数表单标识

	public static final String FUNCTION_TEST_FORMID = "isc_function_test";// 自定义函数测试表单标识

	/**
	 * Also used by CustomFunctionTestFormPlugin to fill and read its parameter rows, so both forms
	 * depend on this entry name.
	 */
	public static final String FUNCTION_TEST_ENTITY = "test_entity";// 函数测试表单分录名

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Keys are matched case-insensitively, and this runs after the operation, so the operation
		// result is already available.
		if ("exportFunction".equalsIgnoreCase(operateKey)) {// 下载函数
			// Only primary keys the operation reported as successful are loaded and exported.
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();

			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(),
					EntityMetadataCache.getDataEntityType(CUSTOM_FUNCTION_FORMID));
			ExportAndImportFormUtil.export(this.getView(), dObjects);

		} else if ("exportZip".equalsIgnoreCase(operateKey)) {
			// 打包下载
			ExportUtil.showExportForm(this, args, CUSTOM_FUNCTION_FORMID);
		} else if ("importFunction".equalsIgnoreCase(operateKey)) {
			// 导入函数
			FormOpener.openImportForm(this, this.getView(), CUSTOM_FUNCTION_FORMID);
		} else if ("bar_new".equalsIgnoreCase(operateKey)) {
			// 判断是否选择了左树的节点，没选就不能下一步操作
			newCustomFunction();
		} else if ("bar_test".equalsIgnoreCase(operateKey)) {
			// 函数测试
			functionTest();
		}
	}

	/**
	 * Adds a record only when the focused tree node is a non-root category; otherwise it shows a
	 * tip and stops.
	 */
	private void newCustomFunction() {
		// 判断是否选择了左树的非根节点，没选择，给如下提示
		TreeView tree = this.getView().getControl("treeview");
		TreeView.TreeState treeState = tree.getTreeState();
		Map<String, Object> focusNode = treeState.getFocusNode();
		logger.info("CustomFunctionListPlugin，focusNode参数为：" + focusNode);

		if (null == focusNode) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左树非根节点类别数据。", "CustomFunctionListPlugin_0",
					"isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}

		// A node whose parentid converts to an empty string, such as a root node, is rejected the
		// same way as no focus at all.
		if (StringUtil.isEmpty(D.s(focusNode.get("parentid")))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左树非根节点类别数据。", "CustomFunctionListPlugin_0",
					"isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}
		// Reached only after both checks pass, so the form's own "new" operation never runs
		// without a valid category.
		this.getView().invokeOperation("new", OperateOption.create());

	}

	/**
	 * Requires exactly one selected row: zero rows and two or more rows each show their own tip
	 * and return.
	 */
	private void functionTest() {
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请至少选择一行", "CustomFunctionListPlugin_1", "isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}
		if (selectedRows.size() > 1) {
			getView().showTipNotification(
					ResManager.loadKDString("只能选择1行记录", "CustomFunctionListPlugin_2", "isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}
		// 开始查询
		ListSelectedRow row = selectedRows.get(0);
		QFilter qFilter = new QFilter("id", "=", row.getPrimaryKeyValue());

		// Only the listed fields are loaded, so any field read below must also appear in this
		// list.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(CUSTOM_FUNCTION_FORMID,
				"name,number,remark,script_jst_tag,function_entries.function_name,function_entries.function_title,function_entries.function_type,result_entries.result_name,result_entries.result_title,result_entries.result_type",
				new QFilter[] { qFilter });

		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		String remark = dynamicObject.getString("remark");
		String script_jst = dynamicObject.getString("script_jst_tag");

		DynamicObjectCollection function_entries = dynamicObject.getDynamicObjectCollection("function_entries");

		DynamicObjectCollection result_entries = dynamicObject.getDynamicObjectCollection("result_entries");

		// These keys must match what CustomFunctionTestFormPlugin reads in beforeBindData, for
		// example "script" for the script text and "function_entries" for the rows.
		Map<String, Object> params = new HashMap<>(5);
		params.put("name", name);
		params.put("number", number);
		params.put("remark", remark);
		params.put("script", script_jst);
		params.put("function_entries", getFunctionEntry(function_entries));
		params.put("result_entries", getResultEntry(result_entries));
		FormOpener.showForm(this, FUNCTION_TEST_FORMID,
				ResManager.loadKDString("自定义函数测试", "CustomFunctionListPlugin_3", "isc-iscb-platform-formplugin", new Object[] {}),
				params, null);
	}

	/**
	 * Maps each result_name to its result_type; if two rows share a name, the later row's type
	 * wins. The test form walks this map to pick outputs.
	 */
	private Map<String, Object> getResultEntry(DynamicObjectCollection result_entries) {
		Map<String, Object> resultMap = new HashMap<>(result_entries.size());
		for (DynamicObject dy : result_entries) {
			resultMap.put(dy.getString("result_name"), dy.getString("result_type"));
		}
		return resultMap;
	}

	/**
	 * Each row holds the name, title and type in that order, and the test form reads positions 0,
	 * 1 and 2 into param_name, param_title and param_type.
	 */
	private List<List<Object>> getFunctionEntry(DynamicObjectCollection function_entries) {
		List<List<Object>> entry = new ArrayList<>(function_entries.size());
		List<Object> row = null;
		for (DynamicObject dy : function_entries) {
			row = new ArrayList<>(3);
			row.add(dy.getString("function_name"));
			row.add(dy.getString("function_title"));
			row.add(dy.getString("function_type"));
			entry.add(row);
		}
		return entry;
	}

	/**
	 * 点击超链接后，显示自定义函数详情页面
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling stops the default hyperlink handling, so only the tab view for the clicked
		// row's key opens.
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
				.getPrimaryKeyValue();
		FormOpener.showTabView(this, CUSTOM_FUNCTION_FORMID, selectedId);
	}

}
