package com.zaldanix.zaldanix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaldanix.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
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
}
