/*
 * Exercises the sign-up form and the user's list of activities. form opens the detail through
 * ActiveDetailJobTest.open and signUp, and builds ApplyActivity from the intent started next.
 * prefilled waits until the mobile field is filled and checks the activity name. submit clicks the
 * button found by its label, confirms the answer dialog and returns its message. Tests that change
 * the static Config URLs restore them in finally.
 */
package com.zaldanix.zaldanix;

import static com.zaldanix.zaldanix.ActiveDetailJobTest.open;
import static com.zaldanix.zaldanix.ActiveDetailJobTest.signUp;
import static com.zaldanix.zaldanix.ActivityListJobTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zaldanix.common.Config;
import com.zaldanix.fragment.MineActiveFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up for an activity, and the user's activities. */
public class ApplyJobTest extends AppTest {

    @Test
    public void signUpFormIsPrefilledSubmitsAndRecommendsActivities() throws Exception {
        String uid = login();
        ApplyActivity form = form("1");
        // The form shows activity 1's time.
        assertEquals("2017-07-08 10:00", field(form, R.id.id_ac_time).getText().toString());
        // The prefilled mobile must equal the one the userinfo endpoint returns for this uid,
        // which is the number login registered.
        assertEquals(post("userinfo", "uid", uid).getJSONObject("data").getString("mobile"),
                field(form, R.id.id_mobile).getText().toString());
        field(form, R.id.id_contact).setText("王女士");
        field(form, R.id.id_remark).setText("带两个孩子");
        assertEquals("信息提交成功", submit(form));
        // After the success dialog is confirmed, the form starts PaySuccessActivity.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());

        PaySuccessActivity done = Robolectric.buildActivity(PaySuccessActivity.class, next).setup().get();
        waitFor(() -> rows(list(done)) == 5);
        // title takes the data index, so row 1 here is position 2 in performItemClick below, which
        // opens activity "2".
        assertEquals("绘本故事会", title(list(done), 1));
        list(done).performItemClick(null, 2, 0);
        assertEquals("2", shadowOf(done).getNextStartedActivity().getStringExtra("acid"));
    }

    @Test
    public void formNeedsContactAndMobile() throws Exception {
        String uid = login();
        ApplyActivity form = form("1");
        labelled(form, "提交").performClick();
        // The mobile is prefilled, so an empty contact is the first thing refused.
        assertEquals("联系人不能为空", ShadowToast.getTextOfLatestToast());
        field(form, R.id.id_contact).setText("王女士");
        // With the contact filled, clearing the mobile reaches the second check.
        field(form, R.id.id_mobile).setText("");
        labelled(form, "提交").performClick();
        assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
        // The button stays clickable, no dialog appears during settle, and mineactivity returns no
        // rows for this uid, so neither refusal sent a sign-up.
        assertTrue(labelled(form, "提交").isClickable());
        settle();
        assertNull(dialog());
        assertEquals(0, post("mineactivity", "uid", uid, "page", "1").getJSONArray("data").length());
    }

    @Test
    public void signingUpTwiceIsRefusedAndClosesTheForm() throws Exception {
        String uid = login();
        ActiveDetailActivity detail = open("1");
        signUp(detail);
        // The intent is taken before signing up through applysave, so the form opens on an
        // activity the user has already joined.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        post("applysave", "uid", uid, "acid", "1", "contact", "王", "mobile", "13900000000", "remark", "");
        ApplyActivity form = prefilled(Robolectric.buildActivity(ApplyActivity.class, intent).setup().get());
        field(form, R.id.id_contact).setText("王女士");
        assertEquals("您已参加过该活动", submit(form));
        // Confirming the refusal dialog must also finish the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void myActivitiesListTheSignedUpOnesAndARowOpensOne() throws Exception {
        String uid = login();
        post("applysave", "uid", uid, "acid", "1", "contact", "王", "mobile", "13900000000", "remark", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        // Idling lets the mine tab show before its item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.id_mine_active).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        MineActiveActivity mine = Robolectric.buildActivity(MineActiveActivity.class, next).setup().get();
        mine.findViewById(R.id.linear_mine_circle_focus).performClick();
        // The "apply" page is expected to hold the single activity signed up for above.
        Fragment applied = page(mine, MineActiveFragment.class, "apply");
        waitFor(() -> rows(list(applied)) == 1);
        assertEquals("亲子户外野餐日", title(list(applied), 0));
        // The page keyed "" never loaded: rows returns -1 while a list has no adapter.
        assertEquals(-1, rows(list(page(mine, MineActiveFragment.class, ""))));
        // Position 1 is the first data row after the header.
        list(applied).performItemClick(null, 1, 0);
        assertEquals("1", shadowOf(mine).getNextStartedActivity().getStringExtra("acid"));
    }

    @Test
    public void pullsOnTheOtherTabOfMyActivitiesEnd() throws Exception {
        // No login here; each pull must still end, since release asserts the drag reached
        // RELEASE_TO_REFRESH and waitFor times out if the refresh never ends.
        MineActiveActivity mine = Robolectric.buildActivity(MineActiveActivity.class).setup().get();
        settle();
        Fragment other = page(mine, MineActiveFragment.class, "");
        pull(ptr(other.getView()), true);
        pull(ptr(other.getView()), false);
    }

    @Test
    public void failedRequestsFreeTheForm() throws Exception {
        String load = Config.getdefault, save = Config.applysave;
        // Both the defaults load and the save go to a missing path, so each request fails.
        Config.getdefault = Config.applysave = server.baseUrl() + "nosuch";
        try {
            ApplyActivity form = Robolectric.buildActivity(ApplyActivity.class, new Intent().putExtra("acid", "1")).setup().get();
            // The latest dialog is the loading mask, which the failed load must hide.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            field(form, R.id.id_contact).setText("王女士");
            field(form, R.id.id_mobile).setText("13900000000");
            labelled(form, "提交").performClick();
            waitFor(() -> "信息提交失败".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure toast, the submit button must be clickable again so the user can
            // retry.
            assertTrue(labelled(form, "提交").isClickable());
        } finally {
            Config.getdefault = load;
            Config.applysave = save;
        }
    }

    /** The sign-up form of an activity, reached from its detail page's button, loaded. */
    private static ApplyActivity form(String acid) throws Exception {
        ActiveDetailActivity detail = open(acid);
        signUp(detail);
        return prefilled(Robolectric.buildActivity(ApplyActivity.class, shadowOf(detail).getNextStartedActivity())
                .setup().get());
    }

    private static ApplyActivity prefilled(ApplyActivity form) throws Exception {
        // A filled mobile field is the sign that the defaults have loaded; the name check ties
        // both callers to activity 1.
        waitFor(() -> field(form, R.id.id_mobile).length() > 0);
        assertEquals("亲子户外野餐日", field(form, R.id.id_ac_name).getText().toString());
        return form;
    }

    /** Submits the form and confirms the dialog that answers; returns its message. */
    private static String submit(ApplyActivity form) throws Exception {
        labelled(form, "提交").performClick();
        waitFor(() -> dialog() != null);
        AlertDialog dialog = dialog();
        // The button is clicked before the message is read; the dialog object still holds the
        // message after it closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    private static TextView field(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }
}
