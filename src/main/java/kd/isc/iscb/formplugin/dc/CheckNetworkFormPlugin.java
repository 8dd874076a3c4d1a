/*
 * A form plugin that runs network checks (ping, telnet, curl and a speed test) against a
 * configured database link. Before binding, it loads the link record named by the "id" custom
 * parameter and fills ip, port and, for HTTP connectors, url. Each check operation validates its
 * inputs, disables the buttons, clears the last result, starts the progress bar and hands a
 * CheckNetWorkThread to the pool together with the page cache. That cache is the shared state
 * between the two sides. onProgress polls its check_result entry, advancing an estimated
 * percentage until a non-empty result appears, then shows the result and re-enables the buttons.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.network.CheckNetWorkThread;
import kd.isc.iscb.platform.core.network.CheckNetworkThreadPool;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckNetworkFormPlugin extends AbstractFormPlugin implements ProgresssListener{

	private static final String OP_SPEED_TEST = "speed_test";
	private static final String OP_CHECK_CURL = "check_curl";
	private static final String OP_CHECK_TELNET = "check_telnet";
	private static final String OP_CHECK_PING = "check_ping";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String BTN_CURL="btncurl";
	private static final String BTN_OK="btnok";
	private static final String BTN_CANCEL="btncancel";
	private static final String COUNT = "count";
	private static final String CHECK_RESULT = "check_result";
	private static final String BTN_SPEED_TEST = "btn_speed_test";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		ProgressBar progressBar = (ProgressBar)this.getView().getControl(PROGRESSBARAP);
		progressBar.addProgressListener((ProgresssListener) this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object dblink = this.getView().getFormShowParameter().getCustomParam("id");
		// Only the fields listed here are loaded from the isc_database_link record. Both the
		// factory lookup and the HTTP URL are built from these fields.
		DynamicObject cfg  = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link","server_ip,server_port,http_protocal,database_type,web_app");
		getModel().setValue("ip", cfg.getString("server_ip"));
		getModel().setValue("port", cfg.getString("server_port"));
		String databaseType = cfg.getString("database_type");
		initSpeedTestBtnVisible(databaseType);
		// Only factories that are HttpConnectionFactory set url. For other database types the url
		// field is not set here.
		ConnectionFactory factory = DatabaseType.get(databaseType);
		if(factory instanceof HttpConnectionFactory) {
			getModel().setValue("url", ((HttpConnectionFactory)factory).getHttpURL(cfg));
		}
	}

	private void initSpeedTestBtnVisible(String databaseType) {
		// The speed-test button is visible only for the eas, ierp and db_proxy link types and
		// hidden for every other type.
		if ("eas".equals(databaseType) || "ierp".equals(databaseType) || "db_proxy".equals(databaseType)){
			getView().setVisible(true,BTN_SPEED_TEST);
		}else{
			getView().setVisible(false, BTN_SPEED_TEST);
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only these four operation keys start a check, and other operations pass through
		// untouched. Any exception from validation or from starting the thread is shown as an
		// error dialog with its stack trace.
		if(OP_CHECK_PING.equals(operateKey)||OP_CHECK_TELNET.equals(operateKey)||OP_CHECK_CURL.equals(operateKey)||OP_SPEED_TEST.equals(operateKey)){
			try {
				handleCommand(args);
			}catch(Exception e){
				FormOpener.showErrorMessage(getView(),
					ResManager.loadKDString("网络检查出错", "CheckNetworkFormPlugin_0", "isc-iscb-platform-formplugin",
							new Object[0]),
					ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}

	private void handleCommand(AfterDoOperationEventArgs args) {
		// Values are read from the model rather than the loaded record, so any edits the user made
		// to ip, port or url are used.
		String ip = D.s(getModel().getValue("ip"));
		String url = D.s(getModel().getValue("url"));
		int port = D.i(getModel().getValue("port"));
		long dblinkId = D.l(getView().getFormShowParameter().getCustomParam("id"));
		String operateKey = args.getOperateKey();
		// Validation runs before reset. A rejected check therefore leaves the buttons enabled and
		// the previous result on screen.
		frontCheck(ip, url, port, operateKey, dblinkId);
		reset();
		//使用pagecache存放结果
		IPageCache pageCache = getPageCache();
		CheckNetworkThreadPool.start(new CheckNetWorkThread(ip, port, url, pageCache,operateKey, dblinkId));
	}

	/**
	 * Each operation checks only what it needs: ping needs an ip, telnet needs an ip and a port
	 * above zero, curl needs a url, and the speed test needs a link id above zero.
	 */
	private void frontCheck(String ip, String url, int port, String operateKey, long dbLinkId) {
		if(OP_CHECK_PING.equals(operateKey)){
			if(StringUtil.isEmpty(ip)){
				throw new IscBizException(ResManager.loadKDString("ip或域名为空", "CheckNetworkFormPlugin_1",
					"isc-iscb-platform-formplugin", new Object[0]));
			}
		}else if(OP_CHECK_TELNET.equals(operateKey)){
			if(StringUtil.isEmpty(ip)){
				throw new IscBizException(ResManager.loadKDString("ip或域名为空", "CheckNetworkFormPlugin_1",
					"isc-iscb-platform-formplugin", new Object[0]));
			}
			if(port <= 0){
				throw new IscBizException(ResManager.loadKDString("网络端口不合法", "CheckNetworkFormPlugin_2",
					"isc-iscb-platform-formplugin", new Object[0]));
			}
		}else if(OP_CHECK_CURL.equals(operateKey)){
			if(StringUtil.isEmpty(url)){
				throw new IscBizException(ResManager.loadKDString("curl检查时url不能为空", "CheckNetworkFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[0]));
			}
		}else if(dbLinkId <= 0 && (OP_SPEED_TEST.equals(operateKey))) {
			throw new IscBizException(ResManager.loadKDString("网速检测必须选中一个连接配置", "CheckNetworkFormPlugin_4",
				"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void reset() {
		// These buttons stay disabled until onProgress sees a result, which prevents a second
		// check from starting during a run.
		this.getView().setEnable(false, BTN_CANCEL,BTN_OK, BTN_CURL, BTN_SPEED_TEST);
		getModel().setValue(CHECK_RESULT,"");
		// The cached result must be cleared. Otherwise the first progress tick would find the
		// previous run's result and report completion at once.
		getPageCache().put(CHECK_RESULT,null);
		getPageCache().put(COUNT,"1");
		ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
		progressBar.setPercent(0, ResManager.loadKDString("检查进度", "CheckNetworkFormPlugin_5",
			"isc-iscb-platform-formplugin", new Object[0]));
		progressBar.start();
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// 进度回调
		if(!StringUtil.isEmpty(getPageCache().get(CHECK_RESULT))){
			progressEvent.setProgress(100);
			progressEvent.setText(ResManager.loadKDString("测试完成", "CheckNetworkFormPlugin_6",
				"isc-iscb-platform-formplugin", new Object[0]));
			getModel().setValue(CHECK_RESULT, getPageCache().get(CHECK_RESULT));
			this.getView().setEnable(true, BTN_CANCEL,BTN_OK, BTN_CURL, BTN_SPEED_TEST);
		}else{
			int count = D.i(getPageCache().get(COUNT));
			count  =count+1;
			// This computes progress = min(99, atan(count/12)*105), truncated to an int. For
			// example, count 2 gives 17, count 12 gives 82 and count 16 gives 97. From count 17
			// on, the value is capped at 99, so 100 appears only once a result exists.
			int progress = Math.min(99, (int)(Math.atan(((double)count)/12)*105));
			progressEvent.setProgress(progress);
			// The counter is stored back as a string, because the page cache holds string values,
			// and it is parsed again with D.i on the next tick.
			getPageCache().put(COUNT, String.valueOf(count));
		}
	}	
}
