/*
 * Checks how StatusActivity shows the stage saved for the logged-in user and how it updates when a
 * stage editor returns. Each test seeds the server with a stage post, opens the status screen as
 * the profile does, and waits for the matching radio button before reading text views. An edit
 * goes through click, which returns the intent the row started, then an editor built from that
 * intent, then returnFrom, which hands the editor's result back as Android would. The server copy
 * is then polled with stageOf to confirm the editor also saved.
 */
package com.zaldanix.zaldanix;

import static com.zaldanix.zaldanix.StageJobTest.pickDate;
import static com.zaldanix.zaldanix.StageJobTest.pickNumber;
import static com.zaldanix.zaldanix.StageJobTest.stageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The status screen: the saved stage from `stageview` and the values edited in the stage editors. */
public class StatusJobTest extends AppTest {

    @Test
    public void showsTheFertileWindowAndTheEditedOneAfterStageOne() throws Exception {
        String uid = login();
        // Seeds a last period 10 days ago, lasting 5 days, with a 28-day average cycle.
        post("stage", "uid", uid, "stage", "1", "last", day(-10, "yyyy-MM-dd"), "period", "5", "period_av", "28");
        StatusActivity status = status();
        waitFor(() -> checked(status, R.id.radio_one));
        // next period day 18, ovulation day 4, window end day 8 still ahead: days -1 to 8
        assertEquals(day(-1, "MM月dd日") + "-" + day(8, "MM月dd日"), text(status, R.id.id_ovDate));

        // The editor must be built from the intent the row started so receiveResult can match it
        // to that request.
        Intent open = click(status, R.id.id_stage_one, StageOneActivity.class);
        StageOneActivity one = Robolectric.buildActivity(StageOneActivity.class, open).setup().get();
        // The editor opens prefilled with the saved last date and duration.
        assertEquals(day(-10, "yyyy-MM-dd"), text(one, R.id.id_period));
        assertEquals("5", text(one, R.id.id_duration));
        one.findViewById(R.id.id_select_avg).performClick();
        // Raising the cycle from 28 to 30 moves the next period to day 20 and ovulation to day 6,
        // so the window shifts from days -1..8 to 1..10.
        pickNumber(30);
        one.findViewById(R.id.id_ok).performClick();
        returnFrom(one, status, open);
        // The status text changes from the returned result alone; the server copy is checked
        // afterwards.
        assertEquals(day(1, "MM月dd日") + "-" + day(10, "MM月dd日"), text(status, R.id.id_ovDate));
        waitFor(() -> "30".equals(stageOf(uid).getString("period_av")));
    }

    @Test
    public void showsTheDueDateOrTheBabysAge() throws Exception {
        String uid = login();
        // A fixed due date is shown exactly as saved.
        post("stage", "uid", uid, "stage", "2", "date_due", "2031-05-06");
        StatusActivity pregnant = status();
        waitFor(() -> checked(pregnant, R.id.radio_two));
        assertEquals("2031-05-06", text(pregnant, R.id.id_birthday));

        Calendar born = Calendar.getInstance();
        int today = born.get(Calendar.DAY_OF_MONTH);
        born.add(Calendar.YEAR, -1);
        // The birthday is the 1st of this month one year ago, so the age is 1 year, 0 months and
        // today-1 days; on the 15th the expected text is 1岁0月14天.
        born.set(Calendar.DAY_OF_MONTH, 1);
        post("stage", "uid", uid, "stage", "3", "baby_name", "豆豆", "baby_sex", "1",
                "baby_birthday", new SimpleDateFormat("yyyy-MM-dd").format(born.getTime()));
        StatusActivity parent = status();
        waitFor(() -> checked(parent, R.id.radio_three));
        assertEquals("1岁0月" + (today - 1) + "天", text(parent, R.id.id_baby_birthday));
        // Only the radio for the saved stage is checked.
        assertFalse(checked(parent, R.id.radio_two));
    }

    @Test
    public void editingAnotherStageShowsOnlyItsValues() throws Exception {
        String uid = login();
        post("stage", "uid", uid, "stage", "2", "date_due", day(30, "yyyy-MM-dd"));
        StatusActivity status = status();
        waitFor(() -> checked(status, R.id.radio_two));

        Intent open = click(status, R.id.id_stage_two, StageTwoActivity.class);
        StageTwoActivity two = Robolectric.buildActivity(StageTwoActivity.class, open).setup().get();
        // For stage two the editor's id_period view holds the due date.
        assertEquals(day(30, "yyyy-MM-dd"), text(two, R.id.id_period));
        two.findViewById(R.id.id_select_date).performClick();
        String due = pickDate(60);
        two.findViewById(R.id.id_ok).performClick();
        returnFrom(two, status, open);
        assertEquals(due, text(status, R.id.id_birthday));
        waitFor(() -> due.equals(stageOf(uid).getString("date_due")));

        open = click(status, R.id.id_stage_three, StageThreeActivity.class);
        StageThreeActivity three = Robolectric.buildActivity(StageThreeActivity.class, open).setup().get();
        ((EditText) three.findViewById(R.id.id_baby_nick)).setText("乐乐");
        three.findViewById(R.id.id_sex_select).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        three.findViewById(R.id.id_select_date).performClick();
        String birthday = pickDate(-20);
        three.findViewById(R.id.id_ok).performClick();
        returnFrom(three, status, open);
        // Switching to stage three checks radio_three, unchecks radio_two and clears the due date,
        // so only the edited stage's values remain.
        assertTrue(checked(status, R.id.radio_three));
        assertFalse(checked(status, R.id.radio_two));
        assertEquals("乐乐", text(status, R.id.id_baby_nick));
        assertEquals(birthday, text(status, R.id.id_baby_birthday));
        assertEquals("", text(status, R.id.id_birthday));
        waitFor(() -> "3".equals(stageOf(uid).getString("stage")));
    }

    /** StatusActivity as the profile's status row opens it. */
    private static StatusActivity status() {
        // params=personal is the extra the profile's status row sends.
        Intent intent = new Intent(context(), StatusActivity.class).putExtra("params", "personal");
        return Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
    }

    private static Intent click(StatusActivity status, int row, Class<?> editor) {
        status.findViewById(row).performClick();
        return next(status, editor);
    }

    /** Hands the editor's result back to the status screen, as Android does when the editor finishes. */
    private static void returnFrom(Activity editor, StatusActivity status, Intent open) {
        assertTrue(editor.isFinishing());
        // receiveResult needs the same intent the status screen started; the code and data are
        // what the editor set before finishing.
        shadowOf(status).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static String day(int days, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // MM月dd日 keeps leading zeros, matching the status screen's window text.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

}
