// Stand-in for the desktop UI toolkit's tree (list) element: a Swing panel of its nodes.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/**
 * A list of {@link TreeNode}s, shown in the order they are added.
 */
public class Tree extends DOMElement {

    public Tree(String id, DOMElement parent, View view) {
        super(id, parent, view);
        update();
    }

    public void addChild(TreeNode node) {
        node.parent = this;
        children.add(node);
        update();
    }
}
