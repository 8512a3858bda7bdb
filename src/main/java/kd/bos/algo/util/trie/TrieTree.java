package kd.bos.algo.util.trie;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of strings stored as a prefix tree, so that ids sharing prefixes share storage.
 */
public class TrieTree {

    private static final class Node {
        final Map<Character, Node> children = new HashMap<>(4);
        boolean end;
    }

    private final Node root = new Node();

    public void insert(String word) {
        Node node = root;
        for (int i = 0; i < word.length(); i++) {
            node = node.children.computeIfAbsent(word.charAt(i), c -> new Node());
        }
        node.end = true;
    }

    /** True if this exact string was inserted. */
    public boolean search(String word) {
        Node node = root;
        for (int i = 0; i < word.length() && node != null; i++) {
            node = node.children.get(word.charAt(i));
        }
        return node != null && node.end;
    }
}
