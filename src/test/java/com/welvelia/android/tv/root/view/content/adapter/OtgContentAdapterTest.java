/*
 * Checks that a download update reaches only the grid row of the item whose id it carries, and
 * that the row stops showing it once another item takes that place. Both tests build the same
 * two-item grid through gridWithADownloadAt42. It sets the items, lays the RecyclerView out so its
 * rows exist as children, then sends a running download at 42% for id 42. Each test then reads the
 * row views by child index.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgContent;
import com.welvelia.android.tv.root.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The NC VOD grid of My content shows the download progress of its items as the downloads move on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtgContentAdapterTest {

    @Test
    public void aDownloadUpdateShowsOnTheItemItIsFor() {
        OtgContentAdapter adapter = new OtgContentAdapter(VodTypes.Orientation.PORTRAIT);
        RecyclerView grid = gridWithADownloadAt42(adapter);

        // Row 1 holds item 42, following the list's order, so it shows 42%. Row 0, item 41, got no
        // update, and its progress text stays empty.
        assertEquals("42%", progress(grid, 1).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.item_download_overlay_layout).getVisibility());
        assertEquals("", progress(grid, 0).getText().toString());
    }

    @Test
    public void anItemShownInTheDownloadingItemsPlaceShowsNoProgress() {
        OtgContentAdapter adapter = new OtgContentAdapter(VodTypes.Orientation.PORTRAIT);
        RecyclerView grid = gridWithADownloadAt42(adapter);

        // the list changes: another item takes the downloading one's row
        adapter.setItems(Arrays.<SFRContent>asList(VodNCItem.newBuilder().setId("41").setTitle("Autre").build(),
                VodNCItem.newBuilder().setId("43").setTitle("Série").build()));
        // The explicit layout pass after the change makes the grid rebind its rows now, so row 1
        // then holds item 43 rather than 42.
        adapter.notifyDataSetChanged();
        layOut(grid);

        // The update was for id 42, not 43, so the overlay must follow the item id rather than the
        // row position and be hidden here.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.item_download_overlay_layout).getVisibility());
    }

    /** Shows items 41 and 42 in a laid-out grid, then the running download of 42 at 42%. */
    private static RecyclerView gridWithADownloadAt42(OtgContentAdapter adapter) {
        adapter.setItems(Arrays.<SFRContent>asList(VodNCItem.newBuilder().setId("41").setTitle("Autre").build(),
                VodNCItem.newBuilder().setId("42").setTitle("Film").build()));
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        grid.setAdapter(adapter);
        // The grid is laid out before the update arrives, so the download reaches rows that are
        // already bound.
        layOut(grid);
        adapter.updateContent(NmpOtgContent.builder().setId("42").setDownloadState(OTGContent.DOWNLOAD_STATE.STATE_RUNNING)
                .setProgress(42).build());
        return grid;
    }

    private static TextView progress(RecyclerView grid, int row) {
        return (TextView) grid.getChildAt(row).findViewById(R.id.item_download_progress);
    }

    private static void layOut(View view) {
        // The fixed 1080x1920 size gives the grid room to create both rows as children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
