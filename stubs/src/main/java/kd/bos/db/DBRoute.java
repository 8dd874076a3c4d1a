// Stand-in for the kd.bos platform's DBRoute: the name of one of the platform's databases.
package kd.bos.db;

public class DBRoute {
	private final String route;

	private DBRoute(String route) {
		this.route = route;
	}

	public static DBRoute of(String route) {
		return new DBRoute(route);
	}

	public String getRouteKey() {
		return route;
	}
}
