/*
 * Checks under Robolectric that integer constants held in several holder classes resolve, through
 * the app's Resources, to resources of the expected type and entry name. It also checks that
 * GenreColors gives distinct colours to known genres and transparent to an unknown one.
 */
package com.welvelia.android.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.res.Resources;

import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.imageloader.ImageLoaderResources;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.tv.pvr.PvrResources;
import com.welvelia.android.tv.root.helpers.GenreColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /**
     * Read from the Robolectric application each time a test instance is created.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Compares both the type name and the entry name, so a number pointing at a resource with the
     * right name but the wrong type fails, and so does one with the wrong name.
     */
    private void assertNames(int id, String type, String name) {
        assertEquals(type, res.getResourceTypeName(id));
        assertEquals(name, res.getResourceEntryName(id));
    }

    @Test
    public void numbersInTheCodesHoldersNameTheirResources() {
        assertNames(ResourceIds.StringIds.epg_program_not_available, "string", "epg_program_not_available");
        assertNames(PvrResources.StringIds.laboxfibre_pvr_error_hdd_full, "string", "laboxfibre_pvr_error_hdd_full");
        assertNames(PvrResources.StringIds.common_pvr_error_unknown, "string", "common_pvr_error_unknown");
        // This holder is checked by comparing its number with the generated R id, not by reading
        // names.
        assertEquals(R.id.exception_service_unavailable, AccountIds.ResourceIds.exception_service_unavailable);
        // Only the length of the typed array is checked, six entries; its values are not read.
        assertEquals(6, res.obtainTypedArray(ImageLoaderResources.ColorResources.imageloader_color_placeholder_palette_array).length());
    }

    @Test
    public void guideGenresGetTheirOwnColours() {
        GenreColors colors = new GenreColors(RuntimeEnvironment.getApplication());
        assertNotEquals(colors.getColor("Film"), colors.getColor("Sport"));
        // The fallback is compared with the framework's transparent resource id, so known genres
        // must give something other than that exact value and an unknown genre must give that
        // value.
        assertNotEquals(android.R.color.transparent, colors.getColor("News"));
        assertEquals(android.R.color.transparent, colors.getColor("unknown genre"));
    }
}
