/*
 * Drives a panel that checks and initializes three items (event bindings, trigger logs and
 * authority) on a remote system's connection. On open, afterBindData fills remote_system from the
 * "id" show parameter. The check_env and init_env operations each open a connection, clear earlier
 * results and ask the connector factory for one InitResult per item. Each result's message is
 * written into the field mapped for its item and coloured by status. Init error stacks go into
 * hidden tag fields, which click shows when the matching result field is clicked.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.s.InitData;
import kd.isc.iscb.platform.core.util.InitEnvUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class InitEnvPanelFormPlugin extends AbstractFormPlugin {
	 
	  private static final String REMOTE_SYSTEM = "remote_system";
	  
	  private static final String AUTHORITY_INIT_LOG = "authority_init_log";
	  private static final String LOG_INIT_LOG = "log_init_log";
	  private static final String EVENT_INIT_LOG = "event_init_log";
	  private static Log logger = LogFactory.getLog(InitEnvPanelFormPlugin.class);
	  
	  /**
	   * The three maps share the same keys, the InitData constant names, so the item key returned
	   * in a stateMap picks the check field, the result field or the error tag for that item.
	   */
	  private static Map<String, String> itemToCheckInitControl = new HashMap<String, String>();
	  private static Map<String, String> itemToInitResultControl = new HashMap<String, String>();
	  private static Map<String, String> itemToInitErrorControl = new HashMap<String, String>();
	  static {
		  itemToCheckInitControl.put(InitData.Bindings.name(), "is_event_inited");
		  itemToCheckInitControl.put(InitData.EventLog.name(), "is_log_inited");
		  itemToCheckInitControl.put(InitData.Autoritys.name(), "is_authority_inited");
		  itemToInitResultControl.put(InitData.Bindings.name(), EVENT_INIT_LOG);
		  itemToInitResultControl.put(InitData.EventLog.name(), LOG_INIT_LOG);
		  itemToInitResultControl.put(InitData.Autoritys.name(), AUTHORITY_INIT_LOG);
		  itemToInitErrorControl.put(InitData.Bindings.name(), "event_init_error_tag");
		  itemToInitErrorControl.put(InitData.EventLog.name(), "log_init_error_tag");
		  itemToInitErrorControl.put(InitData.Autoritys.name(), "authority_init_error_tag");
	  }
	  

	  public void registerListener(EventObject e) {
	    super.registerListener(e);
	    // Only the three init result fields get click listeners, because only init results have
	    // stored error details to show.
	    addClickListeners(new String[] { AUTHORITY_INIT_LOG, LOG_INIT_LOG, EVENT_INIT_LOG });
	  }
	  
	  public void click(EventObject evt) {
	    super.click(evt);
	    Object src = evt.getSource();
	    // A message opens only when the clicked field's error tag is non-empty, so clicking a
	    // result field after a clean init does nothing.
	    if (src instanceof TextEdit) {
	      String key = ((TextEdit)src).getKey();
	      String authority_init_error_tag = ((String) getModel().getValue("authority_init_error_tag"));
	      String log_init_error_tag = ((String) getModel().getValue("log_init_error_tag"));
	      String event_init_error_tag = ((String) getModel().getValue("event_init_error_tag"));
	      
	      if (AUTHORITY_INIT_LOG.equals(key) && !StringUtil.isEmpty(authority_init_error_tag)) {
	    	  FormOpener.showErrorMessage(getView(), ResManager.loadKDString("授权初始化异常信息","InitEnvPanelFormPlugin_0","isc-iscb-platform-formplugin", new Object[0]), authority_init_error_tag);
	      } else if (LOG_INIT_LOG.equals(key) && !StringUtil.isEmpty(log_init_error_tag)) {
	    	  FormOpener.showErrorMessage(getView(), ResManager.loadKDString("触发日志初始化异常信息","InitEnvPanelFormPlugin_1","isc-iscb-platform-formplugin", new Object[0]), log_init_error_tag);
	      } else if (EVENT_INIT_LOG.equals(key) && !StringUtil.isEmpty(event_init_error_tag)) {
	    	  FormOpener.showErrorMessage(getView(), ResManager.loadKDString("事件绑定初始化异常信息", "InitEnvPanelFormPlugin_2","isc-iscb-platform-formplugin", new Object[0]), event_init_error_tag);
	      }
	    } 
	  }
	  
	  public void beforeBindData(EventObject e) {
	    super.beforeBindData(e);
	    // Fills the header label fields with localized texts before data binding, so the panel
	    // shows them on first render.
	    getModel().setValue("textfield",
	    							ResManager.loadKDString("检测项", "InitEnvPanelFormPlugin_3","isc-iscb-platform-formplugin", new Object[0]));/* 检测项*/
	    getModel().setValue("textfield1",
	    							ResManager.loadKDString("检查状态", "InitEnvPanelFormPlugin_4","isc-iscb-platform-formplugin", new Object[0]));/* 检查状态*/
	    getModel().setValue("textfield2", 
			    					ResManager.loadKDString("初始化状态", "InitEnvPanelFormPlugin_5","isc-iscb-platform-formplugin", new Object[0]));/* 初始化状态*/
	    getModel().setValue("textfield3",
	    							ResManager.loadKDString("事件绑定列表", "InitEnvPanelFormPlugin_6","isc-iscb-platform-formplugin", new Object[0]));/* 事件绑定列表*/
	    getModel().setValue("textfield9", 
			    					ResManager.loadKDString("触发日志列表", "InitEnvPanelFormPlugin_7","isc-iscb-platform-formplugin", new Object[0]));/* 触发日志列表*/
	    getModel().setValue("textfield5",
	    							ResManager.loadKDString("授权列表", "InitEnvPanelFormPlugin_8","isc-iscb-platform-formplugin", new Object[0]));/* 授权列表 */
	  }
	  
	  public void afterBindData(EventObject e) {
	    super.afterBindData(e);
	    Object dblink = getView().getFormShowParameter().getCustomParam("id");
	    IDataModel model = getModel();
	    // D.l turns the "id" parameter into the connection id; 0 is treated as no connection
	    // given.
	    long dblinkId = D.l(dblink);
	    // The field is set only while empty, so a value already in the model is not overwritten
	    // when binding runs again.
	    if ((dblinkId != 0L) && (model.getValue("remote_system") == null)) {
	      getModel().setValue("remote_system", dblink);
	      getView().updateView("remote_system");
	      DynamicObject cn = ConnectionConfig.getConfig(dblinkId);
	      // The admin password field is hidden when the connection's database_type is "self" and
	      // shown for any other type.
	      getView().setVisible(!"self".equals(cn.get("database_type")), new String[] { "password" });
	    }
	  }
	  
	  public void afterDoOperation(AfterDoOperationEventArgs args) {
	    super.afterDoOperation(args);
	    ConnectionWrapper cn = null;
	    try {
	      // Only these two operation keys do anything; any other operation passes through
	      // untouched apart from the finally block.
	      if (("check_env".equals(args.getOperateKey())) || ("init_env".equals(args.getOperateKey()))) {
	        // The buttons stay disabled for the whole run, and the finally block re-enables them
	        // even when the check or init throws.
	        getView().setEnable(Boolean.FALSE, new String[] { "btncancel","btnok"});
	        // Clears the previous run's statuses first, so no item shows a stale result from the
	        // other operation.
	        resetInitControl();
	        String adminPassword = D.s(getModel().getValue("password"));
	        long dblinkId = D.l(getModel().getValue("remote_system_id"));
	        cn = getConnection(dblinkId);
	        if ("check_env".equals(args.getOperateKey())) {
	          checkInitState(cn, adminPassword);
	        } else if ("init_env".equals(args.getOperateKey())) {
	          initEnv(cn, adminPassword);
	        }
	        getView().updateView();
	      }
	    } catch (Throwable e) {
	    	FormOpener.showErrorMessage(getView(), e);
	    } finally {
	    	// Closes the connection opened above whether the operation succeeded or failed.
	    	ConnectorUtil.close(cn);
	    	getView().setEnable(Boolean.TRUE, new String[] { "btncancel","btnok"});
	    }
	  }
	  
	  private ConnectionWrapper getConnection(long dblinkId)
	  {
	    // The push and pop calls are paired, and the pop sits in finally, so the pushed flag is
	    // removed even if getConnection throws.
	    ConnectionManager.pushResLicense(true);
	    try {
	      return ConnectionManager.getConnection(dblinkId);
	    } finally {
	      ConnectionManager.popResLicense();
	    }
	  }
	  
	  /**
	   * Empties every check and result field and sets their font colour to white. Error tags are
	   * only emptied, because they are never displayed directly.
	   */
	  private void resetInitControl() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fc", "white");
		  for (String s : itemToCheckInitControl.values()) {
			  getModel().setValue(s, "");
			  getView().updateControlMetadata(s, data);
		  }
		  
		  for (String s : itemToInitResultControl.values()) {
			  getModel().setValue(s, "");
			  getView().updateControlMetadata(s, data);
		  }
		  
		  for (String s : itemToInitErrorControl.values()) {
			  getModel().setValue(s, "");
		  }
	  }
	  
	  private void checkInitState(ConnectionWrapper cn, String adminPassword)
	  {
		// The three item values are added into one type value, so a single call covers all three
		// items.
		int initType = InitData.Bindings.getValue() + InitData.EventLog.getValue() + InitData.Autoritys.getValue();
		Map<String, Object> prepareInitData = InitEnvUtil.prepareInitData(cn, initType);
	    Map<String, InitResult> stateMap = cn.getFactory().checkInitState(cn, prepareInitData, adminPassword);
	    // For each item the factory returns, its status message and colour go into the check
	    // field. The error stack is only logged, not stored, so clicking after a check shows
	    // nothing.
	    for (Map.Entry<String, InitResult> entry : stateMap.entrySet()) {
	    	String k = entry.getKey();
	    	InitResult v = entry.getValue();
	    	 getModel().setValue(itemToCheckInitControl.get(k), v.getStatus().getMsg());
	    	 updateControl(k, v, itemToCheckInitControl);
	    	 if (v.getErrorStack() != null) {
	    		 logger.info(k + "需要初始化，原因：" + v.getErrorStack());
	    	 }
	    }
	  }

	  
	  private void initEnv(ConnectionWrapper cn, String adminPassword) {
		int initType = InitData.Bindings.getValue() + InitData.EventLog.getValue() + InitData.Autoritys.getValue();
		Map<String, Object> prepareInitData = InitEnvUtil.prepareInitData(cn, initType);
		// Works like checkInitState but writes to the result fields. Any error stack is kept in
		// the item's error tag, which click later displays.
		Map<String, InitResult> stateMap = cn.getFactory().initEnv(cn, prepareInitData, adminPassword);
		stateMap.forEach(
				(k, v) -> {
					getModel().setValue(itemToInitResultControl.get(k), v.getStatus().getMsg());
			    	updateControl(k, v, itemToInitResultControl);
			    	if (v.getErrorStack() != null) {
			    		getModel().setValue(itemToInitErrorControl.get(k), v.getErrorStack());
			    	}
				}
		);
	  }
	  
	  /**
	   * Chooses a font colour from the status: NEED_INIT and INIT_ERROR give red, INIT_COMPLETE
	   * gives green and NEED_NOT_INIT gives black. Any other status leaves the colour as it was,
	   * which is white after a reset. The item map decides whether the check field or the result
	   * field is coloured.
	   */
	  private void updateControl(String k, InitResult v, Map<String, String> item)
	  {
	    if ((v.getStatus() == InitStatus.NEED_INIT) || (v.getStatus() == InitStatus.INIT_ERROR)) {
	      Map<String, Object> data = new HashMap<String, Object>();
	      data.put("fc", "red");
	      getView().updateControlMetadata(item.get(k), data);
	    } else if (v.getStatus() == InitStatus.INIT_COMPLETE) {
	      Map<String, Object> data = new HashMap<String, Object>();
	      data.put("fc", "green");
	      getView().updateControlMetadata(item.get(k), data);
	    } else if (v.getStatus() == InitStatus.NEED_NOT_INIT) {
	      Map<String, Object> data = new HashMap<String, Object>();
	      data.put("fc", "black");
	      getView().updateControlMetadata(item.get(k), data);
	    }
	  }
}
