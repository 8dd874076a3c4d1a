// Stand-in for the product core's QueryList: the most a query result may hold, from the JVM system property ISC_QUERY_MAX_SIZE (the default here when it is not set).
package kd.isc.iscb.util.connector.s;

public final class QueryList {
	private static final int DEFAULT_MAX_SIZE = 10 << 20;

	private QueryList() {
	}

	public static int getResultSetMaxSize() {
		Integer n = Integer.getInteger("ISC_QUERY_MAX_SIZE");
		return n == null || n <= 0 ? DEFAULT_MAX_SIZE : n;
	}
}
