package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.AttachedDevicesServer;
import servers.StandInServer;
import servers.VodCommerceServer;

/**
 * /vod/sfr/item from MobileTV, signed in: the item's detail from the store with its price and rent action; its
 * favourite action adds it to the account's favourites and removes it; renting it is refused while the account may
 * not pay (the code's rent error shows, no order is taken), and once the stand-in lets that account pay, renting it
 * again records the order on the stand-in, the rent confirmation shows with its buttons' words and confirming plays the
 * item.
 */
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
    public void favouriteThenRentRefusedUnpaidThenRecordedAndPlayedOncePaymentIsAllowed() {
        MobileTV activity = TvApp.launchSignedIn();
        VodCommerceServer commerce = commerce();
        Bundle item = new Bundle();
        item.putString("item_id", "P111");
        item.putString("item_catalog", "SFR");
        item.putString("title", "VOD");
        TvApp.open(activity, "/vod/sfr/item", item);
        assertNotNull("the item's detail", TvApp.waitForText(activity, "Une famille, un repas, un dimanche sans fin."));
        assertNotNull("its price", TvApp.waitForText(activity, "3,99 €"));

        // the favourite action adds the item to the account's favourites, then removes it
        View favourite = activity.findViewById(R.id.action_favorite);
        assertEquals("Add favorite", ((TextView) favourite.findViewById(R.id.action_title)).getText().toString());
        TvApp.tap(favourite);
        assertNotNull("added", TvApp.waitForText(activity, "Remove favorite"));
        assertTrue(commerce.favourites().values().stream().anyMatch(set -> set.contains("P111")));
        TvApp.tap(activity.findViewById(R.id.action_favorite));
        assertNotNull("removed", TvApp.waitForText(activity, "Add favorite"));
        assertTrue(commerce.favourites().values().stream().noneMatch(set -> set.contains("P111")));

        rent(activity);
        assertNotNull("the code's rent error", TvApp.waitForText(activity, "Video on demand rent error"));
        assertEquals("/error", activity.getBundleHelper().getCurrentTag());
        assertTrue(commerce.orders().isEmpty());

        commerce.allowPayment(commerce.refused().get(0));
        TvApp.open(activity, "/vod/sfr/item", item);
        assertNotNull(TvApp.waitForText(activity, "3,99 €"));
        rent(activity);
        for (int i = 0; i < 100 && commerce.orders().isEmpty(); i++) {
            TvApp.idle(100);
        }
        assertEquals(1, commerce.orders().size());
        assertTrue(commerce.orders().values().iterator().next().endsWith("|P111"));
        assertEquals("/vod/sfr/item", activity.getBundleHelper().getCurrentTag());

        // the rent confirmation, then the rented item plays
        View confirm = TvApp.waitFor(activity, R.id.rent_continue);
        assertNotNull("the rent confirmation", confirm);
        assertEquals("Continue", ((TextView) confirm).getText().toString());
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.rent_cancel)).getText().toString());
        TvApp.tap(confirm);
        for (int i = 0; i < 100 && !"/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertEquals("/mediaplayer", activity.getBundleHelper().getCurrentTag());
        TvApp.idle(3000);
        assertEquals("the rented item plays", "/mediaplayer", activity.getBundleHelper().getCurrentTag());
    }

    private static VodCommerceServer commerce() {
        return (VodCommerceServer) ((AttachedDevicesServer) standIns.handler("commerce.test")).commerce();
    }

    private static void rent(MobileTV activity) {
        View rent = activity.findViewById(R.id.action_rent);
        assertEquals(View.VISIBLE, rent.getVisibility());
        TvApp.tap(rent.findViewById(R.id.action_layout));
    }
}
