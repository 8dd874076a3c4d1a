// Stand-in for the kd.bos platform's QueryRealCountListener.
package kd.bos.list.events;

public interface QueryRealCountListener {
	default void queryRealCount(QueryRealCountEvent evt) {
	}
}
