// Stand-in for the kd.bos platform's ConfirmCallBackListener: the plug-in told of a message box's answer.
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
