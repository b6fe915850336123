// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.control;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends kd.bos.form.control.Control {
    public void addNodes(List<TreeNode> a0) { kd.host.Host.call(this, "addNodes", a0); }
    public void deleteAllNodes() { kd.host.Host.call(this, "deleteAllNodes"); }
    public void addTreeNodeClickListener(TreeNodeClickListener a0) { kd.host.Host.listen(this, a0); }
    public void focusNode(TreeNode a0) { kd.host.Host.call(this, "focusNode", a0); }
    /** a click on the node: the listeners added to the tree hear it, as on the platform */
    public void treeNodeClick(Object a0, String a1) {
        kd.host.Host.call(this, "treeNodeClick", a0, a1);
        for (Object l : new ArrayList<>(kd.host.Host.LISTENERS.getOrDefault(this, Collections.emptyList()))) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(this, a1));
            }
        }
    }
}
