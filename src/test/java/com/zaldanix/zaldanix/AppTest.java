package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.zaldanix.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

    /**
     * Calls the pull-to-refresh view's own listener as the user's pull does: up asks for the next
     * page, down reloads. The library's setRefreshing() never calls it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void firePull(PullToRefreshBase v, boolean up) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(v);
        if (up) {
            l.onPullUpToRefresh(v);
        } else {
            l.onPullDownToRefresh(v);
        }
    }
}
