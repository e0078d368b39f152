package com.brarofen.logv3.builder;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.model.ViewLogPackage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * A builder class able to build a {@link LogTreeNode} from an {@link View} that generate the result
 * by traverse the UI tree.
 * 
 * @see {@link #buildLogTree(View)}, {@link #doBuildLogTree(View, Map, LogTreeNode)}.
 */
public class LogTreeBuilder {

  /**
   * Given the view, do traverse to build the {@link LogTreeNode}.
   * 
   * @see {@link #doBuildLogTree(View, Map, LogTreeNode)}.
   */
  public LogTreeNode buildLogTree(View view) {
    LogTreeNode rootNode = new LogTreeNode(null);
    Map<View, LogTreeNode> nodeMap = new HashMap<View, LogTreeNode>();
    doBuildLogTree(view, nodeMap, rootNode);
    return rootNode;
  }

  /**
   * Given the view, do breadth-first traverse to build the log tree. When traverse, it uses the
   * nodeMap to find the parent node.
   * </p>
   * 
   * @param view used as the root node of the log tree
   * @param nodeMap keys are construct from {@link View} objects, values are constructed from the
   *        {@link LogTreeNode}
   * @param rootNode root node to connect all log segments
   */
  protected void doBuildLogTree(View view, Map<View, LogTreeNode> nodeMap, LogTreeNode rootNode) {
    // Traversal always starts from the window's root view, not the given view, so that ancestors
    // of the view can still become parent nodes.
    View rootView = view.getRootView();
    List<View> viewList = new LinkedList<View>();
    viewList.add(rootView);
    while (!viewList.isEmpty()) {
      // Removing from the head of the list while children are appended at the tail gives
      // breadth-first order, so a parent view is always handled before its descendants.
      View currView = viewList.remove(0);
      addChildViews(currView, viewList);
      String module = LogManager.getModuleTag(currView);
      UriSegment pageUri = LogManager.getPageUriTag(currView);
      String pageUriAnchor = LogManager.getPageUriAnchorTag(currView);
      LogTreeNode node = null;
      // A view with no module, page uri or anchor tag gets no node unless it is the target view
      // itself; its tagged descendants attach to the nearest tagged ancestor instead.
      if (module == null && pageUri == null && pageUriAnchor == null && currView != view) {
          continue;
      }
      // Runs before nodeMap.put for this view, so the lookup only sees ancestors already visited;
      // with none found the node hangs off rootNode.
      LogTreeNode parentNode = findParentNode(currView, nodeMap, rootNode);
      if (module != null) {
        node = new LogTreeNode(module, parentNode);
      }
      if (pageUri != null || pageUriAnchor != null) {
        if (node == null) {
          // A page uri or anchor without a module still needs a node, created with a null module
          // name.
          node = new LogTreeNode(null, parentNode);
        }
        node.setLogPageUriSegment(pageUri);
        node.setLogPageUriAnchor(pageUriAnchor);
        List<BasicNameValuePair> pageUriParams = LogManager.getPageUriParamsTag(currView);
        node.setLogPageUriParams(pageUriParams);
      }
      // Only the view passed to buildLogTree carries the view and index packages; other tagged
      // views contribute only module and page uri data.
      if (currView == view) {
        ViewPackage viewPackage = LogManager.getViewPackageTag(currView);
        ViewLogPackage.IndexPackage indexPackage = LogManager.getLogIndexPackageTag(currView);
        if (node == null) {
          node = new LogTreeNode(null, parentNode);
        }
        if (viewPackage != null) {
          node.setViewPackage(viewPackage);
        }
        if (indexPackage != null) {
          node.setIndexPackage(indexPackage);
        }
      }
      // node is never null here: a view skipped by the check above never reaches this point, and
      // every other path creates a node.
      parentNode.addChild(node);
      nodeMap.put(currView, node);
    }
  }

  /**
   * Add child views into the current view list.
   */
  protected static void addChildViews(View currView, List<View> viewList) {
    if (currView instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) currView;
      if (viewGroup instanceof ViewPager) {
        // !EXT: only support the current page in ViewPager
        View currentChild = findCurrentChildView((ViewPager) viewGroup);
        if (currentChild != null) {
          viewList.add(currentChild);
        }
      } else if (viewGroup instanceof FrameLayout && viewGroup.getId() == android.R.id.content) {
        // !EXT: only support the topmost child of the content view
        if (viewGroup.getChildCount() > 0) {
          // Only the last child, which draws on top, is traversed, so views hidden beneath it in
          // the content frame do not produce nodes.
          viewList.add(viewGroup.getChildAt(viewGroup.getChildCount() - 1));
        }
      } else {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
          View child = viewGroup.getChildAt(i);
          viewList.add(child);
        }
      }
    }
  }

  /**
   * Find the parent {@link LogTreeNode} for current view. For all parent views, we search the
   * nodeMap to find the closest parent. If the parent cannot found, returns the root node
   * as the parent.
   */
  private static LogTreeNode findParentNode(View view, Map<View, LogTreeNode> nodeMap,
      LogTreeNode rootNode) {
    LogTreeNode parentNode = rootNode;
    ViewParent parent = view.getParent();
    // Stops at the first ancestor that owns a node, giving the closest one; the walk ends when the
    // parent is no longer a View, such as the view root.
    while (parent instanceof View) {
      LogTreeNode node = nodeMap.get(parent);
      if (node != null) {
        parentNode = node;
        break;
      }
      parent = parent.getParent();
    }
    return parentNode;
  }

  /**
   * !EXT: Find the current view in the ViewPager. The implement selects the first child view that
   * lies fully within the visible area of this ViewPager.
   */
  public static View findCurrentChildView(ViewPager viewPager) {
    int leftEdge = viewPager.getScrollX();
    int rightEdge = leftEdge + viewPager.getWidth();
    for (int i = 0; i < viewPager.getChildCount(); i++) {
      View childAt = viewPager.getChildAt(i);
      int childLeft = childAt.getLeft();
      int childRight = childAt.getRight();
      // Children only partly on screen during a scroll fail this test, so in mid-swipe the method
      // can return null and no page is traversed.
      if (childLeft >= leftEdge && childRight <= rightEdge) {
        return childAt;
      }
    }
    return null;
  }
}
