// Stand-in for the desktop UI toolkit's tree node element: a Swing panel showing its HTML.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import java.util.function.Supplier;

/**
 * One item of a {@link Tree}; it is shown once added with {@link Tree#addChild(TreeNode)}.
 */
public class TreeNode extends DOMElement {

    /**
     * @param tree the tree the node will be added to
     * @param html gives the content, read once
     */
    public TreeNode(String id, View view, Tree tree, Supplier<String> html) {
        super(id, null, view);
        setInnerHTML(html.get());
    }
}
