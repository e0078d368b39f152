package com.brarofen.logv3.builder;

import com.brarofen.logv3.model.UrlPackage;
import com.brarofen.logv3.model.ViewLogPackage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The node class of log tree.
 * <p>
 * A node contains five elements:
 * <ul>
 * <li> Log page uri segment.
 * <li> Log page uri anchor.
 * <li> Log module name.
 * <li> Extension detail holder: {@link ViewPackage}
 * <li> Extension page holder: {@link UrlPackage.Vertical}
 * </ul>
 * 
 */
public class LogTreeNode {

  /**
   * The children node tree.
   */
  private List<LogTreeNode> children = new ArrayList<LogTreeNode>();

  /**
   * Log module name.
   */
  private String logModule;

  /**
   * Log page uri segment.
   */
  private UriSegment logPageUriSegment;

  /**
   * Log page uri anchor.
   */
  private String logPageUriAnchor;

  /**
   * Log page uri params.
   */
  private List<BasicNameValuePair> logPageUriParams;

  /**
   * The parent node.
   */
  private LogTreeNode parent;

  private ViewPackage viewPackage;
  private ViewLogPackage.IndexPackage indexPackage;
  private UrlPackage.Vertical vertical;

  /**
   * The parent link is stored here only; the caller must also call addChild on the parent to make
   * the node reachable from above.
   */
  public LogTreeNode(String logModule, LogTreeNode parent) {
    this.logModule = logModule;
    this.parent = parent;
    // Reassigns the list already created by the field initializer, so every node starts with its
    // own empty children list.
    children = new ArrayList<LogTreeNode>();
  }

  public LogTreeNode(String logModule) {
    this(logModule, null);
  }

  /**
   * No duplicate or null check; the list is returned as is by getChildren and can be changed
   * through it.
   */
  public void addChild(LogTreeNode child) {
    children.add(child);
  }

  public List<LogTreeNode> getChildren() {
    return children;
  }

  public String getLogModule() {
    return logModule;
  }

  public UriSegment getLogPageUriSegment() {
    return logPageUriSegment;
  }

  public void setLogPageUriSegment(UriSegment logPageUriSegment) {
    this.logPageUriSegment = logPageUriSegment;
  }

  public String getLogPageUriAnchor() {
    return logPageUriAnchor;
  }

  public void setLogPageUriAnchor(String logPageUriAnchor) {
    this.logPageUriAnchor = logPageUriAnchor;
  }

  public List<BasicNameValuePair> getLogPageUriParams() {
    return logPageUriParams;
  }

  public void setLogPageUriParams(List<BasicNameValuePair> logPageUriParams) {
    this.logPageUriParams = logPageUriParams;
  }

  public LogTreeNode getParent() {
    return parent;
  }

  public ViewPackage getViewPackage() {
    return viewPackage;
  }

  public void setViewPackage(ViewPackage viewPackage) {
    this.viewPackage = viewPackage;
  }

  public ViewLogPackage.IndexPackage getIndexPackage() {
    return indexPackage;
  }

  public void setIndexPackage(ViewLogPackage.IndexPackage indexPackage) {
    this.indexPackage = indexPackage;
  }

  public UrlPackage.Vertical getVertical() {
    return vertical;
  }

  public void setVertical(UrlPackage.Vertical vertical) {
    this.vertical = vertical;
  }
}
