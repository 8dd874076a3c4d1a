// Stand-in for the kd.bos platform's Instance: the one instance of the console host.
package kd.bos.instance;

public class Instance {
	public static String getInstanceId() {
		return "console-1";
	}

	public static String getAppName() {
		return "console";
	}

	public static String getClusterName() {
		return "console";
	}

	public static String getConfigAppName() {
		return "console";
	}

	public static String getAppIds() {
		return "iscb";
	}

	public static String getDeployedAppIds() {
		return "iscb";
	}

	public static String getInnerAppIds() {
		return "iscb";
	}
}
