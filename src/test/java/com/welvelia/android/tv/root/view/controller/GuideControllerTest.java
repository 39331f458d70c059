package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.SFRTabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;
import com.welvelia.android.tv.root.view.content.adapter.TimeLineAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import servers.StandInServer;

/**
 * /guide from MobileTV: the guide shows the channels against the time line with the programmes the guide stand-in
 * serves; scrolling shows later hours and a later day's tab that day; a tap on a programme opens /guide/program,
 * whose page shows the programme with its watch, record and remind actions; the filter button opens the genre dialog,
 * which applies nothing when left with back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class GuideControllerTest {

    private static final long HOUR = 3600000L;

    private static StandInServer standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stop() {
        standIns.close();
    }

    /** The guide's time line: an hour's column comes after the four now slots, the column whose time is that hour. */
    @Test
    public void theTimeLineGivesAnHourTheColumnAfterTheNowSlots() {
        TimeLineAdapter timeLine = new TimeLineAdapter(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis() / HOUR * HOUR;
        timeLine.setWindow(start, start + 24 * HOUR);
        timeLine.setNowSlots(4);
        int column = timeLine.getColumnIndex(0, start + 3 * HOUR);
        assertEquals(7, column);
        assertEquals(start + 3 * HOUR, timeLine.getSubItemId(0, column));
    }

    /**
     * Once the start has shown its page (the account page, or the news with an account) or a programme page shows, opens
     * /guide; gives its grid with programmes.
     */
    private static AdapterView2D openGuide(MobileTV activity) {
        waitFor(() -> Arrays.asList("/account", "/news", "/guide/program").contains(activity.getBundleHelper().getCurrentTag()));
        TvApp.open(activity, "/guide", null);
        final AdapterView2D grid = (AdapterView2D) TvApp.waitFor(activity, R.id.gridview);
        assertNotNull("the guide", grid);
        waitFor(() -> texts(grid).contains("Documentaire") && (texts(grid).contains("Le journal") || texts(grid).contains("Le film")));
        return grid;
    }

    /**
     * One launch a run (the app keeps its services in statics, as one process does): the guide's jobs follow each
     * other, each from a newly opened /guide.
     */
    @Test
    public void theGuideShowsTheServedProgrammesScrollsToLaterHoursAndDaysAndOpensAProgrammeWithItsActions() {
        MobileTV activity = TvApp.launch(null);
        AdapterView2D grid = openGuide(activity);

        // A tap on the cell of a programme on air for some seconds more (the page must still find it on air) opens
        // the programme page, with the programme to watch and record.
        final View[] found = new View[1];
        waitFor(() -> (found[0] = onAirCell(grid, 10000L)) != null);
        String title = ((EpgGridAdapter.ProgramViewHolder) found[0].getTag()).program.getTitle();
        tap(grid, found[0]);
        View watch = TvApp.waitFor(activity, R.id.action_watch);
        assertNotNull("the programme's watch action", watch);
        assertEquals("/guide/program", activity.getBundleHelper().getCurrentTag());
        assertTrue(texts(activity.getWindow().getDecorView()).contains(title));
        assertNotNull(TvApp.waitFor(activity, R.id.action_record_or_schedule));

        // Remind on a programme to come schedules its alert the alert advance (15 minutes) before it starts. The
        // guide's day ends at 5 am: within two hours of that the programme is taken from the next day's tab.
        AdapterView2D guide = openGuide(activity);
        final long advance = 15 * 60000L;
        final long dayEnd = DateUtils.fiveAmToday() + 24 * HOUR;
        final boolean nextDay = dayEnd - System.currentTimeMillis() < advance + 2 * HOUR;
        if (nextDay) {
            ((SFRTabLayout) activity.findViewById(R.id.tv_guide_day_tablayout)).getTabAt(1).select();
            waitFor(() -> shownCell(guide, 0, p -> p.getStartDateMs() >= dayEnd) != null);
            TvApp.idle(2000);
        }
        waitFor(() -> (found[0] = shownCell(guide, nextDay ? 0 : guide.getWidth() / 2, p -> p.getStartDateMs() > System.currentTimeMillis() + advance + 60000L)) != null);
        SFREpgProgram program = ((EpgGridAdapter.ProgramViewHolder) found[0].getTag()).program;
        tap(guide, found[0]);
        View remind = TvApp.waitFor(activity, R.id.action_alert);
        assertNotNull("the programme's remind action", remind);
        TvApp.tap(remind);
        assertNotNull(TvApp.waitForText(activity, activity.getString(R.string.tv_detailed_content_action_alert_create_succeed)));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull("the alert's alarm", alarm);
        assertEquals(program.getStartDateMs() - advance, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getDataString().endsWith("/" + program.getId()));

        // Scrolling the grid to the left shows in its right half the programmes of later hours than it shows on opening
        // (about six hours from an hour ago), within the guide's day; near its end, the day's last cells end left of the
        // middle.
        AdapterView2D later = openGuide(activity);
        final long laterHour = Math.min(System.currentTimeMillis() + 8 * HOUR, DateUtils.fiveAmToday() + 24 * HOUR - HOUR / 2);
        drag(later, -300, 0);
        drag(later, -300, 0);
        waitFor(() -> shownCell(later, nextDay ? 0 : later.getWidth() / 2, p -> p.getStartDateMs() >= laterHour) != null);

        // The tab two days on shows that day's programmes on the first channels (the default favourites, whose later
        // days the guide fetches).
        final long laterDay = DateUtils.fiveAmToday() + 48 * HOUR;
        SFRTabLayout.Tab dayTab = ((SFRTabLayout) activity.findViewById(R.id.tv_guide_day_tablayout)).getTabAt(2);
        // its label is that day's date
        assertEquals(new SimpleDateFormat("EEEE d MMMM").format(new Date(laterDay)).toUpperCase(), dayTab.getText().toString());
        dayTab.select();
        waitFor(() -> shownCell(later, 0, p -> p.getStartDateMs() >= laterDay) != null);

        // The filter button opens the genre dialog, whose rows mark their genre in its colour (the row's right-hand
        // shape, tinted); a genre toggled there and the dialog left with back applies nothing: opened again, the
        // dialog checks the genres it checked before.
        ListView genres = genreDialog(activity);
        Drawable mark = ((TextView) genres.getChildAt(0)).getCompoundDrawables()[2];
        assertTrue("the genre's tinted mark", mark != null && mark.getColorFilter() != null);
        List<Integer> checked = checkedRows(genres);
        TvApp.tap(genres.getChildAt(0));
        assertEquals(!checked.contains(0), genres.isItemChecked(0));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(checked, checkedRows(genreDialog(activity)));
    }

    /** Taps the guide's filter button; gives the list of the genre dialog it opens, once the list shows its rows. */
    private static ListView genreDialog(MobileTV activity) {
        ViewGroup program = (ViewGroup) activity.findViewById(R.id.tv_guide_main_program);
        View filter = null;
        for (int i = 0; i < program.getChildCount(); i++) {
            if (program.getChildAt(i) instanceof FloatingActionButton) {
                filter = program.getChildAt(i);
            }
        }
        TvApp.tap(filter);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.theme_popup_dialog_list);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** The positions of the list's checked rows. */
    private static List<Integer> checkedRows(ListView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                out.add(i);
            }
        }
        return out;
    }

    /** The grid's cell shown from this x on whose programme matches, if any. */
    private static View shownCell(AdapterView2D grid, int fromX, Predicate<SFREpgProgram> wanted) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof EpgGridAdapter.ProgramViewHolder && child.isShown() && child.getRight() > fromX && child.getLeft() < grid.getWidth()
                    && child.getBottom() > 0 && child.getTop() < grid.getHeight()) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) child.getTag()).program;
                if (shown != null && shown != SFREpgProgram.UNAVAILABLE && wanted.test(shown)) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Taps the visible part of a grid cell. */
    private static void tap(AdapterView2D grid, View cell) {
        float x = (Math.max(cell.getLeft(), 0) + Math.min(cell.getRight(), grid.getWidth())) / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags the grid by this many pixels and holds still before lifting the finger (no fling). */
    private static void drag(View grid, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = grid.getWidth() / 2f;
        float y = grid.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
            TvApp.idle(100);
        }
        for (int i = 1; i <= 5; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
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
