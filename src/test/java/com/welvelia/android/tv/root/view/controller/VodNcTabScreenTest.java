package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvelia.android.mobiletv.MobileTV;

import host.TvApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /vodnctab from MobileTV: an account whose fibre line has an NC account signs in, and the NC store shows the shops
 * of the NC catalogue stand-in, asked with the line's NC id; a shop opens its categories as tabs with their items,
 * and an item its detail with its episodes; with the stand-in gone, the shops are read again from the encrypted
 * cache (VODNCE.db).
 */
@RunWith(RobolectricTestRunner.class)
public class VodNcTabScreenTest {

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
    public void anNcLineOpensTheNcShopsAShopItsItemsAndAnItemItsEpisodes() {
        MobileTV activity = openShops();

        TvApp.tap(clickable(TvApp.waitForText(activity, "Jeunesse")));
        assertNotNull("the shop's category", TvApp.waitForText(activity, "Séries"));
        TvApp.tap(clickable(TvApp.waitForText(activity, "Les Lutins")));
        assertNotNull("the item's detail", TvApp.waitForText(activity, "Deux lutins gardent la forêt."));
        assertEquals("/vod/tab/item", activity.getBundleHelper().getCurrentTag());
        RecyclerView detail = (RecyclerView) TvApp.waitFor(activity, com.welvelia.android.tv.root.R.id.detailed_content_recyclerview);
        // the detail panels, the episodes' header at 7, then the episodes
        detail.scrollToPosition(9);
        assertNotNull("an episode", TvApp.waitForText(activity, "Les Lutins - Épisode 2"));
    }

    @Test
    public void withTheStandInGoneTheShopsComeFromTheEncryptedCache() throws Exception {
        MobileTV activity = openShops();
        byte[] cache = Files.readAllBytes(activity.getDatabasePath("VODNCE.db").toPath());
        assertFalse(new String(cache, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));

        standIns.close();
        try {
            TvApp.open(activity, "/news", null);
            Bundle root = new Bundle();
            root.putString("displayRootItems", "0");
            TvApp.open(activity, "/vodnctab", root);
            assertNotNull("the cached shops", TvApp.waitForText(activity, "Cinéma"));
            assertNotNull(TvApp.waitForText(activity, "Jeunesse"));
        } finally {
            standIns = TvApp.standIns();
        }
    }

    /** Signs in with the NC account and opens the NC store as the hub's NC video club section does. */
    private static MobileTV openShops() {
        MobileTV activity = TvApp.launch(null);
        TvApp.submitLogin(activity, "paul.martin@example.net", "tv-fibre-2024");
        for (int i = 0; i < 300 && "/account".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        Bundle root = new Bundle();
        root.putString("displayRootItems", "0");
        TvApp.open(activity, "/vodnctab", root);
        assertNotNull("the NC shops of the account's line", TvApp.waitForText(activity, "Cinéma"));
        assertNotNull(TvApp.waitForText(activity, "Jeunesse"));
        return activity;
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
