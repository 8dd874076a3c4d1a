// Stand-in for the product core's ConnectionFactory: the connector of a kind of outside system; it opens and tests
// connections to a link (isc_database_link row) and does what the system supports, else raises a clear error.
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.except.IscBizException;

public abstract class ConnectionFactory {
	/** Opens a connection to the link's system. */
	public abstract ConnectionWrapper getConnection(DynamicObject link);

	/** Tests the link: a connection opens (and is closed). */
	public void test(DynamicObject link) {
		getConnection(link).close();
	}

	/** Whether the system holds the integration object (its full name and type). */
	public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		throw unsupported("查询元数据");
	}

	/** Pushes the system's queued events again. */
	public void rePushEventData(ConnectionWrapper cn, List<Object> eventIds) {
		throw unsupported("重推事件");
	}

	/** The state of each item of the remote environment (event bindings, event log, authorities). */
	public <R> Map<String, R> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		throw unsupported("检查远程环境");
	}

	/** Sets up each item of the remote environment; the result of each. */
	public <R> Map<String, R> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		throw unsupported("初始化远程环境");
	}

	protected IscBizException unsupported(String what) {
		return new IscBizException(String.format("连接器（%1$s）不支持%2$s，需要连接真实的业务系统。", getClass().getSimpleName(), what));
	}
}
