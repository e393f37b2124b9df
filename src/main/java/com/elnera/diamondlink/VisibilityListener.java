/*
 * Declares a single callback that receives a boolean visibility flag.
 */
package com.elnera.diamondlink;

public interface VisibilityListener {
  void setVisible(boolean v);
}
