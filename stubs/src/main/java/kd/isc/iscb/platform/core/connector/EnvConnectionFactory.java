// Stand-in for the product core's connectors of the remote business systems whose environment the set-up panel serves
// (EAS, Cosmic "ierp"; this system: SelfConnectionFactory). The remote system is not rebuilt: the items of its
// environment (event bindings, event log, authorities) need set-up until it has run for the link, which is kept in the
// table t_isc_env_init of the platform's database.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.dc.s.InitData;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EnvConnectionFactory extends HttpConnectionFactory {
	@SuppressWarnings("unchecked")
	@Override
	public <R> Map<String, R> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		return (Map<String, R>) items(data, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> Map<String, R> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		return (Map<String, R>) items(data, true);
	}

	/** Each item asked for (init_type): set up, or whether it needs set-up. */
	static Map<String, InitResult> items(Map<String, Object> data, boolean setUp) {
		Map<String, InitResult> out = new LinkedHashMap<>();
		try (Connection c = TX.getConnection("ISCB", false); Statement st = c.createStatement()) {
			for (InitData item : InitData.values()) {
				if ((D.i(data.get("init_type")) & item.getValue()) != 0) {
					String values = D.l(data.get("dblink")) + ", '" + item.name() + "'";
					boolean done = st.executeQuery("select 1 from t_isc_env_init where (fdblinkid, fitem) = (" + values + ")").next();
					if (setUp && !done) {
						st.execute("insert into t_isc_env_init values (" + values + ")");
					}
					out.put(item.name(), new InitResult(setUp ? InitStatus.INIT_COMPLETE : done ? InitStatus.NEED_NOT_INIT : InitStatus.NEED_INIT, null));
				}
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		return out;
	}
}
