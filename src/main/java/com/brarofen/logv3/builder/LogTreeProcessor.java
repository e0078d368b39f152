/*
 * Finds the logged view in a log tree and builds its ViewLogPackage from the nodes around it.
 * findTarget picks the node, and the path from the root down to it gives the module chain.
 * addPageNodes extends that path with the page nodes below the view, and buildPageUri folds the
 * extended path into a full and a normalized url. The tree is only read, and the result is a
 * builder left unbuilt inside a ViewLogModelV3.
 */
package com.brarofen.logv3.builder;

import com.brarofen.logv3.model.UrlPackage;
import com.brarofen.logv3.model.ViewLogPackage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Turns a log tree built by {@link LogTreeBuilder} into the {@link ViewLogPackage} of the logged
 * view.
 */
public class LogTreeProcessor {

  /**
   * Holds the builder rather than a built package, so callers can still set fields before
   * building.
   */
  public static class ViewLogModelV3 {
    public ViewLogPackage.Builder viewLogBuilder;
  }

  /**
   * The logged view's package: element, action, name and value from its {@link ViewPackage}, its
   * index package, the module names from the root down to it, joined by '/', and its page url.
   */
  public ViewLogModelV3 buildViewLogModel(LogTreeNode rootNode) {
    // The search covers only nodes below the root; when none qualifies, the root itself is taken
    // as the logged view.
    LogTreeNode target = findTarget(rootNode);
    if (target == null) {
      target = rootNode;
    }
    LinkedList<LogTreeNode> way = new LinkedList<LogTreeNode>();
    // Walks the parent links upward and prepends each node, so the way runs from the root first
    // and ends at the target.
    for (LogTreeNode node = target; node != null; node = node.getParent()) {
      way.addFirst(node);
    }
    StringBuilder module = new StringBuilder();
    for (LogTreeNode node : way) {
      if (node.getLogModule() != null) {
        // Nodes without a module are skipped: modules home, none, list give home/list, and no
        // module at all gives a null module.
        module.append(module.length() > 0 ? "/" : "").append(node.getLogModule());
      }
    }
    // The page nodes below the logged view complete its url; for a page show, the logged view is
    // the decor view and all of the page lies below it.
    addPageNodes(target, way);
    LogPageUri pageUri = buildPageUri(way);

    ViewLogPackage.Builder builder = new ViewLogPackage.Builder();
    builder.module(module.length() > 0 ? module.toString() : null)
      .index_package(target.getIndexPackage())
      .url_package(new UrlPackage.Builder().url(pageUri.uri).normalized_url(pageUri.normalizedUri)
        .vertical(target.getVertical()).build());
    ViewPackage viewPackage = target.getViewPackage();
    // Without a view package, element, action, name and value stay unset.
    if (viewPackage != null) {
      builder.element(viewPackage.element).action(viewPackage.action).name(viewPackage.name)
        .value(viewPackage.value);
    }
    ViewLogModelV3 model = new ViewLogModelV3();
    model.viewLogBuilder = builder;
    return model;
  }

  /**
   * The logged view's node. LogTreeBuilder gives only that node a view or index package, and only
   * that node can be without module, page uri and anchor.
   */
  private static LogTreeNode findTarget(LogTreeNode node) {
    // Depth-first in child order: a qualifying child is taken before its own subtree and before
    // later siblings, so the first match wins.
    for (LogTreeNode child : node.getChildren()) {
      if (child.getViewPackage() != null || child.getIndexPackage() != null
        || (child.getLogModule() == null && child.getLogPageUriSegment() == null
          && child.getLogPageUriAnchor() == null)) {
        return child;
      }
      LogTreeNode found = findTarget(child);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Adds to the way the nodes of the first branch below node that holds a page uri segment or
   * anchor, and returns whether it found one.
   */
  private static boolean addPageNodes(LogTreeNode node, List<LogTreeNode> way) {
    // Suppose target T has children A, with no page data and no children, and B, with a segment: A
    // yields nothing, so only B is added. If A instead had a child C with an anchor, A and C would
    // be added and B never looked at.
    for (LogTreeNode child : node.getChildren()) {
      List<LogTreeNode> branch = new ArrayList<LogTreeNode>();
      branch.add(child);
      // The recursion runs first, so a qualifying descendant pulls in every node between it and
      // this node, even nodes with no page data.
      if (addPageNodes(child, branch) || child.getLogPageUriSegment() != null
        || child.getLogPageUriAnchor() != null) {
        way.addAll(branch);
        return true;
      }
    }
    return false;
  }

  /**
   * The segments on the way joined by '/', then '#' and the last anchor, then the params as a
   * query; the normalized form leaves out the query. Both are null when no segment was met or the
   * last one is not a node.
   */
  private static LogPageUri buildPageUri(List<LogTreeNode> way) {
    StringBuilder uri = new StringBuilder();
    UriSegment lastSegment = null;
    String anchor = null;
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    for (LogTreeNode node : way) {
      UriSegment segment = node.getLogPageUriSegment();
      // A segment whose text is null adds nothing and does not count as the last segment.
      if (segment != null && segment.getUriSegment() != null) {
        uri.append(uri.length() > 0 ? "/" : "").append(segment.getUriSegment());
        lastSegment = segment;
      }
      if (node.getLogPageUriAnchor() != null) {
        // A later anchor replaces an earlier one, while params from all nodes pile up in way order
        // with duplicates kept.
        anchor = node.getLogPageUriAnchor();
      }
      if (node.getLogPageUriParams() != null) {
        params.addAll(node.getLogPageUriParams());
      }
    }
    // In this case the anchor and params are dropped too.
    if (lastSegment == null || !lastSegment.isNode()) {
      return new LogPageUri(null, null);
    }
    if (anchor != null) {
      uri.append('#').append(anchor);
    }
    String normalizedUri = uri.toString();
    // Segments home and detail, anchor tab2 and params a=1 and b=x y give
    // home/detail#tab2?a=1&b=x+y, with home/detail#tab2 as the normalized form.
    if (!params.isEmpty()) {
      uri.append('?').append(URLEncodedUtils.format(params, "UTF-8"));
    }
    return new LogPageUri(uri.toString(), normalizedUri);
  }
}
