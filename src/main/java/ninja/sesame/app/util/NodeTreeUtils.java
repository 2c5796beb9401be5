/*
 * Mirrors an accessibility node tree into Node objects, searches that tree by class name, and
 * turns node actions and bounds into names and screen fractions. buildNode keeps each
 * AccessibilityNodeInfo in its Node, so a tree built here holds platform nodes until recycleNode
 * releases them. The static stack and rectangle are shared scratch space reused across calls.
 */
package ninja.sesame.app.util;

import static ninja.sesame.app.util.AppUtils.nullToEmpty;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ninja.sesame.app.models.Node;

public class NodeTreeUtils {

    /**
     * Scratch stack for findByClassName, emptied before and after each search.
     */
    private static final Stack<Node> nodeStack = new Stack<>();
    private static Rect tmpRect = new Rect();
    private static StringBuilder textBuilder = new StringBuilder();

    /**
     * Builds depth-first. generation counts from depth at src and rises by one per level. children
     * keeps one slot per platform child, left null where getChild returns null, so indexes match
     * the platform's child order.
     */
    public static Node buildNode(final AccessibilityNodeInfo src, final Node parent, final int depth) {
        Node output = null;

        if (src != null) {
            output = new Node();
            output.generation = depth;
            output.id = src.getViewIdResourceName();

            output.packageName = src.getPackageName() == null ? null : nullToEmpty(src.getPackageName());
            output.className = src.getClassName() == null ? null : nullToEmpty(src.getClassName());
            output.text = src.getText() == null ? null : nullToEmpty(src.getText());
            output.content = src.getContentDescription() == null ? null : nullToEmpty(src.getContentDescription());

            output.actions = getActionNames(src);
            output.boundsInScreen = toRelativeBounds(src);

            // The platform node is held by reference in the Node, so the caller must later release
            // the whole tree with recycleNode.
            output.src = src;
            output.parent = parent;
            output.children = new Node[src.getChildCount()];

            for (int i = 0; i < src.getChildCount(); i++) {
                AccessibilityNodeInfo child = src.getChild(i);
                if (child == null) continue;
                output.children[i] = buildNode(child, output, depth + 1);
            }
        }

        return output;
    }

    /**
     * Recycles the held platform node and clears the reference, then walks every non-null child,
     * releasing the whole tree that buildNode built.
     */
    public static void recycleNode(Node n) {
        n.src.recycle();
        n.src = null;

        for (int i = 0; i < n.children.length; i++) {
            Node child = n.children[i];
            if (child == null) continue;
            recycleNode(child);
        }
    }

    /**
     * Searches depth-first with the shared stack and returns the first node whose className
     * matches, or null when none does. Children are pushed in index order, so the last child is
     * popped first: for children A and B, B's subtree is searched before A's.
     */
    public static Node findByClassName(final Node root, final String className) {
        if (nodeStack.size() > 0) {
            nodeStack.clear();
        }

        Node n;
        nodeStack.push(root);

        do {
            if (nodeStack.isEmpty()) {
                n = null;
                break;
            }

            n = nodeStack.pop();
            if (n.className != null && n.className.equals(className)) {
                break;
            }

            if (n.children != null && n.children.length > 0) {
                for (int i = 0; i < n.children.length; i++) {
                    if (n.children[i] == null) continue;
                    nodeStack.push(n.children[i]);
                }
            }
        } while (true);

        nodeStack.clear();
        return n;
    }

    public static String[] getActionNames(AccessibilityNodeInfo node) {
        ArrayList<String> output = new ArrayList<>();

        // From Lollipop the action list can carry ids with no name in actionToString, which come
        // out as "ACTION_UNKNOWN".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (AccessibilityNodeInfo.AccessibilityAction action : node.getActionList()) {
                output.add(actionToString(action.getId()));
            }
        } else {
            // Older platforms expose a bit mask. Bits 0 through 30 are tested one by one, so a
            // mask of 0x11 gives ACTION_FOCUS (0x1) then ACTION_CLICK (0x10).
            int nodeActions = node.getActions();
            int maxShift = 31;

            for (int i = 0; i < maxShift; i++) {
                int v = (1 << i);
                if ((v & nodeActions) == 0) continue;
                output.add(actionToString(v));
            }
        }

        return output.toArray(new String[output.size()]);
    }

    /**
     * Maps one action id to its constant name; any id not listed, including a mask with several
     * bits set, returns "ACTION_UNKNOWN".
     */
    public static String actionToString(int action) {
        switch (action) {
            case AccessibilityNodeInfo.ACTION_FOCUS: return "ACTION_FOCUS";
            case AccessibilityNodeInfo.ACTION_CLEAR_FOCUS: return "ACTION_CLEAR_FOCUS";
            case AccessibilityNodeInfo.ACTION_SELECT: return "ACTION_SELECT";
            case AccessibilityNodeInfo.ACTION_CLEAR_SELECTION: return "ACTION_CLEAR_SELECTION";
            case AccessibilityNodeInfo.ACTION_CLICK: return "ACTION_CLICK";
            case AccessibilityNodeInfo.ACTION_LONG_CLICK: return "ACTION_LONG_CLICK";
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS: return "ACTION_ACCESSIBILITY_FOCUS";
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS: return "ACTION_CLEAR_ACCESSIBILITY_FOCUS";
            case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY: return "ACTION_NEXT_AT_MOVEMENT_GRANULARITY";
            case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY: return "ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY";
            case AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT: return "ACTION_NEXT_HTML_ELEMENT";
            case AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT: return "ACTION_PREVIOUS_HTML_ELEMENT";
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: return "ACTION_SCROLL_FORWARD";
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: return "ACTION_SCROLL_BACKWARD";
            case AccessibilityNodeInfo.ACTION_COPY: return "ACTION_COPY";
            case AccessibilityNodeInfo.ACTION_PASTE: return "ACTION_PASTE";
            case AccessibilityNodeInfo.ACTION_CUT: return "ACTION_CUT";
            case AccessibilityNodeInfo.ACTION_SET_SELECTION: return "ACTION_SET_SELECTION";
            default: return "ACTION_UNKNOWN";
        }
    }

    /**
     * Divides pixel bounds by the width and height from SystemHelper's display metrics, so each
     * edge becomes a fraction: left 540 on a width of 1080 gives 0.5. The shared tmpRect is
     * overwritten on each call.
     */
    public static RectF toRelativeBounds(AccessibilityNodeInfo node) {
        DisplayMetrics screenMetrics = SystemHelper.getRealDisplayMetrics();
        node.getBoundsInScreen(tmpRect);

        RectF relativeRect = new RectF();
        relativeRect.bottom = ((float) tmpRect.bottom / screenMetrics.heightPixels);
        relativeRect.left = ((float) tmpRect.left / screenMetrics.widthPixels);
        relativeRect.right = ((float) tmpRect.right / screenMetrics.widthPixels);
        relativeRect.top = ((float) tmpRect.top / screenMetrics.heightPixels);

        return relativeRect;
    }

    public static void recycleAll(List<AccessibilityNodeInfo> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).recycle();
        }
    }
}
