package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Search in a tree built by TreeUtils.
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Finds the nodes whose text or any data value (e.g. a number) contains the text, ignoring
     * case, and focuses and clicks the first; searching the same text again moves on to the next
     * match, and after the last back to the first. No match shows a tip.
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeView tree, String treeKey) {
        String needle = StringUtils.trimToEmpty(text).toLowerCase();
        TreeNode root = TreeUtils.getCache(pageCache, treeKey);
        List<TreeNode> matches = new ArrayList<>();
        if (root != null && !needle.isEmpty()) {
            collect(root, needle, matches);
        }
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的节点。", "SearchUtil_0", "imc-rim-common"), 2000);
            return;
        }
        String stateKey = treeKey + "_search";
        String[] last = StringUtils.trimToEmpty(pageCache.get(stateKey)).split("\\|", 2);
        int index = 0;
        if (last.length == 2 && needle.equals(last[1]) && last[0].matches("\\d+")) {
            index = (Integer.parseInt(last[0]) + 1) % matches.size();
        }
        pageCache.put(stateKey, index + "|" + needle);
        TreeNode node = matches.get(index);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    private static void collect(TreeNode node, String needle, List<TreeNode> matches) {
        if (contains(node, needle)) {
            matches.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, needle, matches);
            }
        }
    }

    private static boolean contains(TreeNode node, String needle) {
        if (node.getText() != null && node.getText().toLowerCase().contains(needle)) {
            return true;
        }
        Map<String, String> data = node.getData();
        if (data != null) {
            for (String v : data.values()) {
                if (v != null && v.toLowerCase().contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }
}
