package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.mobiletv.MobileTV;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VodDetailPresenterTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stop() {
        standIns.close();
    }

    @Test
    public void explore() {
        MobileTV activity = TvApp.launch(null);
        TvApp.waitFor(activity, com.welvelia.android.mobiletv.R.id.generic_login_view);
        Bundle args = new Bundle();
        args.putString("item_id", "P111");
        args.putString("item_catalog", "SFR");
        args.putString("title", "VOD");
        TvApp.open(activity, "/vod/sfr/item", args);
        TvApp.waitForText(activity, "Un long dimanche");
        TvApp.idle(3000);
        System.out.println("TAG " + activity.getBundleHelper().getCurrentTag());
        activity.findViewById(com.welvelia.android.tv.root.R.id.action_layout).performClick();
        TvApp.idle(3000);
        System.out.println("TAG " + activity.getBundleHelper().getCurrentTag());
        dump(activity.getWindow().getDecorView(), "");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        if (d != null) dump(d.getWindow().getDecorView(), "D ");
        View cont = activity.findViewById(com.welvelia.android.tv.root.R.id.rent_continue);
        if (cont != null && cont.isShown()) { cont.performClick(); TvApp.idle(5000);
        System.out.println("TAG2 " + activity.getBundleHelper().getCurrentTag());
        dump(activity.getWindow().getDecorView(), ""); }
    }

    private static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.hasOnClickListeners() ? " CLICK" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
