package com.welvelia.android.tv.root.background.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A headset's pause key reaches the radio player as its PAUSE command, once per press. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RadioIntentReceiverTest {

    @Test
    public void mediaPauseKeyPausesTheRadioOncePerPress() {
        Application app = RuntimeEnvironment.getApplication();
        RadioIntentReceiver receiver = new RadioIntentReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.welvelia.android.radio.action.PAUSE", started.getAction());

        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
