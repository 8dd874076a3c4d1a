// Stand-in for the product core's InitStatus: the state of one item of a connection's environment set-up.
package kd.isc.iscb.util.connector;

public enum InitStatus {
	NEED_INIT("需要初始化"), NEED_NOT_INIT("无需初始化"), INIT_COMPLETE("初始化完成"), INIT_ERROR("初始化失败");

	private final String msg;

	InitStatus(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
