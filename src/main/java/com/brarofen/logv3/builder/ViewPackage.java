/*
 * Groups a ViewLogPackage element and action with a name and an optional Long value, all in
 * public, mutable fields.
 */
package com.brarofen.logv3.builder;

import com.brarofen.logv3.model.ViewLogPackage;

public class ViewPackage {

  /**
   * Element.
   */
  public ViewLogPackage.Element element;

  /**
   * Action.
   */
  public ViewLogPackage.Action action;

  /**
   * Name.
   */
  public String name;

  /**
   * Stays null when the three-argument constructor is used, since only the four-argument one sets
   * it.
   */
  public Long value;

  public ViewPackage(ViewLogPackage.Element element, ViewLogPackage.Action action, String name) {
    this.element = element;
    this.action = action;
    this.name = name;
  }

  public ViewPackage(ViewLogPackage.Element element, ViewLogPackage.Action action, String name,
      Long value) {
    this.element = element;
    this.action = action;
    this.name = name;
    this.value = value;
  }

}
