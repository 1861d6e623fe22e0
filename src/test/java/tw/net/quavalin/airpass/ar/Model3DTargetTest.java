/*
 * Drives the AR screen through 3D model targets and checks what reaches the renderer's jPCT world.
 * shown() is the shared path: it shows a target, waits for the model to load in the background,
 * and asserts that the world holds exactly one object with the light at that object's centre plus
 * a given offset. The tests compare each model's translation, rotation, texture and light with its
 * target's config. They confirm that hiding the target empties the world, and that trackables
 * lacking textures, placement or a known model type neither place a model nor crash any thread.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.threed.jpct.Light;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class Model3DTargetTest extends ARScreenCase {

	/** Shows the target and returns its model, checked to be the world's only object and lit at its center plus the offset. */
	private Object3D shown(String name, float lx, float ly, float lz, float attenuation) throws Exception {
		// Cleared first, so the feedback check below sees only requests sent after this show.
		StubServer.received.clear();
		ShadowARViewActivity.show(name);
		Host.idle(500);
		StubServer.feedback("USER_MODEL3D_DETECTED");
		World world = activity.getViewRenderer().getWorld();
		until(() -> !world.getObjects().isEmpty()); // the model loads on an AsyncTask thread
		// Exactly one object also proves that the previous model was removed before this one was
		// added.
		assertEquals(1, world.getObjects().size());
		Object3D model = world.getObjects().get(0);
		Light light = activity.getViewRenderer().getLight();
		SimpleVector c = model.getTransformedCenter();
		// The light is expected at the model's transformed centre, so the offset is relative to
		// wherever the model ended up, not to the origin.
		assertVector(c.x + lx, c.y + ly, c.z + lz, light.getPosition());
		assertEquals(attenuation, light.getAttenuation(), 0.001f);
		return model;
	}

	private static void assertVector(float x, float y, float z, SimpleVector v) {
		assertEquals(x, v.x, 0.001f);
		assertEquals(y, v.y, 0.001f);
		assertEquals(z, v.z, 0.001f);
	}

	@Test
	public void objAndMd2ModelsAreLoadedPlacedLitAndRemovedWhenLost() throws Exception {
		// bride.obj: 2 x 4 x 6 at scale 10, moved by (0.5, 0, -0.5) of its size
		Object3D obj = shown("model_obj", 0, 0, -50, 200);
		assertTrue(TextureManager.getInstance().containsTexture("model/obj_skin.png"));
		// Worked from the note above: x is 0.5 × 2 × 10 = 10 and z is -0.5 × 6 × 10 = -30.
		assertVector(10, 0, -30, obj.getTranslation());
		assertVector((float) Math.toRadians(90), 0, (float) Math.toRadians(180), obj.getRotation());
		ShadowARViewActivity.hide();
		Host.idle(200);
		assertTrue(activity.getViewRenderer().getWorld().getObjects().isEmpty());
		// groom.md2: 3 x 3 x 3 at scale 20, moved by (0, 0, 0.5) of its size
		Object3D md2 = shown("model_md2", 10, -10, -100, -1);
		assertEquals("model/md2_skin.png", md2.getTextureName());
		// Here z is 0.5 × 3 × 20 = 30, with x and y left at 0.
		assertVector(0, 0, 30, md2.getTranslation());
		assertVector((float) Math.toRadians(-90), 0, 0, md2.getRotation());
		ShadowARViewActivity.hide();
		Host.idle(200);
		assertTrue(activity.getViewRenderer().getWorld().getObjects().isEmpty());
	}

	/** Puts a target of this name made from the given trackable in place of the material's one. */
	private void replace(String name, JSONObject trackable) {
		activity.getDisplayTargets().put(name, new DisplayTarget(name, trackable, AiRpassManagement.getPostDiretory(), activity));
	}

	@Test
	public void modelWithoutTexturesOrPlacementLoadsInPlaceAndOneOfNoKnownTypeShowsNothing() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects exceptions from any thread, the loader thread included, which would otherwise
		// not fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Edits the trackable and then builds a new target from it, so the activity shows the
		// changed config.
		JSONObject obj = activity.getDisplayTargets().get("model_obj").getTrackable();
		obj.remove("textures");
		obj.getJSONObject("config").getJSONObject("Android").remove("rotation_vector");
		obj.getJSONObject("config").getJSONObject("Android").remove("translation_vector");
		replace("model_obj", obj);
		Object3D model = shown("model_obj", 0, 0, -50, 200);
		assertVector(0, 0, 0, model.getTranslation());
		assertVector(0, 0, 0, model.getRotation());
		ShadowARViewActivity.hide();
		Host.idle(200);

		replace("model_md2", activity.getDisplayTargets().get("model_md2").getTrackable().put("model_type", "3DS"));
		ShadowARViewActivity.show("model_md2");
		Host.idle(500);
		// A real sleep, since the loader runs on a real thread; the idles around it run whatever
		// it posts back.
		Thread.sleep(500);
		Host.idle(100);
		assertTrue(activity.getViewRenderer().getWorld().getObjects().isEmpty());
		// An empty list means the unknown type failed on no thread.
		assertEquals("[]", crashes.toString());
	}
}
