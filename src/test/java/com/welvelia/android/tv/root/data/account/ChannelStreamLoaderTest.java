/*
 * Checks under Robolectric that when two channels are loaded for casting one after the other, a
 * slow programme lookup for the first never ends with the first being cast over the second.
 * Proxies supply a channel service with one stream per channel, a programme guide whose lookup for
 * channel 1 blocks on a latch, and a cast service that records each channel passed to the
 * four-argument startCast. The test drives the main looper by hand between calls and checks the
 * list of cast channels before and after the blocked lookup is released.
 */
package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The live channel cast to a receiver (ChannelStreamLoader): each channel's cast stream is resolved, then cast with
 * the channel's programme on air; a channel picked while the previous one still looks up its programme is the one
 * left casting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelStreamLoaderTest {

    @Test
    public void theChannelPickedLastStaysCastWhenTheEarlierProgrammeLookupEndsAfterIt() throws Exception {
        // Counted down when the guide starts channel 1's lookup, so the test knows channel 2 is
        // picked while that lookup is still in progress.
        final CountDownLatch firstLookup = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Counted down when the blocked lookup returns, so the final checks run only after it has
        // ended.
        final CountDownLatch firstLookupDone = new CountDownLatch(1);
        // Holds the cast ids in call order. It is synchronized because startCast may be called on
        // any thread while the test thread reads the list.
        final List<String> cast = Collections.synchronizedList(new ArrayList<String>());
        final ChannelService2 channels = stand(ChannelService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                SFRChannel channel = (SFRChannel) args[1];
                return StreamGroup.builder().addStream(SFRStream.builder()
                        .setToken("http://live.media.test/" + channel.getId() + "/manifest").build()).build();
            }
        });
        final EpgService epg = stand(EpgService.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                // Only a lookup whose second argument is "1" blocks, until release is counted
                // down. Every lookup returns null.
                if ("1".equals(args[1])) {
                    firstLookup.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                    firstLookupDone.countDown();
                }
                return null;
            }
        });
        final CastService engine = stand(CastService.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                // Only the four-argument startCast whose third argument is a channel is recorded.
                if (m.getName().equals("startCast") && args.length == 4 && args[2] instanceof SFRChannel) {
                    cast.add(((SFRChannel) args[2]).getId());
                }
                // Primitive results get 0 or false, because a proxy that returns null for a
                // primitive return type throws NullPointerException.
                return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        final ProviderDescriptor descriptor = new ProviderDescriptor();
        final AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                return m.getName().equals("getService") ? descriptor : null;
            }
        });
        ServiceProvider services = stand(ServiceProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                switch (m.getName()) {
                    case "getChannelService": return channels;
                    case "getEpgService": return epg;
                    case "getCastService": return engine;
                    case "getAppContext": return context;
                    default: return null;
                }
            }
        });
        ServicesApp app = new ServicesApp(services);
        // attachBaseContext is protected on ContextWrapper, so it is opened by reflection to give
        // the app Robolectric's application as its base context before the loader uses it.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        ChannelStreamLoader loader = new ChannelStreamLoader(app);

        // Channel 1's stream is resolved and its programme looked up; channel 2 is picked meanwhile and cast.
        loader.loadStreamAsync(SFRChannel.newBuilder().setId("1").build(), false);
        // Runs up to 500 rounds of about 10 ms each and stops as soon as channel 1's lookup has
        // begun.
        for (int i = 0; i < 500 && firstLookup.getCount() > 0; i++) {
            idle();
        }
        loader.loadStreamAsync(SFRChannel.newBuilder().setId("2").build(), false);
        // Waits until channel 2 shows up as cast while channel 1's lookup is still blocked.
        for (int i = 0; i < 500 && !cast.contains("2"); i++) {
            idle();
        }
        assertEquals(Collections.singletonList("2"), cast);

        // Channel 1's lookup ends afterwards: channel 2 stays the one cast.
        release.countDown();
        // Waits at most 5 seconds for the released lookup to return.
        assertTrue(firstLookupDone.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // Fifty more rounds give any late work for channel 1 a chance to run before the check that
        // only channel 2 was cast.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        assertEquals(Collections.singletonList("2"), cast);
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, then sleeps 10 ms so work on other
     * threads can move forward.
     */
    private static void idle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
