/*
 * Stand-in for the device's ViewAnimator (ImageSwitcher, ViewFlipper …): Robolectric's own shadow
 * keeps the shown child apart from the framework's, so an ImageSwitcher puts each new image in the
 * child it does not show. With this empty shadow the framework's own code runs, as on a device.
 */
package tw.net.quavalin.stubs;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowFrameworkViewAnimator extends ShadowViewGroup {
}
