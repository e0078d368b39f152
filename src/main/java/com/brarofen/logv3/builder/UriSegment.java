package com.brarofen.logv3.builder;

/**
 * The log page uri segment object. The segment can be a final node of the uri or non-final node of
 * the uri.
 */
public class UriSegment {
  private String uriSegment;
  private boolean isNode;
  
  /**
   * A segment made with this constructor is marked as a node by default.
   */
  public UriSegment(String uriSegment) {
    this(uriSegment, true);
  }
  
  public UriSegment(String uriSegment, boolean isNode) {
    this.uriSegment = uriSegment;
    this.isNode = isNode;
  }
  
  /**
   * Returns the raw segment text, which is null if the segment was built with null.
   */
  public String toString() {
    return uriSegment;
  }

  
  public String getUriSegment() {
    return uriSegment;
  }
  public void setUriSegment(String uriSegment) {
    this.uriSegment = uriSegment;
  }

  public boolean isNode() {
    return isNode;
  }

  public void setNode(boolean isNode) {
    this.isNode = isNode;
  }
}
