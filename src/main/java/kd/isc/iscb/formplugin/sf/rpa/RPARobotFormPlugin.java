/*
 * Lets the user pick an RPA robot. After data binding, it reads the process id passed in as a
 * custom parameter and calls the rpac RpaService getRobotList. It then rebuilds the entry grid
 * from the returned maps. Either a "select" operation with exactly one selected row or a cell
 * double-click sends that row's id, number and alias to the parent view and closes the form. Any
 * failure while loading the robot list is logged and shown as a tip rather than thrown.
 */
package kd.isc.iscb.formplugin.sf.rpa;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * RPA机器人选择界面
 *
 */
public class RPARobotFormPlugin extends AbstractFormPlugin implements CellClickListener { 

	// 分录标识
	private static final String ENTRY_ENTITY = "entryentity";
	// view获取参数
	private static final String RPA_FLOW_ID = "rpa_flow_id";
	
	private static final Log LOG = LogFactory.getLog(RPARobotFormPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {  
		super.registerListener(e);
		// The grid listener must be registered here so that cellDoubleClick is called for rows of
		// this entry.
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);  
        // 注册分录明细单元格单击监听  
		entryGrid.addCellClickListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The robot list is loaded only after binding, so the rows from the service replace
		// whatever the model held.
		initEntry();
	}
	
	/**
	 * 初始化加载分录数据
	 */
	private void initEntry() {
		try {
			// 根据流程ID获取绑定的机器人列表
			String processId = (String) this.getView().getFormShowParameter().getCustomParam(RPA_FLOW_ID);
			// The unchecked cast assumes the service returns a list of maps keyed by names such as
			// agentNo and agentName. If it returns null, the loop below throws a
			// NullPointerException, which the catch here reports as a tip.
			List<Map<String, Object>> robotList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"rpac", "rpacp", "RpaService", "getRobotList", new Object[]{processId});
			// 初始化数据行
			initEntryByList(robotList);
		}catch(Exception e){
			LOG.warn("调用RPA微服务失败, 原因："+StringUtil.getCascadeMessage(e), e);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取机器人列表失败，原因是：%s", "RPARobotFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)));
		}
	}
	
	/**
	 * 初始化分录数据，根据信息更新视图
	 * @param dcList
	 */
	private void initEntryByList(List<Map<String,Object>> dcList) {
		// Existing rows are cleared first, so each load rebuilds the grid and does not append
		// duplicates.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		DynamicObjectCollection entries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTRY_ENTITY);
		for (Map<String, Object> rpa: dcList) {
			DynamicObject obj = entries.addNew();
			// 为分录行每列赋值 
			obj.set("id", rpa.get("id"));
			obj.set("number", rpa.get("agentNo"));
			obj.set("agentname", rpa.get("agentName"));
			obj.set("alias", rpa.get("agentAlias"));
			obj.set("org", rpa.get("curOrgName"));
			obj.set("status", rpa.get("dataStatus"));
			obj.set("licstatus", rpa.get("licStatus"));
			obj.set("system", rpa.get("agentOs"));
		}
		// 更新分录视图
        this.getView().updateView(ENTRY_ENTITY);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("select".equals(operateKey)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
			int[] rowNum = entryGrid.getSelectRows();
			// If zero or several rows are selected, nothing is returned and the form stays open.
			if (rowNum.length == 1) {
				Map<String,Object> selectedRowData = getSelectedRowData(rowNum[0]);
				// 将机器人id、编码、别名作为返回值
				this.getView().returnDataToParent(selectedRowData);
				this.getView().close();
			}
		}
	}
	
	/**
	 * 获取选中行分录数据
	 * @param row 选中行行号
	 * @return
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
		// Only these three fields reach the parent, each read as a string, whatever type the row
		// field holds.
		Map<String,Object> data = new HashMap<>(3);
		data.put("id", rowEntity.getString("id"));
		data.put("number", rowEntity.getString("number"));
		data.put("alias", rowEntity.getString("alias"));
		return data;
	}

	/**
	 * 注册活动 <br>
	 * cellClick:机器人列表中触发分录单元格单击事件  <br>
	 * cellDoubleClick:机器人列表中触发分录单元格双击事件
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		// A double-click skips the selection check and returns the clicked row at once.
		Map<String,Object> data = getSelectedRowData(evt.getRow());
		//将机器人id、编码、别名作为返回值
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

}
