/*
 * Holds a static helper that is run on a PopupMenu before it is shown, and turns on icon display
 * through the appcompat menu implementation.
 */
package com.quadatec.futurehistory.ui.views;

import android.annotation.SuppressLint;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

/**
 * Prepares popup menus before they are shown.
 */
public final class PopupMenuHelper {

  private PopupMenuHelper() {
  }

  /**
   * Makes the popup show its items' icons, which a PopupMenu hides by default.
   */
  @SuppressLint("RestrictedApi")
  public static void prepare(PopupMenu popup) {
    Menu menu = popup.getMenu();
    // Only MenuBuilder has the icon switch, so any other Menu is left as it is.
    if (menu instanceof MenuBuilder) {
      ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }
  }
}
