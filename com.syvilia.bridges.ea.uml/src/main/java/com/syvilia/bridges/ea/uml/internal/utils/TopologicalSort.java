package com.syvilia.bridges.ea.uml.internal.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders the vertices of a {@link DirectedGraph} so that every edge points forward (Kahn's
 * algorithm). Among vertices that are free at the same time, the order of the graph's vertices is
 * kept, so the result is the same for the same graph.
 */
public final class TopologicalSort {

	private TopologicalSort() {
	}

	/**
	 * @throws IllegalArgumentException if the graph has a cycle, so no such order exists
	 */
	public static <T> List<T> sort(DirectedGraph<T> graph) {
		Map<T, Integer> inDegrees = new HashMap<T, Integer>();
		for (T vertex : graph.getVertices()) {
			inDegrees.put(vertex, 0);
		}
		for (T vertex : graph.getVertices()) {
			for (T successor : graph.getSuccessors(vertex)) {
				inDegrees.put(successor, inDegrees.get(successor) + 1);
			}
		}
		Deque<T> free = new ArrayDeque<T>();
		for (T vertex : graph.getVertices()) {
			if (inDegrees.get(vertex) == 0) {
				free.add(vertex);
			}
		}
		List<T> sorted = new ArrayList<T>(graph.size());
		while (!free.isEmpty()) {
			T vertex = free.poll();
			sorted.add(vertex);
			for (T successor : graph.getSuccessors(vertex)) {
				int inDegree = inDegrees.get(successor) - 1;
				inDegrees.put(successor, inDegree);
				if (inDegree == 0) {
					free.add(successor);
				}
			}
		}
		if (sorted.size() != graph.size()) {
			throw new IllegalArgumentException("The graph has a cycle; no topological order exists");
		}
		return sorted;
	}
}
