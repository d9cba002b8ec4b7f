/*
 * Immutable holder that pairs a setting's display text with its stored value and an icon resource
 * id, for building the rows of a setting pop-up.
 */
package com.elrezo.beforeafter.ui;

/**
 * Wraps a setting for UI purposes.
 *
 */
public class CameraPreference {
  private final CharSequence text;
  private final CharSequence value;
  private final int iconId;

  public CameraPreference(CharSequence text, CharSequence value, int iconId) {
    this.text = text;
    this.value = value;
    this.iconId = iconId;
  }

  public CharSequence getText() {
    return text;
  }
  
  public int getIconId() {
    return iconId;
  }

  public CharSequence getValue() {
    return value;
  }
}
