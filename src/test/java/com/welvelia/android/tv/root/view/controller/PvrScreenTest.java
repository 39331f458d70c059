package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.design.widget.SFRTabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import servers.StandInServer;

/**
 * The recordings screen (/pvr) of the signed-in fibre line, from MobileTV: its tabs list the network recorder
 * stand-in's recordings and scheduled ones; its add button opens /pvr/records/schedule, where a channel picked
 * and the schedule action add a scheduled recording; deleting one, once confirmed on its row, removes it; the
 * record action of the guide's programme page schedules that programme.
 */
@RunWith(RobolectricTestRunner.class)
public class PvrScreenTest {

    static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // spinners select as on a device: no selection callback on an empty adapter
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void pvrListsSchedulesAndDeletesOnTheNetworkRecorder() {
        MobileTV activity = TvApp.launchSignedIn();
        // the records cache is the process's, shared by every records source: start from an empty one
        new PvrRecordRepository((SFRTvApplication) activity.getApplication()).cancel();
        // the window has the focus, as the app's on a device (the guide's grid takes taps only then)
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        View root = activity.getWindow().getDecorView();
        openPvrFromTheHubMenu(activity);
        assertNotNull("a recording of the recorder", waitForText(root, "Documentaire animalier"));
        SFRTabLayout tabs = (SFRTabLayout) root.findViewById(R.id.generic_appbar_pageindicator_tab);
        assertEquals(activity.getString(R.string.tv_pvr_hub_records_title), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tv_pvr_hub_programming_title), tabs.getTabAt(1).getText().toString());

        // schedule: the add button, a channel, the schedule action
        scheduleOnChannelOne(activity);
        for (int i = 0; i < 100 && !"/pvr".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertEquals("/pvr", activity.getBundleHelper().getCurrentTag());
        tabs = (SFRTabLayout) root.findViewById(R.id.generic_appbar_pageindicator_tab);
        assertEquals("the programming tab", 1, tabs.getSelectedTabPosition());
        // the recorder's scheduled recording and the new one (the programme the guide has on the channel now)
        View row = row(waitForText(root, "Film du dimanche"));
        RecyclerView scheduled = (RecyclerView) row.getParent();
        assertEquals(2, titles(scheduled));

        // delete, confirmed on its row: a tap on the row shows its actions
        TvApp.tap(row);
        View delete = row.findViewById(R.id.tv_pvr_record_delete_action);
        TvApp.tap(delete.findViewById(R.id.action_layout));
        assertEquals(activity.getString(R.string.tv_pvr_record_scheduled_record_delete_confirmation),
                ((TextView) delete.findViewById(R.id.confirmation_text)).getText().toString());
        TvApp.tap(delete.findViewById(R.id.action_confirm));
        for (int i = 0; i < 100 && find(root, "Film du dimanche") != null; i++) {
            TvApp.idle(100);
        }
        assertNull(find(root, "Film du dimanche"));
        assertEquals(1, titles(scheduled));

        // the guide's record action on the programme on air
        TvApp.open(activity, "/guide", null);
        AdapterView2D grid = (AdapterView2D) TvApp.waitFor(activity, R.id.gridview);
        assertNotNull("the guide", grid);
        View cell = null;
        for (int i = 0; i < 300 && (cell = onAirCell(grid)) == null; i++) {
            TvApp.idle(100);
        }
        SFREpgProgram program = ((EpgGridAdapter.ProgramViewHolder) cell.getTag()).program;
        float x = (Math.max(cell.getLeft(), 0) + Math.min(cell.getRight(), grid.getWidth())) / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        View record = TvApp.waitFor(activity, R.id.action_record_or_schedule);
        assertNotNull("the programme's record action", record);
        TvApp.tap(record.findViewById(R.id.action_layout));
        View form = TvApp.waitFor(activity, R.id.tv_pvr_schedule_records_action_schedule);
        assertNotNull("the schedule form", form);
        assertFalse("the programme's channel", ((TextView) activity.findViewById(R.id.tv_pvr_schedule_record_channel_editor)).getText().toString().isEmpty());
        TvApp.tap(form);
        for (int i = 0; i < 100 && "/pvr/records/schedule".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        TvApp.open(activity, "/pvr", null);
        assertEquals("/pvr", activity.getBundleHelper().getCurrentTag());
        View title = waitForText(root, program.getTitle());
        assertEquals("the scheduled programme", R.id.tv_pvr_record_title, title.getId());
        assertEquals(2, titles((RecyclerView) row(title).getParent()));
    }

    /** The add button, the first channel, the schedule action. */
    static void scheduleOnChannelOne(MobileTV activity) {
        View root = activity.getWindow().getDecorView();
        TvApp.tap(find(root, android.support.design.widget.FloatingActionButton.class));
        View number = waitForText(root, "1");
        assertNotNull("the channels to record", number);
        TvApp.tap(((View) number.getParent()));
        View schedule = TvApp.waitFor(activity, R.id.tv_pvr_schedule_records_action_schedule);
        assertNotNull("the schedule action", schedule);
        TvApp.tap(schedule);
    }

    static int titles(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_pvr_record_title) != null) {
                count++;
            }
        }
        return count;
    }

    private static View onAirCell(AdapterView2D grid) {
        long time = System.currentTimeMillis();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof EpgGridAdapter.ProgramViewHolder && child.getRight() > 0 && child.getLeft() < grid.getWidth()) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) child.getTag()).program;
                if (shown != null && shown.getStartDateMs() <= time && time + 60000L < shown.getEndDateMs()) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The list row holding this view. */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static View waitForText(View root, String text) {
        for (int i = 0; i < 300; i++) {
            View view = find(root, text);
            if (view != null) {
                return view;
            }
            TvApp.idle(100);
        }
        return null;
    }

    static View find(View view, Object what) {
        if (!view.isShown()) {
            return null;
        }
        if (what instanceof String ? view instanceof TextView && what.equals(((TextView) view).getText().toString())
                : ((Class<?>) what).isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the hub with the toolbar's menu button and taps its recordings entry (the drawer slides as frames are drawn). */
    static void openPvrFromTheHubMenu(MobileTV activity) {
        TvApp.tap(find(TvApp.waitFor(activity, R.id.main_toolbar), android.widget.ImageButton.class));
        TvApp.frames(activity, 1000);
        TvApp.tap((View) TvApp.waitForText(activity, activity.getString(R.string.tv_menu_pvr)).getParent());
        TvApp.frames(activity, 1000);
    }

}
