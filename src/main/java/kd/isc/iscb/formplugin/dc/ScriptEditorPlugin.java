/*
 * Dialog for editing a script and a remark that hands both back to the form that opened it.
 * beforeBindData fills the editor, remark and optional demo text from the custom show parameters
 * and copies script and remark into the page cache as fallbacks. The clear_script operation only
 * asks for confirmation; on Yes, confirmCallBack returns null script and remark to the parent. A
 * successful return_script operation runs handleScript, which checks the remark, compiles the
 * script and applies the MQ return rule before returning the data and closing. The static block
 * fills TIPS_MSG and calls Functions.init once when the class loads.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.formplugin.util.FileUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class ScriptEditorPlugin extends AbstractScriptEditorFormPlugin {
	private static final String REMARK = "remark";
	private static final String SCRIPT = "script";
	private static final String CLEAR_SCRIPT="clear_script";
	/**
	 * Keyed by the plugin_name custom parameter; only these three names get the return-statement
	 * check, and the stored text is the tip shown when it fails.
	 */
	private static final Map<String,String> TIPS_MSG= new HashMap<>();
	static{
		TIPS_MSG.put("isc_mq_subscriber_reader",ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。","ScriptEditorPlugin_0","isc-iscb-platform-formplugin",new Object[0]));
		TIPS_MSG.put("isc_mq_bill_data_pub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回需要发布的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的发布；如果不以 return 语句明确返回处理结果，消息发布的最终结果不可预测。","ScriptEditorPlugin_1","isc-iscb-platform-formplugin",new Object[0]));
		TIPS_MSG.put("isc_mq_bill_data_sub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回预处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。","ScriptEditorPlugin_2","isc-iscb-platform-formplugin",new Object[0]));
		Functions.init();
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

		CodeEdit editor = this.getView().getControl(SCRIPT);
		if (editor != null) {
			editor.setText((String) params.get(SCRIPT));
		}
		this.getModel().setValue(REMARK, params.get(REMARK));

		// Cached so that handleScript can fall back to the opening values when the editor text or
		// the remark is null.
		this.getPageCache().put(REMARK, (String) params.get(REMARK));
		this.getPageCache().put(SCRIPT, (String) params.get(SCRIPT));
		
		// 若为点击“查看”按钮打开的脚本, 设置界面为浏览态, 清空和确认按钮不可见
		if (params.get("view") != null && ((Boolean) params.get("view")).booleanValue()) {
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.FALSE, new String[] { "btnok", "btn_clear" });
		}

		// Demo text is filled only when the form defines a demo field; script_help.txt is used
		// when no demo_file_name is given.
		if (this.getModel().getProperty("demo") != null) {
			String demoFileName = D.s(params.get("demo_file_name"));
			if (demoFileName != null) {
				this.getModel().setValue("demo", FileUtil.loadDemoFile(demoFileName));
			} else {
				this.getModel().setValue("demo", FileUtil.loadDemoFile("script_help.txt"));
			}
		}
		// Runs after the view check, so the status set here is the one that remains, while buttons
		// hidden above stay hidden.
		if ("VIEW".equals(D.s(params.get("billStatus")))) {
			getView().showTipNotification(ResManager.loadKDString("当前脚本为查看态，不允许修改", "ScriptEditorPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			getView().setEnable(Boolean.valueOf(false), new String[]{"btnok", "btn_clear"});
			getView().setStatus(OperationStatus.VIEW);
		} else {
			getView().setEnable(Boolean.valueOf(true), new String[]{"btnok", "btn_clear"});
			getView().setStatus(OperationStatus.EDIT);
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners(new String[] { "btnok", "btn_clear" });
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		if (evt.getResult() == MessageBoxResult.Yes && 
				"clear_script".equals(evt.getCallBackId())) {
			clearScriptAndReturn();
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		
		String operateKey = evt.getOperateKey();
		
		// 点击清空
		if (operateKey.equals("clear_script")) {
			// Clearing is deferred: this only shows the Yes/No box, and confirmCallBack does the
			// work.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("clear_script", this);
			getView().showConfirm(ResManager.loadKDString("是否要清空脚本并返回？","ScriptEditorPlugin_4","isc-iscb-platform-formplugin",new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
			// 点击确定
			if (operateKey.equals("return_script")) {
				CodeEdit editor = this.getView().getControl(SCRIPT);
				// A null editor text falls back to the script passed in when the dialog opened.
				String script = editor.getText() == null ? (String) this.getPageCache().get(SCRIPT) : editor.getText();
				handleScript(script);
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure with a notice, leaving the dialog open:
	 * remark present, script compiles, MQ return rule.
	 */
	protected void handleScript(String script) {
		if (D.s(this.getModel().getValue(REMARK)) == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写“备注”。","ScriptEditorPlugin_5","isc-iscb-platform-formplugin",new Object[0]));
			return;
		}
		//检查脚本是否合法
		if(!checkScriptValid(script)) {
			return;
		}
		//检查 mq消息订阅、消息发布、消息预处理是否存在 return
		String checkMqScriptValid=checkMqScriptValid(D.s(this.getModel().getValue(REMARK)),script);
		if(checkMqScriptValid!=null) {
			getView().showTipNotification(checkMqScriptValid);
			return;
		}
		
		// 点击"确认"按钮后, 回传参数增加脚本内容和备注
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// The copy sends every original custom parameter back, with script and remark replaced.
		Map<String, Object> returns = new HashMap(params);
		Object remark = this.getModel().getValue(REMARK);
		returns.put(SCRIPT, script);
		returns.put(REMARK, remark == null ? this.getPageCache().get(REMARK) : remark);
		this.getView().returnDataToParent(returns);
		getView().close();
	}

	/**
	 * 清空脚本并关闭界面
	 */
	private void clearScriptAndReturn() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Map<String, Object> returns = new HashMap(params);
		// The parent receives the original parameters with script and remark set to null.
		returns.put(SCRIPT, null);
		returns.put(REMARK, null);
		this.getView().returnDataToParent(returns);
		getView().close();
	}
	/**
	 * mq异常预处理、发布、订阅校验
	 */
	private String checkMqScriptValid(String remark,String script) {
		Map<String,Object> params=this.getView().getFormShowParameter().getCustomParams();
		String plugin_name=D.s(params.get("plugin_name"));
		String errorMsg = TIPS_MSG.get(plugin_name);
		// A null result means no complaint; plugin names outside TIPS_MSG always pass.
		if(errorMsg==null) return errorMsg;
		// A non-empty script is checked; only when the script is empty is the remark checked
		// instead.
		if(D.s(script)!=null) return getReturnMsg(errorMsg,script);
		return getReturnMsg(errorMsg,remark);
	}
	
	private String getReturnMsg(String msg,String str) {
		// Plain substring test: the word "return" anywhere passes, including inside a comment or a
		// longer word. "x = 1;" fails and yields the tip.
		return str.contains("return")?null:msg;
	}
	
	private boolean checkScriptValid(String script) {
		try {
			// Compiled only to validate; on failure the message and stack trace are shown and
			// false is returned.
			Script.compile(script);
			return true;
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(),String.format(ResManager.loadKDString("输入的内容不合法，错误原因：%s","ScriptEditorPlugin_7","isc-iscb-platform-formplugin",new Object[0]), e.getMessage()), 
					ShowStackTraceUtil.getErrorMsg(e));
			return false;
		}
	}
}
