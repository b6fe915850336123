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
    public TreeNode() {}
    public String getId() { return (String) fId; }
    public TreeNode getTreeNode(String a0, int a1) { return null; }
    public void setData(Map<String, String> a0) { this.fData = a0; kd.host.Host.call(this, "setData", a0); }
    public void setId(String a0) { this.fId = a0; kd.host.Host.call(this, "setId", a0); }
    public void setParentid(String a0) { this.fParentid = a0; kd.host.Host.call(this, "setParentid", a0); }
    public void setText(String a0) { this.fText = a0; kd.host.Host.call(this, "setText", a0); }
}
