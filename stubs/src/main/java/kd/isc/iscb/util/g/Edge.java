// Stand-in for the product core's Edge: a directed edge of a graph, with a value of its own.
package kd.isc.iscb.util.g;

public class Edge<T> {
	private final Vertex<T> from;
	private final Vertex<T> to;
	private final T value;

	Edge(Vertex<T> from, Vertex<T> to, T value) {
		this.from = from;
		this.to = to;
		this.value = value;
	}

	public Vertex<T> getFrom() {
		return from;
	}

	public Vertex<T> getTo() {
		return to;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return from + "->" + to;
	}
}
