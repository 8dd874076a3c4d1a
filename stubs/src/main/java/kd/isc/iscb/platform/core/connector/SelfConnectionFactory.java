// Stand-in for the product core's connector of this system (links of type "self"): a JDBC connection to the platform's
// own database; its environment is set up as EnvConnectionFactory's.
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;

public class SelfConnectionFactory extends JdbcConnectionFactory {
	@Override
	public ConnectionWrapper getConnection(DynamicObject link) {
		return new JdbcConnectionWrapper(TX.getConnection("ISCB", false), this, link);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> Map<String, R> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		return (Map<String, R>) EnvConnectionFactory.items(data, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> Map<String, R> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		return (Map<String, R>) EnvConnectionFactory.items(data, true);
	}
}
