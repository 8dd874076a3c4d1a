/*
 * Backs a selection form that lists data copy triggers from a SQL query and hands the chosen rows
 * back to the form that opened it. The rows are loaded when the form's data is created and again
 * on each search: each load clears the entry grid, builds a SELECT with `generateFileds`, adds
 * locale conditions and then optional LIKE filters, and fills the grid through `executeQuery` and
 * `setEntryData`. `fieldsMap` is shared by every step. Its keys are the grid field names and the
 * keys of the returned maps, and its values are the columns that the opening form's filters match
 * against.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class DataCopyTriggerF7FormPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {

	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Key order is not fixed because this is a HashMap. That does not matter, since every loop
	 * over it only sets or reads values by key.
	 */
	private static final Map<String, String> fieldsMap;

	static {
		fieldsMap = new HashMap<>();
		fieldsMap.put("id", "T_ISC_DATA_COPY_TRIGGER.FID");
		fieldsMap.put("number", "T_ISC_DATA_COPY_TRIGGER.FNUMBER");
		fieldsMap.put("name", "T_ISC_DATA_COPY_TRIGGER.FNAME");
		fieldsMap.put("trigged_time", "T_ISC_DATA_COPY_TRIGGER.FTRIGGED_TIME");
		fieldsMap.put("total_count", "T_ISC_DATA_COPY_TRIGGER.FTOTAL_COUNT");
		fieldsMap.put("trigger_type", "T_ISC_DATA_COPY_TRIGGER.FTRIGGER_TYPE");
		fieldsMap.put("dblink_number", "T_ISC_DATABASE_LINK.FNUMBER");
		fieldsMap.put("ds_srcsys_number", "T_DS_SRCSYS.FNUMBER");
		fieldsMap.put("ds_srcsys_type_number", "T_DS_SRCSYSTYPE.FNUMBER");
		fieldsMap.put("ds_srcsys_type_name", "T_DS_SRCSYSTYPE_L.FNAME");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Clears old rows first, because `setEntryData` inserts from index 0 and would otherwise
		// mix with them.
		getModel().deleteEntryData(ENTRY_ENTITY);
		StringBuilder sBuilder = generateFileds();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		Map<String, Object> filters = (Map<String, Object>) formShowParameter.getCustomParam("params");
		// The base of 3 covers the three locale placeholders that `filterMultiLang` adds before
		// any filter placeholder.
		int size = 3;
		if (filters == null) {
			// With no "params" map from the opener, only the locale conditions apply, and every
			// trigger in the current language is listed.
			filters = Collections.emptyMap();
		}
		size += filters.size();
		sBuilder.append(" WHERE ");
		List<Object> values = new ArrayList<>(size);
		List<Integer> types = new ArrayList<>(size);
		// Must run right after " WHERE " so the three locale values come first in `values`,
		// matching the order of the `?` marks. A filter such as {"number": "A1"} then adds " AND
		// T_ISC_DATA_COPY_TRIGGER.FNUMBER like ? " bound to "%A1%".
		filterMultiLang(sBuilder, values, types);
		for (Entry<String, Object> field : filters.entrySet()) {
			sBuilder.append(" AND ").append(fieldsMap.get(field.getKey())).append(" like ? ");
			values.add("%" + field.getValue() + "%");
			types.add(Types.VARCHAR);
		}
		executeQuery(sBuilder, values, types);
	}

	@Override
	public void search(SearchEnterEvent event) {
		String searchText = event.getText();
		getModel().deleteEntryData(ENTRY_ENTITY);
		innerSearch(searchText);

	}

	private void innerSearch(String searchText) {
		StringBuilder sBuilder = generateFileds();
		sBuilder.append(" WHERE ");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		filterMultiLang(sBuilder, values, types);
		// Null, empty or blank text skips the keyword clause, so a search with no text lists all
		// rows for the current language.
		if (searchText != null && searchText.trim().length() > 0) {
			// The five values must line up with the five `?` marks appended below, in the same
			// order.
			values.addAll(Arrays.asList("%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"));
			types.addAll(Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
			sBuilder.append(" and ( ");
			sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.fnumber like ? ");
			sBuilder.append(" or T_ISC_DATA_COPY_TRIGGER_L.fname like ? ");
			sBuilder.append(" or T_DS_SRCSYS.fnumber like ? ");
			sBuilder.append(" or T_DS_SRCSYS_L.fname LIKE ? ");
			sBuilder.append(" or T_DS_SRCSYSTYPE.fnumber like ? ");
			sBuilder.append(" ) ");
		}
		executeQuery(sBuilder, values, types);
	}

	/**
	 * Any failure while opening, querying or reading rows is rethrown as IscBizException. The rows
	 * are read fully inside the try, before the finally block closes the reader and then the
	 * connection.
	 */
	public void executeQuery(StringBuilder sBuilder, List<Object> values, List<Integer> types) {
		Connection cn = null;
		ObjectReader<DataRow> rows = null;
		try {
			cn = TX.getConnection("ISCB", true);
			rows = DbUtil.executeQuery(cn, sBuilder.toString(), values, types);
			setEntryData(rows);
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(rows);
			DbUtil.close(cn, false);
		}
	}

	private void filterMultiLang(StringBuilder sBuilder, List<Object> values, List<Integer> types) {
		// The same current-language string is bound three times, once per translation table, so
		// names come from a single locale.
		values.addAll(Arrays.asList(Lang.get().toString(), Lang.get().toString(), Lang.get().toString()));
		types.addAll(Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER_L.FLOCALEID = ? ");
		sBuilder.append(" AND T_DS_SRCSYS_L.FLOCALEID = ? ");
		sBuilder.append(" AND T_DS_SRCSYSTYPE_L.FLOCALEID = ? ");
	}

	private void setEntryData(ObjectReader<DataRow> rows) {
		IDataModel model = this.getModel();
		int i = 0;
		// `read()` returning null ends the loop. Each row goes in at index `i`, so the grid keeps
		// the query's row order.
		for (DataRow item = rows.read(); item != null; item = rows.read()) {
			model.insertEntryRow(ENTRY_ENTITY, i);
			for (String field : fieldsMap.keySet()) {
				// The column label is looked up as "f" plus the field key. For example,
				// "dblink_number" reads "fdblink_number", the label given to the alias
				// FDBLINK_NUMBER in the SELECT.
				model.setValue(field, item.getValue("f" + field), i);
			}
			i++;
		}
	}

	/**
	 * Returns a SELECT with no WHERE. Callers append " WHERE " and conditions to it. The LEFT JOIN
	 * chain runs from the trigger through its data copy, data source and database link to the
	 * source system and its type, with their translation tables.
	 */
	private StringBuilder generateFileds() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(" SELECT ");
		// DISTINCT applies to the whole selected row, so rows that differ in any selected column
		// still all appear.
		sBuilder.append(" DISTINCT T_ISC_DATA_COPY_TRIGGER.FID, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FNUMBER, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER_L.FNAME, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FCREATORID, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FMODIFIERID, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FSTATUS, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FENABLE, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FCREATETIME, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FMODIFYTIME, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FMASTERID, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FTRIGGED_TIME, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FTOTAL_COUNT, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FTRIGGER_TYPE, ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER.FDATA_COPY AS FDATA_COPY_ID, ");
		sBuilder.append(" T_ISC_DATASOURCE.FID AS FDATA_SOURCE_ID, ");
		sBuilder.append(" T_ISC_DATASOURCE.FNUMBER AS FDATA_SOURCE_NUMBER, ");
		sBuilder.append(" T_ISC_DATABASE_LINK.FNUMBER AS FDBLINK_NUMBER, ");
		sBuilder.append(" T_DS_SRCSYS.FNUMBER AS FDS_SRCSYS_NUMBER, ");
		sBuilder.append(" T_DS_SRCSYS_L.FNAME AS FDS_SRCSYS_NAME, ");
		sBuilder.append(" T_DS_SRCSYSTYPE.FNUMBER AS FDS_SRCSYS_TYPE_NUMBER, ");
		sBuilder.append(" T_DS_SRCSYSTYPE_L.FNAME AS FDS_SRCSYS_TYPE_NAME ");
		sBuilder.append(" FROM ");
		sBuilder.append(" T_ISC_DATA_COPY_TRIGGER ");
		sBuilder.append(" LEFT JOIN  T_ISC_DATA_COPY_TRIGGER_L ON T_ISC_DATA_COPY_TRIGGER.FID = T_ISC_DATA_COPY_TRIGGER_L.FID ");
		sBuilder.append(" LEFT JOIN T_ISCB_DATA_COPY ON T_ISC_DATA_COPY_TRIGGER.FDATA_COPY = T_ISCB_DATA_COPY.FID ");
		sBuilder.append(" LEFT JOIN T_ISC_DATASOURCE ON T_ISCB_DATA_COPY.FDATA_SOURCE = T_ISC_DATASOURCE.FID ");
		sBuilder.append(" LEFT JOIN T_ISC_DATABASE_LINK ON T_ISC_DATASOURCE.FDBLINK = T_ISC_DATABASE_LINK.FID ");
		sBuilder.append(" LEFT JOIN T_DS_SRCSYS ON T_ISC_DATABASE_LINK.FSOURCE_SYSTEM = T_DS_SRCSYS.FID ");
		sBuilder.append(" LEFT JOIN T_DS_SRCSYS_L ON T_DS_SRCSYS_L.FID = T_DS_SRCSYS.FID ");
		sBuilder.append(" LEFT JOIN T_DS_SRCSYSTYPE ON T_DS_SRCSYS.FSRCSYSTYPE = T_DS_SRCSYSTYPE.FID ");
		sBuilder.append(" LEFT JOIN T_DS_SRCSYSTYPE_L ON T_DS_SRCSYSTYPE.FID = T_DS_SRCSYSTYPE_L.FID ");
		return sBuilder;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_confirm", "btn_cancel");
		// Click, row-click and search-enter listeners are registered here so that `click` and
		// `search` receive the form's events.
		this.addClickListeners(ENTRY_ENTITY);
		EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
		entry.addRowClickListener(this);
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if ("btn_confirm".equals(key)) {
			EntryGrid entry = this.getControl(ENTRY_ENTITY);
			int[] rows = entry.getSelectRows();
			// With nothing selected, the form shows a tip and stays open, and nothing is returned.
			if (rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择 1 条记录!", "DataCopyTriggerF7FormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// The parent gets a list with one map per selected row. It must be returned before
			// `close()`.
			getView().returnDataToParent(getSelectedRowData(rows));
			getView().close();
		} else if ("btn_cancel".equals(key)) {
			getView().close();
		}
	}

	/**
	 * Each map holds every `fieldsMap` key with that row's current model value. Indexes come
	 * straight from the grid's selection.
	 */
	private List<Map<String, Object>> getSelectedRowData(int[] rows) {
		IDataModel model = this.getModel();
		List<Map<String, Object>> dataRows = new ArrayList<>(rows.length);
		for (int index : rows) {
			Map<String, Object> data = new HashMap<>(fieldsMap.size());
			for (String field : fieldsMap.keySet()) {
				data.put(field, model.getValue(field, index));
			}
			dataRows.add(data);
		}
		return dataRows;
	}
}
