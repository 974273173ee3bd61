/*
 * Back navigation check and key-up handling for the host activity.
 */
package app.cloud;

import android.view.KeyEvent;

public interface KeyEventHandler {
  boolean canGoBack();
  boolean onKeyUp(int keyCode, KeyEvent event);
}
