package dorsafen.nmp.sdk.info;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import dorsafen.nmp.sdk.NMPLog;

/**
 * This class gathers the device screen information
 *
 */
public class DeviceScreen 
{
	
	// Log tag
	private static final String TAG = "DeviceScreen";
	
	// Device screen public members
    public int width;
    public int height;
    public int density;
   
    /**
     * Constructor 
     *
     * 
     * @param context	the context of the app
     */
    public DeviceScreen(Context context)
    {        
        // Call method that get device NMP screen information
        getNMPDeviceScreen(context);
    }
    
    /**
     * Overriding toString function to return Device information
     * 
     * @return the desired string
     */
    @Override
    public String toString()
    {
    	// Return all information
    	return "DeviceScreen : \n" +
    			"size : '" + this.width + "x" + this.height+ "'" + "\n" +
    			"density : '" + this.density + "'" + "\n";
    }
    
    /**
     * Converts the class to JSON string.
     * 
     * @return <code>String</code> containing JSON formatted data.
     * 
     */
    public String toJSONString()
    {
    	String densityString = "null";
    	
		// A density of 0 is emitted as JSON null instead of 0.
		if(this.density != 0)
		{
			densityString = String.valueOf(this.density);
		}
		
		// Return all information
    	return "{\"width\":" + this.width  + "," +
	    		"\"height\":" + this.height  + "," +
	    		"\"density\":" + densityString  +  "}";
	}
    
	/**
	 * Get the NMP device screen information
	 *  
	 * @param context	the context of the app
	 */
    private void getNMPDeviceScreen(Context context)
    {
    	NMPLog.v(TAG,  "Enter");
    	
    	// Instantiate window manager
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        // Chose display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics() runs first on every version, so densityDpi is always filled even when the
        // size is replaced below.
        Display display = windowManager.getDefaultDisplay();
        // Fill metrics with the default display values
        display.getMetrics(metrics);
        // Getting true screen Dimensions on some Android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
        	NMPLog.d(TAG,  "Getting Screen Dimensions via getRealMetrics");
        	// Unlike getMetrics(), getRealMetrics() (API 17+) includes system decoration areas in
        	// the pixel size.
        	display.getRealMetrics(metrics);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	NMPLog.d(TAG,  "Getting Screen Dimensions via getRaw[Height/Width]");
        	Method mGetRawH = null, mGetRawW = null;
        	int realWidth = 0, realHeight = 0;
        	try 
        	{
                // getRawHeight/getRawWidth are looked up by reflection for API 14 to 16. If either
                // call fails, the metrics keep the size from getMetrics().
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
                // Both dimensions are written only after both calls succeed, so width and height
                // never come from different sources.
                metrics.widthPixels = realWidth;
                metrics.heightPixels = realHeight;
            } 
        	catch (Exception e) 
        	{
        		NMPLog.e(TAG,  "Unable to get Screen Dimensions via getRaw[Height/Width] :" + e.getMessage());
            }
        }
        Point size = new Point(metrics.widthPixels, metrics.heightPixels);
        
        // Initialize screen width and height
        this.width    = size.x;
        this.height   = size.y;
        this.density  = metrics.densityDpi;
        		
        NMPLog.v(TAG,  "Leave");
    }
};
