// Stand-in for the product core's ObjectReader: reads items one by one; null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
	T read();

	/** How many items the reader holds in all; -1 where it does not know before reading them. */
	default long getTotalCount() {
		return -1L;
	}

	@Override
	void close();
}
