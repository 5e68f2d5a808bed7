package app.graph;

import java.util.ArrayList;
import java.util.HashSet;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pools;

import w.d_2;
import w.f_2;

/**
 * Topological ordering by depth-first search. The int constructor with a mode other than 1 is the
 * only one that stores a SimpleArrayMap in edges, which visit casts to.
 */
public final class TopologicalSorter {
    public Object nodes;
    public Object edges;
    public Object sorted;
    public Object visiting;

    public TopologicalSorter() {
        this.nodes = new d_2<>();
        this.edges = new d_2<>();
        this.sorted = new d_2<>();
        this.visiting = new f_2[32];
    }
    public TopologicalSorter(int mode) {
        // Mode 1 leaves every field null.
        if (mode != 1) {
            nodes = new Pools.SimplePool<>(10);
            edges = new SimpleArrayMap<>();
            sorted = new ArrayList<>();
            visiting = new HashSet<>();
            return;
        }
        nodes = null;
        edges = null;
        sorted = null;
        visiting = null;
    }
    public TopologicalSorter(f3.a_2 nodes, f3.a_2 edges, f3.b_2 sorted, f3.b_2 visiting) {
        this.nodes = nodes;
        this.edges = edges;
        this.sorted = sorted;
        this.visiting = visiting;
    }

    // This method performs a post-order traversal of the directed acyclic graph 
    // (i.e., the visitor first visits child nodes followed by their parent node),
    // adding all visited nodes to the sorted list
    //
    // Depth-first search
    public void visit(Object node, ArrayList sorted, HashSet visiting) {
        // Return if the node has already been visited
        if (sorted.contains(node)) {
            return;
        }

        // The node is already on the current path, so reaching it again means the path loops back
        // on itself.
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visiting.add(node);
        ArrayList paths = (ArrayList) ((SimpleArrayMap) edges).getOrDefault(node, null);
        if (paths != null) {
            int pathSize = paths.size();
            // Recursion depth grows with the longest path in the graph.
            for (int i = 0; i < pathSize; i++) {
                visit(paths.get(i), sorted, visiting);
            }
        }
        // Leaving the path before appending means a later path that reaches this node stops at the
        // sorted check, not the cycle check.
        visiting.remove(node);
        sorted.add(node);
    }    
}
