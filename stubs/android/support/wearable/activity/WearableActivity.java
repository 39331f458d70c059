// Stand-in for the wearable support library's WearableActivity (not served here): an activity that may take the
// ambient mode of a watch. This host is no watch and never enters ambient mode, so the ambient callbacks are
// only called by the activity itself.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
