package com.syvilia.bridges.ea.uml.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

/**
 * The order UMLMessageSorter gives message blocks: every edge points forward, free vertices keep
 * the graph's order, and a cycle has no order.
 */
public class TopologicalSortTest {

	@Test
	public void edgesPointForwardAndFreeVerticesKeepTheirOrder() {
		DirectedGraph<String> graph = new DirectedGraph<>(Arrays.asList("a", "b", "c", "d"));
		graph.addEdge("c", "a");
		graph.addEdge("d", "b");
		graph.addEdge("c", "a");
		assertEquals(Arrays.asList("c", "d", "a", "b"), TopologicalSort.sort(graph));
		assertEquals(Arrays.asList("a", "b"), TopologicalSort.sort(new DirectedGraph<>(Arrays.asList("a", "b"))));
	}

	@Test
	public void aCycleHasNoOrder() {
		DirectedGraph<String> graph = new DirectedGraph<>(Arrays.asList("a", "b", "c"));
		graph.addEdge("a", "b");
		graph.addEdge("b", "a");
		assertThrows(IllegalArgumentException.class, () -> TopologicalSort.sort(graph));
		assertThrows(IllegalArgumentException.class, () -> graph.addEdge("a", "x"));
	}
}
