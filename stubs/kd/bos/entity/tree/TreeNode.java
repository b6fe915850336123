// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.tree;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class TreeNode {
    private Object fText;
    private Object fParentid;
    private Object fId;
    private Object fData;
    private List<TreeNode> fChildren;
    public TreeNode() {}
    public String getId() { return (String) fId; }
    public String getText() { return (String) fText; }
    public String getParentid() { return (String) fParentid; }
    @SuppressWarnings("unchecked")
    public Map<String, String> getData() { return (Map<String, String>) fData; }
    public List<TreeNode> getChildren() { return fChildren; }
    public void setChildren(List<TreeNode> a0) { this.fChildren = a0; }
    public void addChild(TreeNode a0) {
        if (fChildren == null) {
            fChildren = new ArrayList<>();
        }
        fChildren.add(a0);
    }
    /** this node or a descendant with the id, looked for at most depth levels down */
    public TreeNode getTreeNode(String a0, int a1) {
        if (a0 != null && a0.equals(fId)) {
            return this;
        }
        if (a1 <= 0 || fChildren == null) {
            return null;
        }
        for (TreeNode c : fChildren) {
            TreeNode found = c.getTreeNode(a0, a1 - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    public void setData(Map<String, String> a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setId(String a0) { this.fId = a0; kd.host.Host.call(this, "setId", a0); }
    public void setParentid(String a0) { this.fParentid = a0; kd.host.Host.call(this, "setParentid", a0); }
    public void setText(String a0) { this.fText = a0; kd.host.Host.call(this, "setText", a0); }
}
