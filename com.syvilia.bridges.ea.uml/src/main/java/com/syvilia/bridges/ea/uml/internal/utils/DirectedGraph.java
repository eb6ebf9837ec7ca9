package com.syvilia.bridges.ea.uml.internal.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph over a fixed set of vertices, for {@link TopologicalSort}. An edge from one
 * vertex to another means the first comes before the second. Vertices and edges keep the order in
 * which they were given.
 */
public class DirectedGraph<T> {

	private final Map<T, Set<T>> successors = new LinkedHashMap<T, Set<T>>();

	public DirectedGraph(Collection<T> vertices) {
		for (T vertex : vertices) {
			successors.put(vertex, new LinkedHashSet<T>());
		}
	}

	/**
	 * Adds the edge from -&gt; to; adding it again has no effect.
	 *
	 * @throws IllegalArgumentException if one of the vertices is not in the graph
	 */
	public void addEdge(T from, T to) {
		if (!successors.containsKey(from) || !successors.containsKey(to)) {
			throw new IllegalArgumentException("Both vertices must be in the graph: " + from + " -> " + to);
		}
		successors.get(from).add(to);
	}

	public boolean hasEdge(T from, T to) {
		Set<T> targets = successors.get(from);
		return targets != null && targets.contains(to);
	}

	/**
	 * The vertices in the order given to the constructor.
	 */
	public Set<T> getVertices() {
		return Collections.unmodifiableSet(successors.keySet());
	}

	/**
	 * The vertices that the given vertex has an edge to, in the order the edges were added.
	 */
	public Set<T> getSuccessors(T vertex) {
		Set<T> targets = successors.get(vertex);
		return targets == null ? Collections.<T> emptySet() : Collections.unmodifiableSet(targets);
	}

	public int size() {
		return successors.size();
	}
}
