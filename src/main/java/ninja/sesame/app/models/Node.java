package ninja.sesame.app.models;

import android.graphics.RectF;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A snapshot of one accessibility node, with its place in the node tree.
 */
public class Node {
    public int generation;
    public String
        id,
        packageName,
        className,
        text,
        content;
    public String[] actions;
    public RectF boundsInScreen;

    public AccessibilityNodeInfo src;
    public Node parent;
    public Node[] children;
}
