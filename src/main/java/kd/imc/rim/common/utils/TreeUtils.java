/*
 * Turns a flat list of TreeNode objects into a parent-child structure, pushes it into a TreeView
 * and keeps it as JSON in the page cache. getCache reverses that serialization, so a later request
 * of the same page can search the tree built earlier. The cache key is the tree control's key, so
 * build and getCache must use the same key.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Builds a tree control from a flat node list and keeps the built tree in the page cache under
 * the control's key, so that later events can find nodes again.
 */
public class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Hangs each node under the node its parentid names (in list order); nodes whose parent is not
     * in the list are roots. The roots are shown in the tree (after removing the shown nodes when
     * clear is true) and the first root, with everything below it, is cached under the tree's key.
     */
    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache pageCache, boolean clear) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode node : nodes) {
            // Clearing children first means that a second build on the same node objects does not
            // add duplicate children.
            node.setChildren(null);
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            // A node that names itself as parent is made a root instead of becoming its own child.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        if (clear) {
            tree.deleteAllNodes();
        }
        tree.addNodes(roots);
        // With no roots nothing is written, so a tree cached earlier under this key stays in
        // place.
        if (!roots.isEmpty()) {
            pageCache.put(tree.getKey(), SerializationUtils.toJsonString(roots.get(0)));
        }
    }

    /** the tree cached by build under the key; null when none is cached */
    public static TreeNode getCache(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        // A blank cache entry is treated as no tree instead of being passed to the JSON parser.
        return StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }
}
