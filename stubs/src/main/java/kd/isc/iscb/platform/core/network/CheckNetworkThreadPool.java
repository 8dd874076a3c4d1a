// Stand-in for the product core's CheckNetworkThreadPool: runs a network check; in the console host at once, in-process.
package kd.isc.iscb.platform.core.network;

public class CheckNetworkThreadPool {
	private CheckNetworkThreadPool() {
	}

	public static void start(CheckNetWorkThread check) {
		check.run();
	}
}
