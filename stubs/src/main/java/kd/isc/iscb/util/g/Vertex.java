// Stand-in for the product core's Vertex: a vertex of a directed graph: its id, value, links in and out, and a flag that a walk over the graph may set.
package kd.isc.iscb.util.g;

import java.util.ArrayList;
import java.util.List;

public class Vertex<T> {
	private final String id;
	private final T value;
	private final List<Edge<T>> outGoing = new ArrayList<>();
	private final List<Edge<T>> inComing = new ArrayList<>();
	private Object flag;

	Vertex(String id, T value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public T value() {
		return value;
	}

	public Object getFlag() {
		return flag;
	}

	public void setFlag(Object flag) {
		this.flag = flag;
	}

	public List<Edge<T>> getOutGoing() {
		return outGoing;
	}

	public List<Edge<T>> getInComing() {
		return inComing;
	}

	public boolean hasOutGoing() {
		return !outGoing.isEmpty();
	}

	@Override
	public String toString() {
		return id;
	}
}
