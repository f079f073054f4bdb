/*
 * Drives SMS login through LoginActivity with the server, which records the last code sent to each
 * mobile so the test can type it back. requestCode and submit are the two steps, and each test
 * uses a new mobile so codes and users stay apart. A login counts as successful by the user saved
 * in the userinfo preferences and by where the screen goes next, which depends on the first and
 * action extras.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** SMS login: code request, lockout, login and where it goes next. */
public class LoginJobTest extends AppTest {

    @Test
    public void firstRunLoginWithTheSmsCodeSavesTheUserAndOpensStages() throws Exception {
        // The intent LaunchActivity starts carries the first-run extra, so this login is the
        // first-run variant.
        Intent first = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get())
                .getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, first).setup().get();
        String mobile = newMobile();
        String code = requestCode(login, mobile);
        submit(login, code);
        waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences sp = context().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // The saved uid is checked by asking the server for that user's mobile and nick name.
        JSONObject user = post("userinfo", "uid", sp.getString("uid", "")).getJSONObject("data");
        assertEquals(mobile, user.getString("mobile"));
        assertEquals(user.getString("nick_name"), sp.getString("uname", ""));
        next(login, StageActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void invalidMobileSendsNothingAndKeepsTheButton() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Replacing the first digit with 2 keeps the length; the number is rejected and no code is
        // recorded for it.
        String mobile = "2" + newMobile().substring(1);
        ((EditText) login.findViewById(R.id.id_phone)).setText(mobile);
        Button check = (Button) login.findViewById(R.id.id_check_code);
        check.performClick();
        settle();
        assertEquals("非法的手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCode(mobile));
        assertTrue(check.isEnabled());
    }

    @Test
    public void codeButtonIsLockedForSixtySeconds() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        requestCode(login, newMobile());
        Button check = (Button) login.findViewById(R.id.id_check_code);
        assertFalse(check.isEnabled());
        // After 30 seconds the button is still disabled and counting down; after 61 seconds in all
        // the 60-second lock has passed and the label is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(check.isEnabled());
        assertTrue(check.getText().toString().endsWith("秒后可重发"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(check.isEnabled());
        assertEquals("获取验证码", check.getText().toString());
    }

    @Test
    public void wrongCodeShowsItsMessageAndSavesNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = requestCode(login, newMobile());
        // Sends a code other than the real one: 1111 when the sent code is 0000, otherwise 0000.
        submit(login, code.equals("0000") ? "1111" : "0000");
        waitFor(() -> "无效验证码".equals(ShadowToast.getTextOfLatestToast()));
        // The empty default means no uid was stored.
        assertEquals("", context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginFromTheAppOpensMineTabAndActionOneJustReturns() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, requestCode(login, newMobile()));
        waitFor(login::isFinishing);
        // Login opened from the app returns to MainActivity with tab 3.
        assertEquals(3, next(login, MainActivity.class).getIntExtra("tab", 0));

        // With action 1 the screen finishes without starting any other.
        Intent back = new Intent(context(), LoginActivity.class).putExtra("action", 1);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        submit(again, requestCode(again, newMobile()));
        waitFor(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Types the mobile, taps the code button and returns the code the server sent. */
    static String requestCode(android.app.Activity screen, String mobile) throws Exception {
        ((EditText) screen.findViewById(R.id.id_phone)).setText(mobile);
        screen.findViewById(R.id.id_check_code).performClick();
        // The code exists only once the request has reached the server, so it is polled until one
        // is recorded.
        waitFor(() -> server.lastCode(mobile) != null);
        return server.lastCode(mobile);
    }

    private static void submit(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.id_code)).setText(code);
        // The code must be typed before the click, which reads both fields.
        login.findViewById(R.id.id_login).performClick();
    }
}
