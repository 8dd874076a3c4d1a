// Stand-in for the kd.bos platform's IDService: new long ids, from the host's store.
package kd.bos.id;

import kd.bos.host.Store;

public class IDService {
	private static final IDService INSTANCE = new IDService();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return Store.newId();
	}
}
