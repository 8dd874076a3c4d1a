// Stand-in for the product core's MessageQueueManager: the connections to the message queue servers (isc_mq_server), opened for real over TCP.
package kd.isc.iscb.platform.core.dc.mq;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The address is the server's server_ip and server_port, else the first reachable of its bootstrap_servers; speaking
 * the brokers' protocols needs their clients. The platform's internal RabbitMQ is not here.
 */
public class MessageQueueManager {
	private static final Map<Long, Socket> CONNECTIONS = new HashMap<>();

	/** Connects to the server, unless connected already. */
	public static synchronized void get(long id) {
		Socket s = CONNECTIONS.get(id);
		if (s == null || s.isClosed()) {
			CONNECTIONS.put(id, connect(id));
		}
	}

	public static synchronized void reset(long id) {
		remove(id);
		get(id);
	}

	public static synchronized void remove(long id) {
		Socket s = CONNECTIONS.remove(id);
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private static Socket connect(long id) {
		DynamicObject server = BusinessDataServiceHelper.loadSingle(id, "isc_mq_server");
		if (server == null) {
			throw new IscBizException("消息队列服务(" + id + ")不存在。");
		}
		String type = server.getString("type");
		if ("InternalRabbit".equals(type)) {
			throw new IscBizException("内部RabbitMQ需要平台的消息服务。");
		}
		List<String> addresses = new ArrayList<>();
		if (D.s(server.get("server_ip")) != null) {
			addresses.add(server.getString("server_ip").trim() + ":" + D.l(server.get("server_port")));
		} else if (D.s(server.get("bootstrap_servers")) != null) {
			for (String a : server.getString("bootstrap_servers").split("[,;]")) {
				if (!a.trim().isEmpty()) {
					addresses.add(a.trim());
				}
			}
		}
		if (addresses.isEmpty()) {
			throw new IscBizException("消息队列服务(" + server.getString("number") + ")没有配置服务器地址。");
		}
		String error = null;
		for (String a : addresses) {
			int colon = a.lastIndexOf(':');
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(a.substring(0, Math.max(colon, 0)), colon < 0 ? 0 : Integer.parseInt(a.substring(colon + 1))), 3000);
				return s;
			} catch (IOException | IllegalArgumentException e) {
				error = a + ": " + e.getMessage();
				try {
					s.close();
				} catch (IOException x) {
					// not open
				}
			}
		}
		throw new IscBizException("连接消息队列服务(" + server.getString("number") + ")失败：" + error);
	}
}
