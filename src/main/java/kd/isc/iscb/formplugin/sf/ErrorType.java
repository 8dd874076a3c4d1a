package kd.isc.iscb.formplugin.sf;

/**
 * 错误连线的预置错误类型：每种类型对应一个错误条件脚本（错误对象用 $error 表示，
 * 通过 message, type, code 分别访问错误消息、错误类型、错误编码）。
 */
public enum ErrorType {
	/** 任意错误 */
	ANY_ERROR("true"),
	/** 请求发送失败 */
	REQUEST_SEND_ERROR("$error.code == \"REQUEST_SEND_ERROR@CommonError\"");

	private final String script;

	ErrorType(String script) {
		this.script = script;
	}

	/** 该错误类型的错误条件脚本 */
	public String getScript() {
		return script;
	}
}
