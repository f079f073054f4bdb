/*
 * Drives the first-run screens in Robolectric and checks, through the test server's stageview and
 * hobby endpoints, what each screen saved for the logged-in user. Each test logs in, builds an
 * activity, clicks its views and answers its dialogs with pickDate, pickNumber or the latest alert
 * dialog. It then builds the next activity from the intent the previous one started, so the extras
 * passed along the flow are the real ones. Server state is polled with waitFor or read after
 * settle, because a save is not assumed to be finished when the click returns. pickDate,
 * pickNumber and stageOf are package-visible statics because StatusJobTest reuses them.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** First-run flow: the stage chooser, the three stage editors and the interests screen. */
public class StageJobTest extends AppTest {

    @Test
    public void firstRunSavesStageOneAndHobbiesThenOpensMain() throws Exception {
        // login returns the uid whose saved stage and hobbies the assertions read back from the
        // server.
        String uid = login();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class).setup().get();
        // Opened with no extras, as on first run, the chooser hides its top return view.
        assertEquals(View.GONE, stage.findViewById(R.id.id_top_return).getVisibility());
        stage.findViewById(R.id.id_one).performClick();
        // The editor is built from the exact intent the chooser started, so whatever extras the
        // chooser added reach StageOneActivity.
        StageOneActivity one = Robolectric.buildActivity(StageOneActivity.class,
                next(stage, StageOneActivity.class)).setup().get();
        one.findViewById(R.id.id_select_date).performClick();
        // pickDate answers the date dialog this click opened; its yyyy-MM-dd result is the value
        // expected in the saved last field.
        String last = pickDate(-10);
        one.findViewById(R.id.id_duration_select).performClick();
        // Each picker is its own alert dialog, so every click needs its pickNumber before the next
        // click makes a newer dialog the latest one.
        pickNumber(5);
        one.findViewById(R.id.id_select_avg).performClick();
        pickNumber(30);
        one.findViewById(R.id.id_ok).performClick();
        // In the first-run flow OK on stage one leads to InterestsActivity, not straight to
        // MainActivity.
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class,
                next(one, InterestsActivity.class)).setup().get();
        // Waiting for stage "1" keeps the next assertion from reading last, period and period_av
        // before they are stored.
        waitFor(() -> "1".equals(stageOf(uid).getString("stage")));
        // Joining the three fields gives one message showing all of them; if period_av were stored
        // as 28 it would read "<date> 5 28" instead of "<date> 5 30".
        assertEquals(last + " 5 30", stageOf(uid).getString("last") + " " + stageOf(uid).getString("period")
                + " " + stageOf(uid).getString("period_av"));

        GridView grid = (GridView) interests.findViewById(R.id.id_interests_grid);
        waitFor(() -> grid.getAdapter() != null);
        // Eight hobby cells; positions are 0-based while saved hobby_id values start at 1, as the
        // last assertion shows: position 0 is saved as hobby_id "1".
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // Clicking position 2 twice selects it and then deselects it, so only position 0 stays
        // selected.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 2, 2);
        // Selected cells draw white text and unselected ones grey (0xFF666666).
        assertEquals(0xFFFFFFFF, cell(grid, 0).getCurrentTextColor());
        assertEquals(0xFF666666, cell(grid, 2).getCurrentTextColor());
        interests.findViewById(R.id.id_ok).performClick();
        // Polled rather than asserted at once, because the screen may finish after the click
        // returns.
        waitFor(interests::isFinishing);
        next(interests, MainActivity.class);
        // By the end of the flow the chooser that started it has been finished as well.
        assertTrue(stage.isFinishing());
        assertEquals("[{\"hobby_id\":\"1\"}]", hobbiesOf(uid));
    }

    @Test
    public void stageTwoAndThreeSaveTheirValues() throws Exception {
        String uid = login();
        // first() adds the first=true extra the chooser sends, so the editor continues to
        // InterestsActivity as in the first-run flow.
        StageTwoActivity two = Robolectric.buildActivity(StageTwoActivity.class, first(StageTwoActivity.class))
                .setup().get();
        two.findViewById(R.id.id_select_date).performClick();
        String due = pickDate(100);
        two.findViewById(R.id.id_ok).performClick();
        next(two, InterestsActivity.class);
        waitFor(() -> due.equals(stageOf(uid).getString("date_due")));

        StageThreeActivity three = Robolectric.buildActivity(StageThreeActivity.class,
                first(StageThreeActivity.class)).setup().get();
        ((EditText) three.findViewById(R.id.id_baby_nick)).setText("豆豆");
        three.findViewById(R.id.id_sex_select).performClick();
        // Item 1 of the sex dialog is saved as baby_sex "2", so the list index is one less than
        // the stored code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        three.findViewById(R.id.id_select_date).performClick();
        // A date 400 days back serves as a past birthday.
        String birthday = pickDate(-400);
        three.findViewById(R.id.id_ok).performClick();
        next(three, InterestsActivity.class);
        waitFor(() -> "3".equals(stageOf(uid).getString("stage")));
        JSONObject saved = stageOf(uid);
        assertEquals("豆豆 2 " + birthday, saved.getString("baby_name") + " " + saved.getString("baby_sex")
                + " " + saved.getString("baby_birthday"));
    }

    @Test
    public void emptyFieldsShowTheirMessagesAndSaveNothing() throws Exception {
        String uid = login();
        Activity one = Robolectric.buildActivity(StageOneActivity.class, first(StageOneActivity.class)).setup().get();
        // The fields are filled one at a time so each OK press is refused by the next unfilled
        // field, in the order the editor checks them.
        assertToastOnOk(one, "请选择经期开始日期");
        one.findViewById(R.id.id_select_date).performClick();
        pickDate(-3);
        // With the date now set, OK stops at the average-cycle check.
        assertToastOnOk(one, "请选择平均周期长度");
        assertToastOnOk(Robolectric.buildActivity(StageTwoActivity.class, first(StageTwoActivity.class))
                .setup().get(), "请选择预产期");

        Activity three = Robolectric.buildActivity(StageThreeActivity.class, first(StageThreeActivity.class))
                .setup().get();
        assertToastOnOk(three, "请填写昵称");
        EditText nick = (EditText) three.findViewById(R.id.id_baby_nick);
        // A 21-character nickname gives the too-long message; the exact limit is not pinned down
        // here.
        nick.setText("一二三四五六七八九十一二三四五六七八九十一");
        assertToastOnOk(three, "昵称过长");
        nick.setText("豆豆");
        assertToastOnOk(three, "请选择性别");
        three.findViewById(R.id.id_sex_select).performClick();
        // Choosing item 0 sets the sex, so the next refusal is about the birth date.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertToastOnOk(three, "请选择出生日期");
        // settle lets pending work run before checking that stage is still empty, i.e. no refused
        // OK saved anything.
        settle();
        assertEquals("", stageOf(uid).getString("stage"));
    }

    @Test
    public void skipLinksGoStraightToMainWithNothingSaved() throws Exception {
        String uid = login();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class).setup().get();
        // Skipping from the chooser finishes it at once and opens InterestsActivity.
        stage.findViewById(R.id.id_jump).performClick();
        assertTrue(stage.isFinishing());
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class,
                next(stage, InterestsActivity.class)).setup().get();
        interests.findViewById(R.id.id_jump).performClick();
        assertTrue(interests.isFinishing());
        next(interests, MainActivity.class);
        settle();
        // "[]" and an empty stage show that neither skip saved anything.
        assertEquals("[]", hobbiesOf(uid));
        assertEquals("", stageOf(uid).getString("stage"));
    }

    @Test
    public void savedHobbiesComeBackCheckedAndFromTheProfileSaveJustReturns() throws Exception {
        String uid = login();
        // Hobbies 2 and 4 are stored directly, so the grid should open with positions 1 and 3
        // selected.
        post("hobbysave", "uid", uid, "hobby", "2,4");
        // params=personal is the profile entry: the skip link is hidden and OK only finishes.
        Intent fromProfile = new Intent(context(), InterestsActivity.class).putExtra("params", "personal");
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class, fromProfile).setup().get();
        assertEquals(View.GONE, interests.findViewById(R.id.id_jump).getVisibility());
        GridView grid = (GridView) interests.findViewById(R.id.id_interests_grid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(0xFF666666, cell(grid, 0).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, cell(grid, 1).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, cell(grid, 3).getCurrentTextColor());
        // Position 1 (hobby 2) is deselected and position 5 (hobby 6) selected, leaving hobbies 4
        // and 6.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 5, 5);
        interests.findViewById(R.id.id_ok).performClick();
        waitFor(interests::isFinishing);
        // Unlike the first-run flow, no MainActivity is started.
        assertNull(shadowOf(interests).getNextStartedActivity());
        assertEquals("[{\"hobby_id\":\"4\"},{\"hobby_id\":\"6\"}]", hobbiesOf(uid));
    }

    /** The intent StageActivity sends in the first-run flow. */
    private static Intent first(Class<? extends Activity> editor) {
        return new Intent(context(), editor).putExtra("first", true);
    }

    /** Sets the shown date picker to today plus days, presses OK and returns the date as yyyy-MM-dd. */
    static String pickDate(int days) {
        // Calendar.add rolls over months and years, so -10 on the 5th lands in the previous month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based like Calendar.MONTH, so the value passes through
        // unchanged.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK click posted, so the activity has the date
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        // Formatted from the same Calendar, so the string matches the date set even across a month
        // or year boundary.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static void pickNumber(int value) {
        // Assumes the latest alert dialog's custom view is the NumberPicker itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject stageOf(String uid) throws Exception {
        // Reads the saved stage; stage is "" when nothing has been saved for the uid.
        return post("stageview", "uid", uid).getJSONObject("data");
    }

    private static String hobbiesOf(String uid) throws Exception {
        return post("hobby", "uid", uid).getJSONObject("data").getJSONArray("user").toString();
    }

    private static TextView cell(GridView grid, int position) {
        // getView with a null convertView builds a fresh cell, so its colour reflects the
        // adapter's current selection rather than an on-screen row.
        return (TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_interests_name);
    }

    private static void assertToastOnOk(Activity editor, String message) {
        editor.findViewById(R.id.id_ok).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refused OK must leave the editor open.
        assertFalse(editor.isFinishing());
    }
}
