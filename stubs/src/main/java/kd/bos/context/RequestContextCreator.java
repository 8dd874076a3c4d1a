// Stand-in for the kd.bos platform's RequestContextCreator: makes a context current again.
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext context) {
		RequestContext.set(context);
	}
}
