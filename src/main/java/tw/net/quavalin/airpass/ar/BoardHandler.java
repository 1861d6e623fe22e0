/*
 * A Handler that, on any message, builds a Board for the target, with the trackable JSON when one
 * is given, and adds it full-screen to the activity as its current overlay.
 */
package tw.net.quavalin.airpass.ar;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import org.json.JSONObject;

class BoardHandler extends Handler {
    
    private ARViewActivity activity;
    private DisplayTarget target;
    private JSONObject trackable;
    
    public BoardHandler(ARViewActivity activity, DisplayTarget target, JSONObject trackable){
        this.activity = activity;
        this.target = target;
        this.trackable = trackable;
    }
    
    @Override
    public void handleMessage(Message m){
        
        Board b = null;
        
        if(trackable != null){
            b = new Board(activity, target, trackable);
        } else {
            b = new Board(activity, target);
        }
        
        // Runs on the handler's looper thread; each message adds another Board instead of
        // replacing the one already shown.
        activity.addContentView(b, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        activity.currentOverlay = b;
        activity.overlayExists = true;
    }
    
}
