/*
 * A base activity that binds to AiRpassService whenever its window gains focus and unbinds in
 * onStop. It exposes the service through airpassService and calls the onServiceConnected hook once
 * the binder arrives. It also records the orientation at focus time and, on stop, sets a static
 * service flag if the orientation has changed.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BaseActivity extends Activity {
    
    protected AiRpassService airpassService;
    /**
     * Unwraps the local binder to reach the service object, then calls the subclass hook;
     * airpassService stays null until this runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            AiRpassService.AiRpassBinder binder = (AiRpassService.AiRpassBinder)service;
            airpassService = binder.getService();

            ARLog.d("Service is connected!");
            
            BaseActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
        
    };
    
    // Set when the bind is made, so onStop unbinds it even if it never connected or the
    // service died.
    private boolean serviceBound = false;
    private int initializationOrientation;
    private int currentOrientation;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            Intent service = new Intent(this, AiRpassService.class);
            // Binds on every focus gain, not just once; BIND_AUTO_CREATE starts the service if it
            // is not running.
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
            
            // Each time focus returns, the baseline orientation is reset and the service flag is
            // cleared.
            currentOrientation = getResources().getConfiguration().orientation;
            initializationOrientation = currentOrientation;
            AiRpassService.setOrientationChanged(false);
        }
    }
    
    @Override
    public void onStop(){
        
        currentOrientation = getResources().getConfiguration().orientation;
        // An orientation that differs from the one seen at focus sets the flag, for example
        // portrait at focus and landscape at stop.
        if (currentOrientation != initializationOrientation) {
            ARLog.d("Orientation change detected onStop");
            AiRpassService.setOrientationChanged(true);
        } 

        super.onStop();
        
        if(serviceBound){
            this.unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    
    /**
     * Override this to use airpassService; it runs on the main thread after each successful bind.
     */
    protected void onServiceConnected(){}
    
}
