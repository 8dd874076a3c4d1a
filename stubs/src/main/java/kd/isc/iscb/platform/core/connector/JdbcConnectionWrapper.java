// Stand-in for the product core's JdbcConnectionWrapper: a connection to an outside database over JDBC.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;

public class JdbcConnectionWrapper extends ConnectionWrapper {
	public JdbcConnectionWrapper(Connection connection, JdbcConnectionFactory factory, DynamicObject config) {
		super(connection, factory, config);
	}
}
