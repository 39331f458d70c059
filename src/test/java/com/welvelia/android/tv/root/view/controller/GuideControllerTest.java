package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /guide from MobileTV: the guide shows the channels against the time line with the programmes the guide stand-in
 * serves; a tap on a programme opens /guide/program, whose page shows the programme with its watch and record
 * actions.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideControllerTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stop() {
        standIns.close();
    }

    /** Once the start has shown its page (the account page, or the news with an account), opens /guide; gives its grid with programmes. */
    private static AdapterView2D openGuide(MobileTV activity) {
        waitFor(() -> "/account".equals(activity.getBundleHelper().getCurrentTag()) || "/news".equals(activity.getBundleHelper().getCurrentTag()));
        TvApp.open(activity, "/guide", null);
        final AdapterView2D grid = (AdapterView2D) TvApp.waitFor(activity, R.id.gridview);
        assertNotNull("the guide", grid);
        waitFor(() -> texts(grid).contains("Documentaire") && (texts(grid).contains("Le journal") || texts(grid).contains("Le film")));
        return grid;
    }

    @Test
    public void theGuideShowsTheServedProgrammesAndATapOpensTheProgrammeWithItsActions() {
        MobileTV activity = TvApp.launch(null);
        AdapterView2D grid = openGuide(activity);

        // The cell of a programme on air for some seconds more (the page must still find it on air).
        final View[] onAir = new View[1];
        waitFor(() -> (onAir[0] = onAirCell(grid, 10000L)) != null);
        View cell = onAir[0];
        String title = ((EpgGridAdapter.ProgramViewHolder) cell.getTag()).program.getTitle();
        float x = (Math.max(cell.getLeft(), 0) + Math.min(cell.getRight(), grid.getWidth())) / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The programme page, with the programme on air to watch and record.
        View watch = TvApp.waitFor(activity, R.id.action_watch);
        assertNotNull("the programme's watch action", watch);
        assertEquals("/guide/program", activity.getBundleHelper().getCurrentTag());
        assertTrue(texts(activity.getWindow().getDecorView()).contains(title));
        assertNotNull(TvApp.waitFor(activity, R.id.action_record_or_schedule));
    }

    /** The grid's cell of the programme on air for at least the margin more, if it shows one. */
    private static View onAirCell(AdapterView2D grid, long margin) {
        long time = System.currentTimeMillis();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof EpgGridAdapter.ProgramViewHolder && child.getRight() > 0 && child.getLeft() < grid.getWidth()) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) child.getTag()).program;
                if (shown != null && shown.getStartDateMs() <= time && time + margin < shown.getEndDateMs()) {
                    return child;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            TvApp.idle(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
