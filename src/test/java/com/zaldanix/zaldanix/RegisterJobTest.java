/*
 * Registers through RegisterActivity with a fresh mobile and a code from LoginJobTest.requestCode,
 * then checks the success toast, that the uid saved in the "userinfo" shared preferences belongs
 * to that mobile on the server, and that the MainActivity started next shows MineFragment in its
 * content area. The refusal test first sends a code that differs from the real one, then registers
 * the mobile straight through the server and tries again, expecting a refusal toast each time, no
 * saved uid and the screen still open.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zaldanix.fragment.MineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Registration: code by `send`, `signup`, the mine tab afterwards, and the refusals. */
public class RegisterJobTest extends AppTest {

    @Test
    public void registeringSavesTheUserAndShowsTheMineTab() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.id_goto_register).performClick();
        // Reaches registration from the login screen's link, as a user does.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                next(login, RegisterActivity.class)).setup().get();
        String mobile = newMobile();
        signUp(register, mobile, LoginJobTest.requestCode(register, mobile));
        waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // The uid read from the "userinfo" preferences must belong to this mobile on the server.
        String uid = context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
        assertEquals(mobile, post("userinfo", "uid", uid).getJSONObject("data").getString("mobile"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                next(register, MainActivity.class)).setup().get();
        // The fragment in id_content shows which tab MainActivity opened.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.id_content);
        assertTrue(shown instanceof MineFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_login_layout).getVisibility());
    }

    @Test
    public void sameMobileAgainAndWrongCodeAreRefused() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String mobile = newMobile();
        String code = LoginJobTest.requestCode(register, mobile);
        // Picks a code that can never equal the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        signUp(register, mobile, code.equals("0000") ? "1111" : "0000");
        waitFor(() -> "无效验证码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());

        // Registers the mobile straight through the server so the screen's attempt with the right
        // code hits the already-registered case.
        post("signup", "mobile", mobile, "password", "x", "code", code);
        signUp(register, mobile, code);
        waitFor(() -> "该手机已注册过".equals(ShadowToast.getTextOfLatestToast()));
        // A refused signup must leave no uid saved.
        assertEquals("", context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
        assertFalse(register.isFinishing());
    }

    private static void signUp(RegisterActivity register, String mobile, String code) {
        ((EditText) register.findViewById(R.id.id_phone)).setText(mobile);
        ((EditText) register.findViewById(R.id.id_password)).setText("secret1");
        ((EditText) register.findViewById(R.id.id_code)).setText(code);
        // Fills phone, a fixed password and the code, then taps register without waiting for the
        // answer.
        register.findViewById(R.id.id_register).performClick();
    }
}
