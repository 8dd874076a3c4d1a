/*
 * List plugin for help items that handles export, import and moving items to another category.
 * Export and import work as in the category list, but on isc_help_item. modify_category opens a
 * category picker. Its closed callback calls classify, which requires exactly one chosen category.
 * executeModify then runs one SQL update that sets that category on every row selected in the
 * list, and the list is refreshed.
 */
package kd.isc.iscb.formplugin.help;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class IscOnlineHelpItemListPlugin extends AbstractListPlugin {
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		if ("exportschema".equalsIgnoreCase(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(
					pkIds.toArray(),
					EntityMetadataCache.getDataEntityType("isc_help_item"));
			ExportAndImportFormUtil.export(getView(), dObjects);
		} else if ("exportzip".equals(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", "isc_help_item");
		
			FormOpener.showForm(this, "isc_export_progress",ResManager.loadKDString("导出zip包", "IscOnlineHelpItemListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else if ("importschema".equalsIgnoreCase(operateKey)) {
			FormOpener.openImportForm(this, getView(), "isc_help_item");
		} else if ("modify_category".equals(operateKey)) {
			// The picker is opened with action id modify_category, which closedCallBack matches to
			// receive the chosen rows.
			FormOpener.showListForSelected(this, "isc_help_category",
					ResManager.loadKDString("帮助分类", "IscOnlineHelpItemListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), new Object[0],
					Collections.emptyMap(), "modify_category");
		}
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), "modify_category")) {
			Object categories = evt.getReturnData();
			// Return data of any other type, such as when the picker is closed without a choice,
			// is ignored.
			if ((categories instanceof ListSelectedRowCollection)) {
				classify((ListSelectedRowCollection) categories);
			}
		}
	}

	private void classify(ListSelectedRowCollection categories) {
		try {
			// Choosing zero or several categories only shows a tip and changes nothing.
			if (categories.size() != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一个分类。", "IscOnlineHelpItemListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				executeModify(categories.get(0).getPrimaryKeyValue());
				getView().showSuccessNotification(ResManager.loadKDString("批量修改分类成功。", "IscOnlineHelpItemListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(3000));
				// A refresh makes the list show the new categories.
				getView().invokeOperation("refresh");
			}
		} catch (Exception e) {
			// Any failure in the update is shown to the user instead of propagating out of the
			// callback.
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void executeModify(Object categoryId) {
		Connection cn = null;
		try {
			// The list's selected rows are read when the callback runs and become the rows that
			// are updated.
			ListSelectedRowCollection rows = getSelectedRows();

			cn = TX.getConnection("ISCB", false, new String[0]);

			List<Integer> types = new ArrayList(rows.size() + 1);
			List<Object> values = new ArrayList(rows.size() + 1);

			// The category id is added first because it binds to the SET placeholder. The row ids
			// follow in WHERE order, and types must stay in step with values entry by entry.
			types.add(Integer.valueOf(-5));
			values.add(categoryId);

			StringBuilder sb = new StringBuilder();
			sb.append("update t_iscb_help_item set fcategory_id = ? ");
			sb.append(generateWhereSql(types, rows, values));

			DbUtil.executeUpdate(cn, sb.toString(), values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private StringBuilder generateWhereSql(List<Integer> types,
			ListSelectedRowCollection rows, List<Object> values) {
		// Appends one placeholder per selected row. Two rows with ids 7 and 9 give " WHERE fid
		// in(?,?)", making values [categoryId, 7, 9] with three matching type entries.
		StringBuilder where = new StringBuilder(" WHERE fid in(");
		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow row = (ListSelectedRow) rows.get(i);
			values.add(row.getPrimaryKeyValue());
			types.add(Integer.valueOf(-5));
			where.append('?');

			// A comma is added after every placeholder except the last.
			if (i != rows.size() - 1) {
				where.append(',');
			}
		}

		where.append(')');
		return where;
	}
}
