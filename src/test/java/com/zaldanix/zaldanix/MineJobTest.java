/*
 * Drives MainActivity opened with tab extra 3, the mine tab, through Robolectric. It checks which
 * layout shows with and without a login, that each account row starts its own screen when logged
 * in and the login screen when not, and that the about page shows its name and version. Tests that
 * need server data first log in and post to the test server, then wait on the views. The last test
 * points Config.userinfo at a local socket that holds its answer until a latch is released, so the
 * activity can be torn down while its request is still open.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zaldanix.common.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The mine tab logged in and out, and the about page it opens. */
public class MineJobTest extends AppTest {

    /**
     * Paired by index with SCREENS: the logged-in test clicks ROWS[i] and expects SCREENS[i] to
     * start, so both arrays must keep the same length and order.
     */
    private static final int[] ROWS = {R.id.id_mine_course, R.id.id_mine_professor, R.id.id_mine_reply,
            R.id.id_mine_circle, R.id.id_mine_topic, R.id.id_mine_active, R.id.id_mine_personal};
    private static final Class<?>[] SCREENS = {MineCourseActivity.class, MineProfessorActivity.class,
            MineReplyActivity.class, MineCircleActivity.class, MineTopicActivity.class, MineActiveActivity.class,
            MinePersonalActivity.class};

    @Test
    public void loggedInShowsTheUserAndEachRowOpensItsScreen() throws Exception {
        String uid = login();
        // Sets the nickname on the server before the tab is built, so the nickname asserted below
        // is a known value.
        post("change", "uid", uid, "nick_name", "小豆妈妈");
        MainActivity main = mineTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_login_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_unLogin).getVisibility());
        TextView nickname = (TextView) main.findViewById(R.id.id_nickname);
        // The nickname only appears once the user-info answer arrives, so the test waits for
        // non-empty text before comparing.
        waitFor(() -> nickname.getText().length() > 0);
        assertEquals("小豆妈妈", nickname.getText().toString());
        ImageView head = (ImageView) main.findViewById(R.id.profile_image);
        // loaded() accepts only a Glide bitmap, so an error image shown instead does not end this
        // wait.
        waitFor(() -> loaded(head));
        for (int i = 0; i < ROWS.length; i++) {
            // Each click must start the screen at the same index in SCREENS; next checks the class
            // that main started.
            main.findViewById(ROWS[i]).performClick();
            next(main, SCREENS[i]);
        }
    }

    @Test
    public void loggedOutShowsThePromptAndRowsOpenLogin() {
        // Without a login() first, the tab has no user to show.
        MainActivity main = mineTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_unLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_login_layout).getVisibility());
        main.findViewById(R.id.id_unLogin).performClick();
        next(main, LoginActivity.class);
        // Logged out, every account row leads to the login screen instead of its own screen.
        for (int row : ROWS) {
            main.findViewById(row).performClick();
            next(main, LoginActivity.class);
        }
    }

    @Test
    public void aboutOpensLoggedOutAndShowsNameAndVersion() {
        MainActivity main = mineTab();
        main.findViewById(R.id.id_mine_about).performClick();
        // next returns the intent main started, and a fresh AboutActivity is built from it so its
        // views can be read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                next(main, AboutActivity.class)).setup().get();
        assertEquals("Zaldanix", text(about, R.id.id_about_name));
        assertEquals("版本 1.0", text(about, R.id.id_about_version));
        about.findViewById(R.id.id_top_return).performClick();
        // The top return button must finish the about page.
        assertTrue(about.isFinishing());
    }

    @Test
    public void leavingBeforeTheUserArrives() throws Exception {
        // Logging in makes the tab send a user-info request, which is the request held below.
        login();
        CountDownLatch go = new CountDownLatch(1);
        String url = Config.userinfo;
        // The held server answers only after go is counted down, so the request is still open
        // while the activity is paused, stopped and destroyed.
        Config.userinfo = held("{\"code\":1,\"data\":{\"head\":\"h.png\",\"nick_name\":\"n\"}}", go);
        try {
            Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("tab", 3))
                    .setup().pause().stop().destroy();
            // Releasing the latch after destroy delivers the answer to a destroyed activity;
            // settle lets that callback run, and the test passes as long as nothing throws.
            go.countDown();
            settle();
        } finally {
            // Config.userinfo is static, so it is restored even on failure to keep later tests on
            // the normal server.
            Config.userinfo = url;
        }
    }

    /** A URL that answers one request with body, but only once go is counted down. */
    static String held(String body, CountDownLatch go) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        ServerSocket socket = new ServerSocket(0);
        // A two-minute accept timeout bounds how long the thread waits if no request comes.
        socket.setSoTimeout(120000);
        Thread t = new Thread(() -> {
            // Both sockets close after one exchange, so the URL answers a single request.
            try (ServerSocket s = socket; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                int length = 0;
                // Reads header lines up to the blank line and keeps the last Content-Length;
                // substring(15) drops the 15-character "content-length:" prefix, so
                // "Content-Length: 42" gives 42.
                for (String l = in.readLine(); !l.isEmpty(); l = in.readLine()) {
                    length = l.toLowerCase().startsWith("content-length:") ? Integer.parseInt(l.substring(15).trim()) : length;
                }
                // The request body is skipped so the answer is written only after the whole
                // request was read.
                in.skip(length);
                // Blocks here until the test counts the latch down.
                go.await();
                // Content-Length is body.length(), the char count, which equals the UTF-8 byte
                // count only for an ASCII body like the one the test passes.
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so a thread still waiting in accept or await does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** MainActivity as LoginActivity opens it after a login: on the mine tab. */
    private static MainActivity mineTab() {
        Intent intent = new Intent(context(), MainActivity.class).putExtra("tab", 3);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Whether Glide has shown an image it loaded from a URL (its error image is a plain resource). */
    static boolean loaded(ImageView view) {
        // getCurrent() is checked so a drawable that wraps others is judged by the one it
        // currently shows.
        return view.getDrawable() != null && view.getDrawable().getCurrent() instanceof GlideBitmapDrawable;
    }
}
