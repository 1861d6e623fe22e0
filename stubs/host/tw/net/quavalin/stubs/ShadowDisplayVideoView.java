/*
 * Stand-in for the device's video surface: Robolectric's own VideoView shadow cannot stand beside
 * ShadowDisplaySurfaceView (Robolectric calls a SurfaceView method through the shadow of the
 * VideoView). This one adds nothing, so the VideoView runs as on a device: it opens its
 * MediaPlayer (Robolectric's) once ShadowDisplaySurfaceView has created its surface.
 */
package tw.net.quavalin.stubs;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowDisplayVideoView extends ShadowDisplaySurfaceView {
}
