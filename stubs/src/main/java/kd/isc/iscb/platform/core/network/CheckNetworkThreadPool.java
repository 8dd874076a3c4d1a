// Stand-in for the product core's CheckNetworkThreadPool: runs a network check on a background thread; the form
// polls the page cache for its result.
package kd.isc.iscb.platform.core.network;

public class CheckNetworkThreadPool {
	private CheckNetworkThreadPool() {
	}

	public static void start(CheckNetWorkThread check) {
		Thread t = new Thread(check, "isc-check-network");
		t.setDaemon(true);
		t.start();
	}
}
