/*
 * Backs the dialog that edits one RPA node: the node's current settings arrive as custom show
 * parameters, are shown in the model, and are handed back to the parent after editing.
 * beforeBindData loads the parameters, click and cellDoubleClick open child forms, and
 * closedCallBack routes each child's result by its action id. Choosing a flow also reloads the
 * input parameter rows from the RPA service. On btnok the values are validated, returned through
 * setReturnData, and the dialog closes. When isEditable is false, the form is put in view status,
 * click ignores every pick, and btnok closes without validating or returning anything.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * RPA流程编排节点编辑：配置RPA流程节点的相关信息
 */
public class RPANodeEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
	private final static Log LOG = LogFactory.getLog(RPANodeEditorFormPlugin.class);
	/**
	 * These keys name both the model fields and the custom parameter entries, so the same name is
	 * read in beforeBindData and written back in setReturnData.
	 */
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String OUTPUT = "output";
	private static final String RPA_FLOW = "rpa_flow";//RPA流程名
	private static final String RPA_ROBOT = "rpa_robot";//RPA机器人名
	// 入参列表
	public static final String PARAM_NAME = "param_name";
	public static final String PARAM_DESC = "param_desc";
	public static final String PARAM_IS_NEED = "param_is_need";
	public static final String PARAM_TYPE = "param_type";
	public static final String PARAM_VAR_FIXED = "param_var_fixed";
	public static final String PARAM_VAR = "param_var";
	private static final String RPA_ROBOT_ID = "rpa_robot_id";//RPA机器人ID
	private static final String VERSION = "version";//RPA版本号
	private static final String PROXY_USER = "proxy_user";


	/**
	 * Runs before the model is bound to the view, so values set here appear on first display. Each
	 * field is copied from the custom parameter of the same key, and a missing key passes null.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue(RPA_FLOW, params.get(RPA_FLOW));
		this.getModel().setValue(RPA_ROBOT, params.get(RPA_ROBOT));
		this.getModel().setValue("rpa_flow_id", params.get("rpa_flow_id"));
		this.getModel().setValue(RPA_ROBOT_ID, params.get(RPA_ROBOT_ID));
		this.getModel().setValue(VERSION, params.get(VERSION));
		this.getModel().setValue(PROXY_USER, params.get(PROXY_USER));
		this.getModel().setValue(OUTPUT, params.get(OUTPUT));
		// 填充入参列表
		setInputEntry(params);
		// View status is set only after all data is filled; click and afterDoOperation also check
		// isEditable on their own.
		if (!isEditable()) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}

	/**
	 * The input parameter is a map from parameter name to that parameter's attribute map: the
	 * outer key becomes param_name and the inner map supplies the other five fields. With no input
	 * entry the existing rows are left as they are.
	 */
	private void setInputEntry(Map<String, Object> params) {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>) params.get("input");
		if (inputs == null) {
			return;
		}
		DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Cleared first so the new rows replace any existing ones instead of being appended after
		// them.
		param_entryentity.clear();
		for (Map.Entry<String, Map<String, String>> entry : inputs.entrySet()) {
			DynamicObject item = param_entryentity.addNew();
			item.set(PARAM_NAME, entry.getKey());
			item.set(PARAM_TYPE, entry.getValue().get(PARAM_TYPE));
			item.set(PARAM_DESC, entry.getValue().get(PARAM_DESC));
			item.set(PARAM_IS_NEED, entry.getValue().get(PARAM_IS_NEED));
			item.set(PARAM_VAR_FIXED, entry.getValue().get(PARAM_VAR_FIXED));
			item.set(PARAM_VAR, entry.getValue().get(PARAM_VAR));
		}
	}

	/**
	 * Read anew from the editable custom parameter on each call, and passed through D.x.
	 */
	private boolean isEditable() {
		return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * Only btnok is handled. Validation runs before anything is returned, and close sits after it
	 * in the same try. So a failed check shows its message as a tip and leaves the dialog open
	 * with nothing returned.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);
			String operateKey = args.getOperateKey();
			if ("btnok".equals(operateKey)) {
				if (isEditable()) {
					check();
					checkInputParams();
					setReturnData();
				}
				this.getView().close();
			}
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Puts the edited values into the custom parameter map and passes that map to the parent
	 * together with the rebuilt input entry; title goes in as read, the other fields through D.s.
	 */
	private void setReturnData() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", this.getModel().getValue("title"));
		params.put(RPA_FLOW, D.s(this.getModel().getValue(RPA_FLOW)));
		params.put(RPA_ROBOT, D.s(this.getModel().getValue(RPA_ROBOT)));
		params.put("rpa_flow_id", D.s(this.getModel().getValue("rpa_flow_id")));
		params.put(RPA_ROBOT_ID, D.s(this.getModel().getValue(RPA_ROBOT_ID)));
		params.put(VERSION, D.s(this.getModel().getValue(VERSION)));
		params.put(PROXY_USER, D.s(this.getModel().getValue(PROXY_USER)));
		params.put(OUTPUT, D.s(this.getModel().getValue(OUTPUT)));
		setInputParamsReturnData(params);
		this.getView().returnDataToParent(params);
	}

	/**
	 * Inverse of setInputEntry: each row becomes one map, keyed by param_name in a LinkedHashMap
	 * so grid order is kept. Two rows with the same name collapse into one entry that holds the
	 * later row's values at the earlier row's position.
	 */
	private void setInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		Map<String, Object> input = new LinkedHashMap<>(entryEntity.size());
		for (DynamicObject entry : entryEntity) {
			Map<String, Object> line = new HashMap<>(6);
			line.put(PARAM_NAME, entry.getString(PARAM_NAME));
			line.put(PARAM_DESC, entry.getString(PARAM_DESC));
			line.put(PARAM_TYPE, entry.getString(PARAM_TYPE));
			line.put(PARAM_IS_NEED, entry.getString(PARAM_IS_NEED));
			line.put(PARAM_VAR_FIXED, entry.getString(PARAM_VAR_FIXED));
			line.put(PARAM_VAR, entry.getString(PARAM_VAR));
			input.put(entry.getString(PARAM_NAME), line);
		}
		params.put("input", input);
	}

	/**
	 * A row is required when D.x of param_is_need is true, and such a row needs a constant or an
	 * expression. The first offending row throws, and afterDoOperation shows the message naming
	 * that parameter.
	 */
	private void checkInputParams() {
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(ENTRY_ENTITY);
		for (DynamicObject entry : paramEntries) {
			if (D.x(entry.getString(PARAM_IS_NEED))
					&& StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED))
					&& StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
				throw new KDBizException(String.format(ResManager.loadKDString("必填参数%s的常量与表达式不能同时为空。", "RPANodeEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]), entry.getString(PARAM_NAME)));
			}
		}
	}

	/**
	 * The title is checked first through EditorUtil, then flow, then robot. Because each check
	 * throws, only the first missing value is reported.
	 */
	private void check() {
		EditorUtil.checkTitle(getModel());
		String rpa_flow = D.s(this.getModel().getValue(RPA_FLOW));
		if (StringUtil.isEmpty(rpa_flow)) {
			throw new IscBizException(ResManager.loadKDString("RPA流程不能为空。", "RPANodeEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
		String rpa_robot = D.s(this.getModel().getValue(RPA_ROBOT));
		if (StringUtil.isEmpty(rpa_robot)) {
			throw new IscBizException(ResManager.loadKDString("RPA机器人不能为空。", "RPANodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * The field listeners feed click; the grid listener routes cell double clicks to
	 * cellDoubleClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[]{RPA_FLOW, RPA_ROBOT, OUTPUT});
		EntryGrid entries = this.getView().getControl(ENTRY_ENTITY);
		entries.addCellClickListener(this);
		addClickListeners(new String[]{PARAM_VAR});
	}

	/**
	 * 点击表格单元格时候，触发
	 *
	 * @param cellClickEvent
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * Each pick opens a child form whose result comes back through closedCallBack.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (!isEditable()) {
			return;
		}
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (OUTPUT.equals(key)) {
			EditorUtil.selectVariableProperty(this, key);
		} else if (RPA_FLOW.equals(key)) {
			openRPAFlows();
		} else if (RPA_ROBOT.equals(key)) {
			openRPARobots();
		}
	}

	/**
	 * 打开RPA机器人
	 */
	private void openRPARobots() {
		// The robot list depends on the chosen flow, so a flow must be picked first. Its id goes
		// to the child form, and the action id rpa_flow_id brings the chosen robot back.
		String process_id = D.s(this.getModel().getValue("rpa_flow_id"));
		if (!StringUtil.isEmpty(process_id)){
			Map<String, Object> params = new HashMap<>(1);
			params.put("rpa_flow_id", process_id);
			FormOpener.showForm(this, "isc_rpa_robot", ResManager.loadKDString("RPA机器人", "RPANodeEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), params, "rpa_flow_id");
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("必须选择一个RPA流程", "RPANodeEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 打开RPA流程
	 */
	private void openRPAFlows() {
		// The context in force at entry is kept and restored in finally whenever new_rc was
		// assigned, including when the service call throws.
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			String proxyUser = D.s(this.getModel().getValue(PROXY_USER));
			// 判断有没有提供SF账号，如果没有提供就以当前操作用户为主。
			new_rc = StringUtil.isEmpty(proxyUser) ? current : ContextUtil.restoreAndGetContext(current, proxyUser);
			// The process list is fetched before the form opens and handed to it as rpa_flow_list,
			// which is also the action id read in closedCallBack.
			List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessList", new Object[]{RequestContext.get().getUserId(), null});
			Map<String, Object> params = new HashMap<>(1);
			params.put("rpa_flow_list", list);
			FormOpener.showForm(this, "isc_rpa_flow", ResManager.loadKDString("RPA流程", "RPANodeEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), params, "rpa_flow_list");
		} catch (Exception e) {
			LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取流程列表失败，原因是：%s", "RPANodeEditorFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)));
		} finally {
			if (new_rc != null) RequestContextCreator.restoreForMQ(current);
		}

	}

	/**
	 * A double click on a param_var cell opens variable selection through EditorUtil, as the
	 * output field does in click; other columns are ignored.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent event) {
		String fieldKey = event.getFieldKey();
		// edt参数输入框双击事件
		if (PARAM_VAR.equals(fieldKey)) {
			EditorUtil.selectVariableProperty(this, fieldKey);
		}
	}

	/**
	 * 新增或更新条目
	 *
	 * @param number
	 * @param version
	 */
	private void setEntries(String number, String version) {
		// Service keys map as follows: Name, Desc and Type go to the same-named fields, IsEmpty to
		// param_is_need, Value to param_var_fixed and procVer to param_var.
		try {
			List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms", new Object[]{number, version});
			// Reached only after the service call returns, so a failed call leaves the current
			// rows in place.
			getModel().deleteEntryData(ENTRY_ENTITY);
			DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
			for (Map<String, Object> rpa : list) {
				DynamicObject obj = entries.addNew();
				obj.set("param_name", rpa.get("Name"));
				obj.set("param_desc", rpa.get("Desc"));
				obj.set("param_type", rpa.get("Type"));
				obj.set("param_is_need", rpa.get("IsEmpty"));
				obj.set("param_var_fixed", rpa.get("Value"));
				obj.set("param_var", rpa.get("procVer"));
			}
			// Rows were added to the data entity directly, so the grid has to be refreshed to show
			// them.
			this.getView().updateView(ENTRY_ENTITY);
		} catch (Exception e) {
			LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取输入参数失败，原因是：%s", "RPANodeEditorFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)));
		}
	}

	/**
	 * Each action id matches one child form opened above. A null return data, as when the child
	 * closes without a choice, leaves the fields unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
		} else if ("rpa_flow_id".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null)
				return;
			String alias = D.s(returnData.get("alias"));
			String id = D.s(returnData.get("id"));
			// Alias and id are set together so the returned rpa_robot and rpa_robot_id describe
			// the same robot.
			this.getModel().setValue(RPA_ROBOT, alias);
			this.getModel().setValue(RPA_ROBOT_ID, id);
		} else if ("rpa_flow_list".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null)
				return;
			String number = D.s(returnData.get("number"));
			String id = D.s(returnData.get("id"));
			String version = D.s(returnData.get("version"));
			this.getModel().setValue(RPA_FLOW, number);
			this.getModel().setValue("rpa_flow_id", id);
			this.getModel().setValue(VERSION, version);
			// After a flow is chosen, its number, id and version are stored, then the parameter
			// rows are reloaded for that number and version. Any values already edited in the rows
			// are replaced.
			setEntries(number, version);
		}
	}
}
