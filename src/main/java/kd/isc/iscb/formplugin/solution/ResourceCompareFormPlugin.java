/*
 * Drives a form that compares a solution's resources in two entry grids, main_resources and
 * ref_resources, and lets the user act on the result. afterDoOperation dispatches toolbar
 * operations: compare and update run background jobs when the progress field allows it, the ignore
 * toggles flip the importing operation of the selected rows, and the diff operations show stored
 * content beside the row's own content. Row clicks record the clicked row in the page cache and
 * set which buttons are visible from that row's mode. When a job dialog closes, the refresh
 * operation is invoked, and its handler here recolors both grids. On close, the form returns its
 * progress value to the parent.
 */
package kd.isc.iscb.formplugin.solution;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.SolutionResourceCompareJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUpdateJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ResourceCompareFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
	/**
	 * Runs after each form operation and matches its key against a fixed set; any other key does
	 * nothing here beyond the base handling.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operation = args.getOperateKey();
		if ("compare".equals(operation)) {
			startCompare();
		} else if ("update_res".equals(operation)) {
			startUpdate();
		} else if ("set_main_ignore".equals(operation)) {
			// The ignore and un-ignore buttons swap visibility even when setMode changed no row,
			// for example when every selected row was INSERT.
			setMode("main_resources", "main_importing_operation", "IGNORE",
					ResManager.loadKDString("忽略", "ResourceCompareFormPlugin_0", "isc-iscb-platform-formplugin",
							new Object[0]));
			getView().setVisible(Boolean.FALSE, new String[] { "set_main_ignore" });
			getView().setVisible(Boolean.TRUE, new String[] { "unset_main_ignore" });
		} else if ("unset_main_ignore".equals(operation)) {
			setMode("main_resources", "main_importing_operation", "UPDATE",
					ResManager.loadKDString("更新", "ResourceCompareFormPlugin_1", "isc-iscb-platform-formplugin",
							new Object[0]));
			getView().setVisible(Boolean.TRUE, new String[] { "set_main_ignore" });
			getView().setVisible(Boolean.FALSE, new String[] { "unset_main_ignore" });
		} else if ("set_ref_ignore".equals(operation)) {
			setMode("ref_resources", "ref_importing_operation", "IGNORE",
					ResManager.loadKDString("忽略", "ResourceCompareFormPlugin_0", "isc-iscb-platform-formplugin",
							new Object[0]));
			getView().setVisible(Boolean.FALSE, new String[] { "set_ref_ignore" });
			getView().setVisible(Boolean.TRUE, new String[] { "unset_ref_ignore" });
		} else if ("unset_ref_ignore".equals(operation)) {
			setMode("ref_resources", "ref_importing_operation", "UPDATE",
					ResManager.loadKDString("更新", "ResourceCompareFormPlugin_1", "isc-iscb-platform-formplugin",
							new Object[0]));
			getView().setVisible(Boolean.TRUE, new String[] { "set_ref_ignore" });
			getView().setVisible(Boolean.FALSE, new String[] { "unset_ref_ignore" });
		} else if ("show_main_diff".equals(operation)) {
			showMainDiff();
		} else if ("show_ref_diff".equals(operation)) {
			showRefDiff();
		} else if ("refresh".equals(operation)) {
			// Recolors the operation column of both grids, so rows changed by a finished compare
			// or update job get their colors.
			setColor("main_resources", "main_importing_operation");
			setColor("ref_resources", "ref_importing_operation");
		}
	}

	/**
	 * Builds one CellStyle per row, indexed by the row's position, and applies them all to the
	 * grid. INSERT is green, UPDATE blue, DELETE red; any other value, such as IGNORE, gets a
	 * style with no fore color set. For rows [INSERT, IGNORE], row 0 is green and row 1 is left
	 * without a color.
	 */
	private void setColor(String entryKey, String operationKey) {
		DynamicObjectCollection resources = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject main = resources.get(i);
			String operation = main.getString(operationKey);
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(operationKey);
			if ("INSERT".equals(operation)) {
				cellStyle.setForeColor("green");
			} else if ("UPDATE".equals(operation)) {
				cellStyle.setForeColor("blue");
			} else if ("DELETE".equals(operation)) {
				cellStyle.setForeColor("red");
			}
			styles.add(cellStyle);
		}

		EntryGrid grid = (EntryGrid) this.getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

	/**
	 * Only runs once progress is COMPARED. The job gets the form id and solution id as JSON. If
	 * jobs already exist for its owner id, the first one is reopened, so no second update job is
	 * started. The action id solution_update lets closedCallBack refresh the grids afterwards.
	 */
	private void startUpdate() {
		String progress = D.s(this.getModel().getValue("progress"));
		if (!"COMPARED".equals(progress)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只有对比完成状态下才支持更新", "ResourceCompareFormPlugin_2",
							"isc-iscb-platform-formplugin", new Object[0]));
		} else {
			Map<String, Object> param = new HashMap<>();
			param.put("id", this.getModel().getValue("id"));
			param.put("solution_id", D.l(this.getModel().getValue("solution_id")));
			SolutionResourceUpdateJob job = new SolutionResourceUpdateJob(
					ResManager.loadKDString("资源更新", "ResourceCompareFormPlugin_3", "isc-iscb-platform-formplugin",
							new Object[0]), Json.toString(param));
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
			if (jobs.isEmpty()) {
				FormOpener.startJob(this, job, "solution_update");
			} else {
				FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "solution_update");
			}
		}
	}

	/**
	 * Allowed in READY and also in COMPARING, so a compare already under way can be reopened
	 * through the same owner-id lookup instead of being blocked by the progress check.
	 */
	private void startCompare() {
		String progress = D.s(this.getModel().getValue("progress"));
		if (!"READY".equals(progress) && !"COMPARING".equals(progress)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只有暂存状态下才支持对比", "ResourceCompareFormPlugin_4",
							"isc-iscb-platform-formplugin", new Object[0]));
		} else {
			Map<String, Object> param = new HashMap<>();
			param.put("id", this.getModel().getValue("id"));
			SolutionResourceCompareJob job = new SolutionResourceCompareJob(
					ResManager.loadKDString("资源对比", "ResourceCompareFormPlugin_5", "isc-iscb-platform-formplugin",
							new Object[0]), Json.toString(param));
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
			if (jobs.isEmpty()) {
				FormOpener.startJob(this, job, "solution_compare");
			} else {
				FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "solution_compare");
			}
		}
	}

	/**
	 * Writes the mode into modeField for each selected row, skipping INSERT and DELETE rows, whose
	 * operation is left unchanged. Each changed row gets a color: #5582f3 for UPDATE, black
	 * otherwise. The style count doubles as the count of changed rows. With three rows selected
	 * and one of them INSERT, two rows change and the message reports 2. With none changed, a tip
	 * names the mode instead.
	 */
	private void setMode(String entryEntity, String modeField, String mode, String title) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryEntity);
		int[] rows = entryGrid.getSelectRows();
		if (rows != null && rows.length != 0) {
			List<CellStyle> styles = new ArrayList<>(rows.length);
			for (int row : rows) {
				String oldMode = D.s(this.getModel().getValue(modeField, row));
				if (!oldMode.equals("INSERT") && !oldMode.equals("DELETE")) {
					this.getModel().setValue(modeField, mode, row);
					CellStyle cellStyle = new CellStyle();
					cellStyle.setRow(row);
					cellStyle.setFieldKey(modeField);
					if ("UPDATE".equals(mode)) {
						cellStyle.setForeColor("#5582f3");
					} else {
						cellStyle.setForeColor("black");
					}

					styles.add(cellStyle);
				}
			}

			entryGrid.setCellStyle(styles);
			if (styles.isEmpty()) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("暂无数据行设置为%s模式", "ResourceCompareFormPlugin_15",
								"isc-iscb-platform-formplugin", new Object[0]),
						new Object[] { title }));
			} else {
				this.getView()
						.showSuccessNotification(
								String.format(ResManager.loadKDString("成功设置%1$s行为%2$s模式",
										"ResourceCompareFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]),
										new Object[] { styles.size(), title }));
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请至少选择一行。", "ResourceCompareFormPlugin_6", "isc-iscb-platform-formplugin",
							new Object[0]));
		}
	}

	/**
	 * Both grids send row clicks to entryRowClick, which keeps the button state in line with the
	 * clicked row.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((EntryGrid) this.getView().getControl("ref_resources")).addRowClickListener(this);
		((EntryGrid) this.getView().getControl("main_resources")).addRowClickListener(this);
	}

	/**
	 * Stores the clicked row index in the page cache under the grid key, then shows or hides the
	 * buttons that fit that row's mode.
	 */
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		getPageCache().put(entryKey, String.valueOf(row));
		if ("ref_resources".equals(entryKey)) {
			Object mode = this.getModel().getValue("ref_importing_operation", row);
			// An UPDATE row can be ignored and diffed. An IGNORE row can be un-ignored and still
			// diffed. An INSERT row gets none of the three buttons.
			if ("UPDATE".equals(mode)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "set_ref_ignore", "show_ref_diff" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "unset_ref_ignore" });
			} else if ("IGNORE".equals(mode)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "set_ref_ignore" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "unset_ref_ignore", "show_ref_diff" });
			} else if ("INSERT".equals(mode)) {
				this.getView().setVisible(Boolean.FALSE,
						new String[] { "set_ref_ignore", "unset_ref_ignore", "show_ref_diff" });
			} else if ("DELETE".equals(mode)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "set_ref_ignore", "unset_ref_ignore" });
				this.getView().setVisible(Boolean.FALSE,
						new String[] { "show_ref_diff", "set_ref_ignore", "unset_ref_ignore" });
			}
		} else if ("main_resources".equals(entryKey)) {
			Object mode = this.getModel().getValue("main_importing_operation", row);
			if ("UPDATE".equals(mode)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "set_main_ignore" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "unset_main_ignore" });
			} else if ("IGNORE".equals(mode)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "set_main_ignore" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "unset_main_ignore" });
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[] { "set_main_ignore", "unset_main_ignore" });
			}
		}
	}

	/**
	 * Only the two job dialogs opened by this plugin are handled; both refresh the grids, and only
	 * a finished compare also shows a success message.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("solution_compare".equals(actionId)) {
			getView().invokeOperation("refresh");
			getView()
					.showSuccessNotification(
							ResManager.loadKDString("资源对比完成。", "ResourceCompareFormPlugin_11",
									"isc-iscb-platform-formplugin", new Object[0]));
		} else if ("solution_update".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Returns the progress value before the base close logic runs, so the parent form receives the
	 * state reached by compare or update.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		String progress = D.s(this.getModel().getValue("progress"));
		getView().returnDataToParent(progress);
		super.beforeClosed(e);
	}

	/**
	 * Needs exactly one selected row. The old side is the stored content from t_isc_solution_mr
	 * for this solution, resource type and resource pk. The new side is the row's content tag
	 * parsed as JSON. A DELETE row keeps an empty local map.
	 */
	private void showMainDiff() {
		int row = this.getSelectedRow("main_resources");
		if (row == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行依赖资源与其历史版本比较。",
					"ResourceCompareFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), 1500);
		} else {
			DynamicObject entry = this.getModel().getEntryRowEntity("main_resources", row);
			Map<String, Object> local = new HashMap<>();
			if (!"DELETE".equals(this.getModel().getValue("main_importing_operation", row))) {
				String main_res_content_tag = D.s(entry.get("main_res_content_tag"));
				local = (Map) Json.toObject(main_res_content_tag);
			}

			DynamicObject type = entry.getDynamicObject("main_res_type");
			String entity = D.s(type.getPkValue());
			String pk = (String) entry.get("main_res_pk");
			// getContent returns "{}" when no stored row matches, so the old side is then an empty
			// map, not null.
			Map<String, Object> res = (Map) Json
					.toObject(this.getContent(entity, pk, "t_isc_solution_mr"));
			FormOpener.showDiffComp(this, entity, res,
					ResManager.loadKDString("资源内容（旧）", "ResourceCompareFormPlugin_13",
							"isc-iscb-platform-formplugin", new Object[0]),
					local, ResManager.loadKDString("本地内容（新）", "ResourceCompareFormPlugin_14",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * Same flow as showMainDiff, reading ref_ fields and the t_isc_solution_rr table.
	 */
	private void showRefDiff() {
		int row = this.getSelectedRow("ref_resources");
		if (row == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行依赖资源与其历史版本比较。",
					"ResourceCompareFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), 1500);
		} else {
			DynamicObject entry = this.getModel().getEntryRowEntity("ref_resources", row);
			Map<String, Object> local = new HashMap<>();
			if (!"DELETE".equals(this.getModel().getValue("ref_importing_operation", row))) {
				String main_res_content_tag = D.s(entry.get("ref_res_content_tag"));
				local = (Map) Json.toObject(main_res_content_tag);
			}

			DynamicObject type = entry.getDynamicObject("ref_res_type");
			String entity = D.s(type.getPkValue());
			String pk = (String) entry.get("ref_res_pk");
			Map<String, Object> res = (Map) Json
					.toObject(this.getContent(entity, pk, "t_isc_solution_rr"));
			FormOpener.showDiffComp(this, entity, res,
					ResManager.loadKDString("资源内容（旧）", "ResourceCompareFormPlugin_13",
							"isc-iscb-platform-formplugin", new Object[0]),
					local, ResManager.loadKDString("本地内容（新）", "ResourceCompareFormPlugin_14",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads one content tag by solution id, resource type and resource pk. The table name is
	 * joined into the SQL, while the three values are bound as BIGINT, VARCHAR and VARCHAR. The
	 * connection closes in try-with-resources. Any exception is passed to D.e and the result
	 * thrown.
	 */
	private String getContent(String fres_type, String id, String table_name) {
		try (Connection cn = TX.getConnection("ISCB", true)) {
			long solution_id = D.l(getModel().getValue("solution_id"));
			String sql = "SELECT fcontent_tag as tag FROM " + table_name
					+ " where fid =? and ftype = ? and fres_pk = ? ";
			List<Integer> ft = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
			List<Object> pv = Arrays.asList(new Object[] { solution_id, fres_type, id });
			DataRow row = DbUtil.executeRow(cn, sql, pv, ft);
			// When no row matches, the method returns "{}", which the diff methods parse into an
			// empty map.
			return null != row ? D.s(row.get("tag")) : "{}";
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * Returns -1 unless exactly one row is selected. Selecting two rows gives -1, so the diff
	 * methods show a tip instead of a comparison.
	 */
	private int getSelectedRow(String entry) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			return -1;
		}
		return rows[0];
	}
}
