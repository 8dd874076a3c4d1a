// Stand-in for the product core's ObjectReader: reads items one by one; null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
	T read();

	@Override
	void close();
}
