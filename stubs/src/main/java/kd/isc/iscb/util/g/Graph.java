// Stand-in for the product core's Graph: a directed graph of vertices and edges by id, each carrying a value; at most one edge from one vertex to another.
package kd.isc.iscb.util.g;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.except.IscBizException;

public class Graph<T> {
	private final Map<String, Vertex<T>> nodes = new LinkedHashMap<>();
	private final Map<String, Edge<T>> edges = new LinkedHashMap<>();

	/** The vertex of that id, added with the value when it is new (an existing one keeps its value). */
	public Vertex<T> appendVertex(String id, T value) {
		return nodes.computeIfAbsent(id, k -> new Vertex<>(k, value));
	}

	/** Adds an edge between two vertices already appended; false when there is one from the first to the second. */
	public boolean appendEdge(String from, String to, T value) {
		Vertex<T> a = vertex(from);
		Vertex<T> b = vertex(to);
		String key = from + "->" + to;
		if (edges.containsKey(key)) {
			return false;
		}
		Edge<T> e = new Edge<>(a, b, value);
		edges.put(key, e);
		a.getOutGoing().add(e);
		b.getInComing().add(e);
		return true;
	}

	private Vertex<T> vertex(String id) {
		Vertex<T> v = nodes.get(id);
		if (v == null) {
			throw new IscBizException("graph has no vertex " + id);
		}
		return v;
	}

	/** The vertices no edge goes into, in the order they were appended. */
	public Set<Vertex<T>> getStarts() {
		Set<Vertex<T>> set = new LinkedHashSet<>();
		for (Vertex<T> v : nodes.values()) {
			if (v.getInComing().isEmpty()) {
				set.add(v);
			}
		}
		return set;
	}

	/** The vertices no edge goes out of, in the order they were appended. */
	public Set<Vertex<T>> getEnds() {
		Set<Vertex<T>> set = new LinkedHashSet<>();
		for (Vertex<T> v : nodes.values()) {
			if (!v.hasOutGoing()) {
				set.add(v);
			}
		}
		return set;
	}

	/** The vertex appended first, or null. */
	public Vertex<T> getFirst() {
		return nodes.isEmpty() ? null : nodes.values().iterator().next();
	}

	public int getNodeCount() {
		return nodes.size();
	}

	/** The vertices by id. */
	public Map<String, Vertex<T>> getNodes2() {
		return Collections.unmodifiableMap(nodes);
	}

	/** The edges by "from->to". */
	public Map<String, Edge<T>> getEdges() {
		return Collections.unmodifiableMap(edges);
	}
}
