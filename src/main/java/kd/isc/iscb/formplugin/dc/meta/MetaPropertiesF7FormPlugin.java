/*
 * Pop-up picker that lists the properties of one "isc_metadata_schema" record and returns the
 * chosen property to the parent form. When the data is created, it reads the custom params "id",
 * "$row" and "$type", keeps the last two in the page cache, then fills the entry grid from the
 * record's "prop_entryentity" rows. The search box highlights matching rows. The OK button, with
 * exactly one row selected, or a double-click returns that row as a map, with "$row" and "$type"
 * added back, and closes the picker.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * F7弹窗界面
 * 
 */
public class MetaPropertiesF7FormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

	/**
	 * "$row" and "$type" are passed in by the parent and handed back unchanged with the chosen
	 * row, so the parent can tell where to put the result.
	 */
	private static final String PARAM_ROW = "$row";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String PARAM_TYPE = "$type";

	private static final String KEY_ENTRY_ENTITY = "entryentity";
	private static final String KEY_BTN_OK = "btn_ok";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> filters = formShowParameter.getCustomParams();
		// Without an "id" param, an error is shown and the grid stays empty; "$row" and "$type"
		// are not cached either.
		if (!filters.containsKey("id")) {
			this.getView().showErrorNotification(ResManager.loadKDString("未找到元数据ID!",
					"MetaPropertiesF7FormPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		Object row = filters.get(PARAM_ROW);
		if (row != null) {
			this.getPageCache().put(PARAM_ROW, D.s(row));
		}

		Object type = filters.get(PARAM_TYPE);
		if (type != null) {
			this.getPageCache().put(PARAM_TYPE, D.s(type));
		}

		// The id is parsed from its string form, so a non-numeric value throws
		// NumberFormatException.
		initProperties(Long.parseLong(filters.get("id").toString()));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(KEY_BTN_OK);

		EntryGrid entry = (EntryGrid) getView().getControl(KEY_ENTRY_ENTITY);
		entry.addRowClickListener(this);

		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void search(SearchEnterEvent event) {
		String searchText = event.getText();
		// 搜索
		innerSearch(searchText);
	}

	/**
	 * The grid is refreshed first, so an empty search text still refreshes the grid but highlights
	 * nothing.
	 */
	private void innerSearch(String searchText) {
		// 刷新界面
		getView().updateView(KEY_ENTRY_ENTITY);
		// 为空则不搜索
		if (StringUtil.isEmpty(searchText)) {
			return;
		}

		// get控件
		EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRY_ENTITY);
		// 获取数据
		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		// 查找行
		List<Integer> rows = new ArrayList<Integer>();
		// Matching is a case-sensitive substring test on number or name; for example, "id" matches
		// a property numbered "orderid".
		for (int i = 0; i < collection.size(); i++) {
			// next
			DynamicObject o = collection.get(i);
			// 判断模糊搜索
			if (o.getString(NUMBER).contains(searchText) || o.getString(NAME).contains(searchText)) {
				// 添加
				rows.add(i);
			}
		}
		// 是否找到
		if (rows.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据!",
					"MetaPropertiesF7FormPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}
		// 高亮处理，选中第一个
		int[] rowArrays = rows.stream().mapToInt(Integer::valueOf).toArray();
		entryGrid.setRowBackcolor("#eff3fd", rowArrays);
		entryGrid.focusCell(rowArrays[0], NUMBER);
	}

	@Override
	public void click(EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		// 确定
		if (KEY_BTN_OK.equals(key)) {
			EntryGrid entry = (EntryGrid) getControl(KEY_ENTRY_ENTITY);
			// Zero or several selected rows only show a tip and leave the picker open.
			int[] rows = entry.getSelectRows();
			// 判断数据
			if (rows.length == 1) {
				// 返回父界面
				getView().returnDataToParent(getSelectedRowData(rows[0]));
				// 关闭
				getView().close();
			} else {
				getView().showTipNotification(ResManager.loadKDString("未选择数据或选择超过1行!",
						"MetaPropertiesF7FormPlugin_2", "isc-iscb-platform-formplugin"));
			}
		}

	}

	/**
	 * Builds the returned map from the row's fields; "$row" and "$type" come from the page cache
	 * and are null when the parent did not pass them.
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
		Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
		map.put(PARAM_ROW, this.getPageCache().get(PARAM_ROW));
		map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
		return map;
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// A double-click returns the clicked row directly, without the single-selection check that
		// the OK button makes.
		Map<String, Object> data = getSelectedRowData(evt.getRow());
		getView().returnDataToParent(data);
		getView().close();
	}

	private void initProperties(long metaId) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		// Existing rows are deleted before refilling, so loading again does not duplicate
		// properties.
		this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		DynamicObjectCollection entry = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject p : properties) {
			DynamicObject row = entry.addNew();
			// The source fields are renamed for the grid: "prop_name" becomes number, "prop_label"
			// becomes name and "prop_remark" becomes remark; the other fields keep their names.
			row.set(NUMBER, p.getString("prop_name"));
			row.set(NAME, p.getString("prop_label"));
			row.set("data_type", p.getString("data_type"));
			row.set("data_schema", p.getString("data_schema"));
			row.set("is_primary_key", p.get("is_primary_key"));
			row.set("required", p.get("required"));
			row.set("remark", p.get("prop_remark"));
		}
		getView().updateView(KEY_ENTRY_ENTITY);
	}
}
