// Stand-in for the kd.bos platform's TX: a connection to one of the platform's databases (the host's H2).
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.host.Databases;

public class TX {
	public static Connection getConnection(String route, boolean readOnly) {
		return Databases.connect(route);
	}

	public static Connection getConnection(String route, boolean readOnly, String[] tables) {
		return Databases.connect(route);
	}

	public static Connection __getConnection(String route, boolean readOnly) {
		return Databases.connect(route);
	}
}
