/*
 * Part of the TV box played by Robolectric: Robolectric's Activity answers getCurrentFocus from a
 * field that only tests set, while Android asks the window. This gives the window's answer, so
 * the remote's keys and the panel's focus behave as on the box.
 */
package standin;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BoxFocus extends ShadowActivity {
  @Implementation
  protected View getCurrentFocus() {
    return realActivity.getWindow().getCurrentFocus();
  }
}
