package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.design.widget.SFRTabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * The recordings screen (/pvr) of the signed-in fibre line, from MobileTV: its tabs list the network recorder
 * stand-in's recordings and scheduled ones; its add button opens /pvr/records/schedule, where a channel picked
 * and the schedule action add a scheduled recording; deleting one, once confirmed on its row, removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PvrScreenTest {

    private static StandInServer standIns;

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
        View root = activity.getWindow().getDecorView();
        // the hub menu's recordings entry
        ((View) findAny(root, activity.getString(R.string.tv_menu_pvr)).getParent()).performClick();
        assertNotNull("a recording of the recorder", waitForText(root, "Documentaire animalier"));
        SFRTabLayout tabs = (SFRTabLayout) root.findViewById(R.id.generic_appbar_pageindicator_tab);
        assertEquals(activity.getString(R.string.tv_pvr_hub_records_title), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tv_pvr_hub_programming_title), tabs.getTabAt(1).getText().toString());

        // schedule: the add button, a channel, the schedule action
        find(root, android.support.design.widget.FloatingActionButton.class).performClick();
        View number = waitForText(root, "1");
        assertNotNull("the channels to record", number);
        ((View) number.getParent()).performClick();
        View schedule = TvApp.waitFor(activity, R.id.tv_pvr_schedule_records_action_schedule);
        assertNotNull("the schedule action", schedule);
        schedule.performClick();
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

        // delete, confirmed on its row
        View delete = row.findViewById(R.id.tv_pvr_record_delete_action);
        delete.findViewById(R.id.action_layout).performClick();
        assertEquals(activity.getString(R.string.tv_pvr_record_scheduled_record_delete_confirmation),
                ((TextView) delete.findViewById(R.id.confirmation_text)).getText().toString());
        delete.findViewById(R.id.action_confirm).performClick();
        for (int i = 0; i < 100 && find(root, "Film du dimanche") != null; i++) {
            TvApp.idle(100);
        }
        assertNull(find(root, "Film du dimanche"));
        assertEquals(1, titles(scheduled));
    }

    private static int titles(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_pvr_record_title) != null) {
                count++;
            }
        }
        return count;
    }

    /** The list row holding this view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View waitForText(View root, String text) {
        for (int i = 0; i < 300; i++) {
            View view = find(root, text);
            if (view != null) {
                return view;
            }
            TvApp.idle(100);
        }
        return null;
    }

    private static View find(View view, Object what) {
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

    private static View findAny(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAny(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
