/*
 * Tree node with a label, its direct children, a separate allChildren list and a depth.
 */
package app.core;

import java.util.ArrayList;

public class TreeNode extends BaseComment {
    public String label;
    public ArrayList<TreeNode> children = new ArrayList<>();
    public ArrayList<TreeNode> allChildren = new ArrayList<>();
    public int depth;
}
