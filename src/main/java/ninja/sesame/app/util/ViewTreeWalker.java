/*
 * Walks a view hierarchy breadth-first and hands only non-ViewGroup views to the visitor;
 * containers are expanded but never visited themselves.
 */
package ninja.sesame.app.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

public class ViewTreeWalker {

  public static interface ViewVisitor {
    void visit(View view);
  }

  public static void forEachView(View startingPoint, ViewVisitor visitor) {
    final LinkedList<View> queue = new LinkedList<>();
    queue.add(startingPoint);

    while (!queue.isEmpty()) {
      final View view = queue.pollFirst();
      if (view instanceof ViewGroup) {
        final ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i += 1) {
          queue.add(vg.getChildAt(i));
        }
      }
      else if (view != null) {
        visitor.visit(view);
      }
    }
  }

}
