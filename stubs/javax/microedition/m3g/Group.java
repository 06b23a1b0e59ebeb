/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    Object3D copy() throws CloneNotSupportedException {
        Group group = (Group) super.copy();
        group.children = new Vector();
        for (int i = 0; i < children.size(); i++) {
            group.addChild((Node) getChild(i).duplicate());
        }
        return group;
    }
}
