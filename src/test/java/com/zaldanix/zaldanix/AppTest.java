package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.zaldanix.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: starts the backend replacement once and points Config at it before any
 * screen loads Config, and waits for the server's answers by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @Before
    public void startServer() {
        synchronized (AppTest.class) {
            if (server == null) {
                server = BackendServer.start(0);
                System.setProperty("zaldanix.server", server.baseUrl());
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server's answer");
            }
            Thread.sleep(10);
        }
    }

    /** Lets the pending answers arrive for a while, for checks that nothing changed. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** POSTs a form to an endpoint of the server, as the app does, and returns the parsed answer. */
    protected static JSONObject post(String endpoint, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    private static int mobiles;

    /** A mobile number no earlier test has used. */
    protected static synchronized String newMobile() {
        return String.format("139%08d", (System.nanoTime() / 1000 + ++mobiles) % 100000000);
    }

    /** Logs a new user in through the SMS login endpoints and saves it as LoginActivity does. */
    protected static String login() throws Exception {
        String mobile = newMobile();
        post("sendunlimit", "mobile", mobile);
        JSONObject data = post("nopassword", "mobile", mobile, "code", server.lastCode(mobile),
                "source", "2").getJSONObject("data");
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("uid", data.getString("uid")).putString("uname", data.getString("uname")).commit();
        return data.getString("uid");
    }

    /** The text a TextView of the screen shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view under v showing exactly this text (views bound by android:onClick have no id). */
    protected static View labelled(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = labelled(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static View labelled(Activity a, String label) {
        return labelled(a.getWindow().getDecorView(), label);
    }

    /** The next screen the activity started, or null. */
    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The next screen the activity started, checked to be the given one. */
    protected static Intent next(Activity a, Class<?> screen) {
        Intent next = next(a);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Drags a pull-to-refresh view up from the end (or down from the top) past its loading layout. */
    protected static void drag(PullToRefreshBase<?> v, boolean up) {
        if (v.getRefreshableView() instanceof ListView) {
            ListView list = (ListView) v.getRefreshableView();
            list.setSelection(up ? list.getCount() - 2 : 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, dy = up ? -10 : 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        }
    }

    /**
     * Lets go of a drag that reached the refresh point and waits until the refresh it starts has
     * ended (a screen with nothing to load may end it at once).
     */
    protected static void release(PullToRefreshBase<?> v) throws Exception {
        assertEquals(PullToRefreshBase.State.RELEASE_TO_REFRESH, v.getState());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> !v.isRefreshing());
    }

    /** A user's pull: up loads more, down reloads; returns once the screen has ended the refresh. */
    protected static void pull(PullToRefreshBase<?> v, boolean up) throws Exception {
        drag(v, up);
        release(v);
    }

    /** A pull-up on a list that loaded no rows: the screen must still end the refresh. */
    protected static void pullUpEnds(PullToRefreshBase<? extends AbsListView> v) throws Exception {
        waitFor(() -> rows(v.getRefreshableView()) == 0);
        pull(v, true);
    }

    /** The first pull-to-refresh view under v. */
    @SuppressWarnings("unchecked")
    protected static PullToRefreshBase<? extends AbsListView> ptr(View v) {
        if (v instanceof PullToRefreshBase) {
            return (PullToRefreshBase<? extends AbsListView>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PullToRefreshBase<? extends AbsListView> p = ptr(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The list (or grid) of the first pull-to-refresh view under a fragment's view or a view. */
    protected static AbsListView list(Object fragmentOrView) {
        return ptr(fragmentOrView instanceof Fragment ? ((Fragment) fragmentOrView).getView() : (View) fragmentOrView)
                .getRefreshableView();
    }

    protected static AbsListView list(Activity a) {
        return list(a.getWindow().getDecorView());
    }

    /** The app's own adapter, without the pull-to-refresh header and footer. */
    protected static ListAdapter own(AbsListView l) {
        ListAdapter a = l.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The app's rows of a list, or -1 before it has an adapter. */
    protected static int rows(AbsListView l) {
        return own(l) == null ? -1 : own(l).getCount();
    }

    /** The page of a screen's pager: the fragment of this type made with this "key" argument. */
    protected static Fragment page(FragmentActivity a, Class<? extends Fragment> type, String key) {
        return page(a.getSupportFragmentManager(), type, key);
    }

    /** The same among the fragments of m and of their own (child) fragment managers. */
    private static Fragment page(FragmentManager m, Class<? extends Fragment> type, String key) {
        for (Fragment f : m.getFragments()) {
            Fragment p = type.isInstance(f) && key.equals(f.getArguments().getString("key")) ? f
                    : f.isAdded() ? page(f.getChildFragmentManager(), type, key) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The last message dialog shown (the loading masks are ProgressDialogs) while it shows, or null. */
    protected static AlertDialog dialog() {
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                last = (AlertDialog) d;
            }
        }
        return last != null && last.isShowing() ? last : null;
    }

    /** Opens a filter pop-up with its button and picks a row; returns the button's new text. */
    protected static String choose(View root, int button, int list, int row) throws Exception {
        root.findViewById(button).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView choices = (ListView) pop.getContentView().findViewById(list);
        waitFor(() -> choices.getAdapter() != null);
        choices.performItemClick(null, row, row);
        assertFalse(pop.isShowing());
        return ((TextView) root.findViewById(button)).getText().toString();
    }
}
