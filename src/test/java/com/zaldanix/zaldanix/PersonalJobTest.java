/*
 * Exercises the profile screen and its nickname and sex editor against the test server: shown
 * values are compared with the server's userinfo answer, and saved edits are checked after pausing
 * and resuming the screen, whose onResume asks for user info again. The head-image tests play the
 * gallery pick and the crop by hand, writing real JPEG files with ImageIO where the app reads
 * them, then check the width of the uploaded image. Failure tests point Config.userinfo or
 * Config.headup at wrong endpoints to check that the loading mask closes, restoring both in
 * finally.
 */
package com.zaldanix.zaldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaldanix.common.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile screen: user info, nickname and sex edits, head image upload, interests and status rows. */
public class PersonalJobTest extends AppTest {

    @Test
    public void profileShowsTheUserAndEditsNicknameAndSex() throws Exception {
        String uid = login();
        // Posts a stage with a due date so the stage row has a known value to compare.
        post("stage", "uid", uid, "stage", "2", "date_due", "2030-01-01");
        ActivityController<MinePersonalActivity> screen = Robolectric.buildActivity(MinePersonalActivity.class,
                new Intent(context(), MinePersonalActivity.class)).setup();
        MinePersonalActivity personal = screen.get();
        // The server's own record is the expected value for the mobile and nickname rows.
        JSONObject user = post("userinfo", "uid", uid).getJSONObject("data");
        // The rows fill in when the user-info answer arrives, so the test waits on the mobile
        // before reading the rest.
        waitFor(() -> text(personal, R.id.id_mobile).equals(user.getString("mobile")));
        assertEquals(user.getString("nick_name"), text(personal, R.id.id_nickname));
        assertEquals("", text(personal, R.id.id_sex));
        assertEquals("怀孕中", text(personal, R.id.id_stage));

        personal.findViewById(R.id.id_modify_name).performClick();
        // modify() builds the editor from the intent the profile screen started.
        ModifyActivity modify = modify(personal);
        assertEquals(user.getString("nick_name"), text(modify, R.id.id_text));
        ((EditText) modify.findViewById(R.id.id_text)).setText("小豆妈妈");
        modify.findViewById(R.id.id_save).performClick();
        waitFor(modify::isFinishing);
        // Pause then resume makes the screen fetch user info again, which is how the saved
        // nickname reaches the row.
        screen.pause().resume();
        waitFor(() -> text(personal, R.id.id_nickname).equals("小豆妈妈"));

        personal.findViewById(R.id.id_modify_sex).performClick();
        modify = modify(personal);
        modify.findViewById(R.id.id_sex_select).performClick();
        // Picks the first item of the latest alert dialog, the sex choice, which the row must show
        // after saving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        modify.findViewById(R.id.id_save).performClick();
        waitFor(modify::isFinishing);
        screen.pause().resume();
        waitFor(() -> text(personal, R.id.id_sex).equals("男"));
        // The nickname saved earlier must survive the sex edit.
        assertEquals("小豆妈妈", text(personal, R.id.id_nickname));
    }

    @Test
    public void emptyNicknameIsRefusedAndTheEditorStays() throws Exception {
        String uid = login();
        String nick = post("userinfo", "uid", uid).getJSONObject("data").getString("nick_name");
        // The editor is built directly with the extras the test supplies: the current nickname and
        // key 1.
        Intent intent = new Intent(context(), ModifyActivity.class).putExtra("nickname", nick).putExtra("key", 1);
        ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class, intent).setup().get();
        ((EditText) modify.findViewById(R.id.id_text)).setText("");
        modify.findViewById(R.id.id_save).performClick();
        // settle lets any request the save started finish before checking that the editor stayed
        // open and the server kept the old nickname.
        settle();
        assertFalse(modify.isFinishing());
        assertEquals(nick, post("userinfo", "uid", uid).getJSONObject("data").getString("nick_name"));
    }

    @Test
    public void headPickedFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        String uid = login();
        MinePersonalActivity personal = loaded();
        pickAndCrop(personal);

        ImageView head = (ImageView) personal.findViewById(R.id.profile_image);
        // pickAndCrop picks a 7-pixel-wide image but writes a 3-pixel-wide crop, so width 3 shows
        // that the cropped file, not the picked one, is displayed.
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 3);
        String url = post("userinfo", "uid", uid).getJSONObject("data").getString("head");
        // The stored head must be a numbered up*.jpg under /img/; the URL itself is the failure
        // message.
        assertTrue(url, url.matches(".*/img/up\\d+\\.jpg"));
        // Downloads the stored image so width 3 confirms the crop was what was uploaded.
        assertEquals(3, ImageIO.read(new URL(url)).getWidth());
    }

    @Test
    public void masksGoWhenAnAnswerFailsOrLacksAKey() throws Exception {
        login();
        // Both URLs are static fields shared by all tests, so they are saved here and restored in
        // finally.
        String info = Config.userinfo, up = Config.headup;
        try {
            // An unknown path makes the user-info call fail; the mask shown while loading must
            // still close.
            Config.userinfo = server.baseUrl() + "nosuch";
            Robolectric.buildActivity(MinePersonalActivity.class).setup();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The stageview answer lacks the user-info keys the screen reads, and the mask must
            // close then too.
            Config.userinfo = server.baseUrl() + "stageview";
            Robolectric.buildActivity(MinePersonalActivity.class).setup();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            Config.userinfo = info;
            // Uploads go to the userinfo endpoint, whose answer is not an upload success, so the
            // upload must fail.
            Config.headup = server.baseUrl() + "userinfo";
            MinePersonalActivity personal = loaded();
            settle(); // onResume's second user-info answer, which also closes the current mask
            pickAndCrop(personal);
            // Taken right after the crop result, while the upload is pending, so the check below
            // is on the upload's mask.
            Dialog mask = ShadowDialog.getLatestDialog();
            waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(mask.isShowing());
        } finally {
            Config.userinfo = info;
            Config.headup = up;
        }
    }

    @Test
    public void leavingOrRecreatingBeforeTheUserInfoArrivesIsQuiet() throws Exception {
        login();
        ActivityController<MinePersonalActivity> screen = Robolectric.buildActivity(MinePersonalActivity.class).create();
        // Finishing and destroying after create only, and recreating before any answer, leave
        // answers pending that settle must deliver without a crash.
        screen.get().finish();
        screen.destroy();
        Robolectric.buildActivity(MinePersonalActivity.class).create().recreate();
        settle();
    }

    @Test
    public void interestsAndStatusRowsOpenTheirScreens() throws Exception {
        login();
        MinePersonalActivity personal = loaded();
        personal.findViewById(R.id.id_select_interest).performClick();
        // Both rows start their screens with the extra params set to "personal".
        assertEquals("personal", next(personal, InterestsActivity.class).getStringExtra("params"));
        personal.findViewById(R.id.id_select_status).performClick();
        assertEquals("personal", next(personal, StatusActivity.class).getStringExtra("params"));
    }

    /** The profile screen once its user info and head image have arrived. */
    private static MinePersonalActivity loaded() throws Exception {
        MinePersonalActivity personal = Robolectric.buildActivity(MinePersonalActivity.class).setup().get();
        // Waits until Glide shows the head image, so callers start from a screen whose loading has
        // finished.
        waitFor(() -> MineJobTest.loaded((ImageView) personal.findViewById(R.id.profile_image)));
        return personal;
    }

    /** Picks a 7x5 image in the gallery; the crop writes a 3x5 one where it is told to. */
    private static void pickAndCrop(MinePersonalActivity personal) throws Exception {
        // The picked file sits in the app's cache dir, where the app can read it through a file
        // URI.
        File picked = new File(personal.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        personal.findViewById(R.id.id_profile).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the gallery option in the head dialog, which must close the dialog.
        shadowOf(dialog).getView().findViewById(R.id.id_taketwo).performClick();
        assertFalse(dialog.isShowing());
        Intent gallery = shadowOf(personal).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returns the picked file's URI as the gallery result; the app must answer with a crop
        // intent on that same URI.
        shadowOf(personal).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(personal).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop intent names its output file; the test plays the crop by writing a 3x5 JPEG
        // there and returning RESULT_OK with an empty intent, so the app has to read the file, not
        // the result data.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static ModifyActivity modify(Activity personal) {
        return Robolectric.buildActivity(ModifyActivity.class, next(personal, ModifyActivity.class)).setup().get();
    }
}
