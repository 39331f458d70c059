/*
 * Prepares the native media SDK and its device calibration. load pulls in the native libraries and
 * runs native_init once per process, guarded by sLoaded. Then, when a context is given, it reads
 * the raw resource named "profiles" into one string and passes it to
 * DeviceCalibration.setConfiguration. getSdkVersion builds a version string from the constants.
 */
package dorsafen.nmp.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;

public class NMPSDK {
    private static final String PROFILE_NAME = "profiles";
    private static final String PROFILE_TYPE = "raw";
    private static final String TAG = "NMPSDK";
    /**
     * Set only after native_init returns. There is no lock, so concurrent first calls can both run
     * the loading block.
     */
    private static boolean sLoaded = false;
    public static final int MAJOR = 4;
    public static final int MINOR = 0;
    public static final int MEDIUM = 6;
    public static final int BAMBOO_BUILD_NUM = 39;

    private static native void native_init();

    public static String getSdkVersion() {
        return String.valueOf(MAJOR) + "." + String.valueOf(MEDIUM) + "." + String.valueOf(MINOR) + "." + String.valueOf(BAMBOO_BUILD_NUM);
    }

    public static void load(Context context) {
        String profilesData;
        if (!sLoaded) {
            // native_init runs only after all six libraries have loaded, with nmpsdk loaded last.
            System.loadLibrary("mc_dec_avc");
            System.loadLibrary("mc_dec_aac");
            System.loadLibrary("mc_demux_mp2");
            System.loadLibrary("mc_demux_mp4");
            System.loadLibrary("mc_trans_audio_converter");
            System.loadLibrary("nmpsdk");
            native_init();
            sLoaded = true;
        }
        // With a null context the libraries are still loaded, but no profiles are applied.
        if (context == null) {
            return;
        }
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists. openRawResource then throws
        // Resources.NotFoundException, a RuntimeException, which the second catch reports as the
        // missing file.
        int resId = res.getIdentifier(PROFILE_NAME, PROFILE_TYPE, context.getPackageName());
        profilesData = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(res.openRawResource(resId)));
            profilesData = "";
            try {
                // Lines are concatenated without separators, so line breaks in the file are
                // dropped.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    profilesData = profilesData + line;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            NMPLog.e(TAG, Arrays.toString(e.getStackTrace()));
        } catch (RuntimeException e2) {
            NMPLog.e(TAG, "The default profiles.json file is missing from res/raw folder.");
        }
        // On any read failure profilesData stays empty, and the calibration configuration is left
        // as it was.
        if (profilesData.length() > 0) {
            DeviceCalibration.setConfiguration(profilesData);
        }
    }
}
