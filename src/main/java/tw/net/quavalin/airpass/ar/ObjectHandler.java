/*
 * Receives 3D models posted to a Handler and shows each one alone in the renderer's world, marks
 * the display target as having its object and moves the light to the model's centre plus the
 * target's light offset. The world and light are taken from the renderer once, at construction.
 * Messages whose obj is not an Object3D are ignored.
 */
package tw.net.quavalin.airpass.ar;

import android.os.Handler;
import android.os.Message;

import com.threed.jpct.Light;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Virtualizer;
import com.threed.jpct.World;

class ObjectHandler extends Handler {

	private World world;
	private Light sun;
	/**
	 * Shared by all handler instances; assigned only to models that have no virtualizer yet.
	 */
	public static Virtualizer virtualizer;
	private DisplayTarget displayTarget;

	public ObjectHandler(ARViewRenderer renderer, DisplayTarget displayTarget) {
		this.world = renderer.getWorld();
		this.sun = renderer.getLight();
		this.displayTarget = displayTarget;
	}

	@Override
	public void handleMessage(Message msg) {
		Object o = msg.obj;
		if (o instanceof Object3D) {
			Object3D model = (Object3D) o;
			if (model.getVirtualizer() == null)
				model.setVirtualizer(virtualizer);
			if (world != null) {
				world.removeAllObjects();
				world.addObject(model);
				displayTarget.setObjectAdded(true);
				ARLog.d("MODEL3D: Object added!");
				SimpleVector sv = new SimpleVector();
				sv.set(model.getTransformedCenter());
				sv.x += displayTarget.getLightMovement().x;
				sv.y += displayTarget.getLightMovement().y;
				sv.z += displayTarget.getLightMovement().z;
				sun.setPosition(sv);
				sun.setAttenuation(displayTarget.getAttenuation());
				
			} else {
				ARLog.d("MODEL3D: world is null?");
			}
		}
	}
}
