/*
 * Checks where launching leads. With no saved user it opens a first-run login whose visible skip
 * link opens MainActivity on the find tab. With a saved user it goes straight to MainActivity on
 * that tab, and a login opened without the first extra hides the skip link. assertFindTab builds
 * MainActivity from the given intent and checks the shown fragment and the tab colours.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zaldanix.fragment.FindFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTest {

    @Test
    public void withNoSavedUserOpensFirstRunLoginWhoseSkipLinkOpensFindTab() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first", false));
        // The launch screen finishes itself once it has started the next one.
        assertTrue(activity.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View look = login.findViewById(R.id.id_look);
        assertEquals(View.VISIBLE, look.getVisibility());
        look.performClick();
        // The skip link also finishes the login screen.
        assertTrue(login.isFinishing());
        assertFindTab(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withSavedUserOpensMainOnFindTab() throws Exception {
        login();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFindTab(next);
    }

    @Test
    public void loginOpenedFromTheAppHidesTheSkipLink() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.id_look).getVisibility());
    }

    private static void assertFindTab(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fragment in id_content must be a visible FindFragment.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.id_content);
        assertTrue(shown instanceof FindFragment);
        assertTrue(shown.isVisible());
        // 0xffff7084 marks the selected tab and 0xff666666 an unselected one; the find and mine
        // texts are sampled.
        assertEquals(0xffff7084, ((TextView) main.findViewById(R.id.text_find)).getCurrentTextColor());
        assertEquals(0xff666666, ((TextView) main.findViewById(R.id.text_mine)).getCurrentTextColor());
        assertFalse(main.isFinishing());
    }
}
