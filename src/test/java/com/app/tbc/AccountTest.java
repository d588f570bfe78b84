/*
 * Robolectric tests for the account tab and the screens it opens: profile, log out, profile
 * editing and picture upload, password, language and the notification setting. accountTab builds a
 * fresh MainActivity on the profile tab and waits for the profile when signed in. Tests then click
 * rows and check the started intents with nextStarted, or follow them into the next screen. The
 * Media provider, registered under the authority "media", supplies and receives the picture files
 * EditProfile reads and writes. failAll and answerAll drive the error paths, and the path lists
 * they return are used to count requests.
 */
package com.app.tbc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.app.tbc.Account.Alerts;
import com.app.tbc.Account.ChangePassword;
import com.app.tbc.Account.Change_Language;
import com.app.tbc.Account.Download;
import com.app.tbc.Account.EditProfile;
import com.app.tbc.Account.ManageCategories;
import com.app.tbc.Account.MyAccount;
import com.app.tbc.Account.Notification;
import com.app.tbc.Account.Setting;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Login_Signup;
import com.app.tbc.Login.Signup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab: profile, log out, edit name and picture, password, language and settings. */
public class AccountTest extends AppTest {

    /** MainActivity on its account tab; for a signed-in user, once the profile has loaded. */
    static MyAccount accountTab() {
        // Static fields survive from earlier tests in the same JVM, so these are set to 0 before
        // building MainActivity.
        PreferenceUtil.MyFirebaseMessagingService = 0;
        PreferenceUtil.flag_lang_change_editprofile = 0;
        MainActivity.flag_notification_screen = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ll_profile switches fram_main to the account tab, and the idle lets that fragment change
        // complete.
        main.findViewById(R.id.ll_profile).performClick();
        idle(200);
        MyAccount tab = (MyAccount) main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
        // The profile wait runs only when preferences say the user is signed in, so a guest gets
        // the tab straight away.
        if (PreferenceUtil.getData(main).getString("is_login", "").equals("1")) {
            waitFor("the profile", () -> tab.getView().findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        }
        return tab;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The seeded user as the stand-in keeps it. */
    @Test
    public void profileShowsTheUserAndItsRowsOpenTheirScreens() throws Exception {
        signIn();
        View tab = accountTab().getView();
        assertEquals("Demo Reader", text(tab, R.id.tv_name));
        assertEquals("demo@tbc.example", text(tab, R.id.tv_emailid));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_logout).getVisibility());
        // The two arrays are paired by index: row i must start screens[i].
        int[] rows = {R.id.ll_download, R.id.btn_notification, R.id.ll_alert, R.id.ll_changepass, R.id.ll_manag_cat, R.id.ll_setting};
        Class<?>[] screens = {Download.class, Notification.class, Alerts.class, ChangePassword.class, ManageCategories.class, Setting.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            // Each click's started intent is taken in turn, so one activity serves every row.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void aGuestIsOfferedSignInAndSignUp() {
        // Set to 0 so that the later assertion of 1 can only come from the login and sign-up
        // buttons.
        PreferenceUtil.login_opened_in_app = 0;
        View tab = accountTab().getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_login_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_logout).getVisibility());
        tab.findViewById(R.id.btn_login).performClick();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        tab.findViewById(R.id.btn_signup).performClick();
        assertEquals(Signup.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, PreferenceUtil.login_opened_in_app);
    }

    @Test
    public void logOutEndsTheSessionAndAStaleSessionEndsToo() throws Exception {
        signIn();
        accountTab().getView().findViewById(R.id.ll_logout).performClick();
        Intent next = nextStarted();
        assertEquals(Login_Signup.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is expected, so the cleared session cannot be reached again
        // with back.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Log out empties the record's security_key and sets is_login to "0" and user_id to "" in
        // the preferences.
        assertEquals("", user().getString("security_key"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("0", PreferenceUtil.getData(app).getString("is_login", ""));
        assertEquals("", PreferenceUtil.getData(app).getString("user_id", ""));

        // a session the stand-in no longer knows: myProfile answers 400 and the account tab signs out
        signIn();
        // Replacing the key leaves the session held in the preferences unmatched.
        user().put("security_key", "replaced");
        PreferenceUtil.MyFirebaseMessagingService = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the profile with the unmatched session ends at Login_Signup and sets is_login to
        // "0".
        main.findViewById(R.id.ll_profile).performClick();
        assertEquals(Login_Signup.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0", PreferenceUtil.getData(app).getString("is_login", ""));
    }

    /** EditProfile as MyAccount's edit button opens it. */
    private ActivityController<EditProfile> editProfile() throws Exception {
        signIn();
        MyAccount tab = accountTab();
        tab.getView().findViewById(R.id.btn_edit_profile).performClick();
        // The edit button finishes MainActivity before EditProfile starts.
        assertTrue(tab.getActivity().isFinishing());
        Intent intent = nextStarted();
        assertEquals(EditProfile.class.getName(), intent.getComponent().getClassName());
        // EditProfile is built from the intent that was actually started, so it gets the same
        // extras.
        return Robolectric.buildActivity(EditProfile.class, intent).setup();
    }

    @Test
    public void editProfileChangesTheNameAndBackShowsItOnTheAccountTab() throws Exception {
        EditProfile edit = editProfile().get();
        assertEquals("Demo Reader", text(edit.getWindow().getDecorView(), R.id.tv_user_name));
        edit.findViewById(R.id.btn_edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.ed_username);
        // A name made only of spaces is rejected with the emptyname toast, and the record keeps
        // the old name.
        name.setText("   ");
        dialog.findViewById(R.id.buttonsubmit).performClick();
        assertEquals(edit.getString(R.string.emptyname), ShadowToast.getTextOfLatestToast());
        assertEquals("Demo Reader", user().getString("name"));
        // Leading and trailing spaces are trimmed before the name is saved and shown.
        name.setText(" Neema Said ");
        dialog.findViewById(R.id.buttonsubmit).performClick();
        waitFor("the new name", () -> text(edit.getWindow().getDecorView(), R.id.tv_user_name).equals("Neema Said"));
        assertEquals("Neema Said", user().getString("name"));
        assertEquals("Neema Said", PreferenceUtil.getData(edit).getString("user_full_name", ""));

        // Back finishes EditProfile and returns to MainActivity, whose account tab shows the new
        // name.
        edit.findViewById(R.id.btn_back).performClick();
        assertTrue(edit.isFinishing());
        MainActivity main = follow(MainActivity.class);
        MyAccount tab = (MyAccount) main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
        waitFor("the account tab's name", () -> text(tab.getView(), R.id.tv_name).equals("Neema Said"));
    }

    /** The device's media store as far as EditProfile uses it: rows with a file path (_data) and the file. */
    public static class Media extends ContentProvider {
        /**
         * Entry i is served at row id i + 1. The list is static, so its entries persist across
         * tests in the same JVM.
         */
        static final List<File> files = new ArrayList<>();

        static Uri add(File f) {
            files.add(f);
            return Uri.parse("content://media/external/images/media/" + files.size());
        }

        private static File file(Uri uri) {
            // Maps the last path segment back to a list index; for example, "/1" reads
            // files.get(0).
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only _ID and DATA are offered, DATA holding the file path; the projection, selection
            // and order are ignored.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{uri.getLastPathSegment(), file(uri).getPath()});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Used for camera capture. The file is named camera<N>.jpg, where N is the list size
            // before the add, and openOutputStream on the returned row writes into that file.
            File file = new File(getContext().getCacheDir(), "camera" + files.size() + ".jpg");
            Uri row = add(file);
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file in whatever mode the caller asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every row reports image/jpeg.
            return "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks the picture source in EditProfile's chooser and answers the started picker with result. */
    private static void pickPicture(EditProfile edit, int item, Intent result) {
        // btn_edit opens the source chooser. Item 0 is answered with a bitmap in the "data" extra
        // (camera) and item 1 with a content uri (gallery).
        edit.findViewById(R.id.btn_edit).performClick();
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick is given a null view.
        chooser.getListView().performItemClick(null, item, item);
        // The intent the chooser started is answered with RESULT_OK and the given data.
        shadowOf(edit).receiveResult(nextStarted(), Activity.RESULT_OK, result);
    }

    /** Uploads the chosen picture and returns what the stand-in serves at the account tab's new picture URL. */
    private byte[] upload(EditProfile edit) throws Exception {
        // Update uploads the picture and returns to MainActivity. The helper waits for the profile
        // to show before reading the picture URL.
        edit.findViewById(R.id.btn_update).performClick();
        MainActivity main = follow(MainActivity.class);
        MyAccount tab = (MyAccount) main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
        waitFor("the profile", () -> tab.getView().findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        // The new URL is read from the static MyAccount.flag_update_profile_pic and must equal the
        // record's user_image.
        assertEquals(user().getString("user_image"), MyAccount.flag_update_profile_pic);
        try (InputStream in = new URL(MyAccount.flag_update_profile_pic).openStream()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read() returns -1. With an 8192-byte buffer, read() never returns 0 here.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedAndShownOnTheAccountTab() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        EditProfile edit = editProfile().get();
        edit.findViewById(R.id.btn_update).performClick();
        // Update before any picture has been picked only shows the upload_new_pic toast.
        assertEquals(edit.getString(R.string.upload_new_pic), ShadowToast.getTextOfLatestToast());

        File picture = new File(edit.getCacheDir(), "beach.png");
        // A bundled PNG is copied to a cache file, and the uploaded bytes must match that file
        // byte for byte.
        try (InputStream in = Backend.class.getResourceAsStream("/backend/media/teal.png")) {
            Files.write(picture.toPath(), readAll(in));
        }
        pickPicture(edit, 1, new Intent().setData(Media.add(picture)));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), upload(edit));
    }

    @Test
    public void aPhotoFromTheCameraIsUploaded() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        EditProfile edit = editProfile().get();
        // A 48x48 bitmap stands for the camera result. EditProfile writes it through Media.insert,
        // so the newest file in Media.files holds the photo.
        pickPicture(edit, 0, new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        File photo = Media.files.get(Media.files.size() - 1);
        // A non-empty file shows that EditProfile wrote the photo before the upload.
        assertTrue(photo.length() > 0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), upload(edit));
    }

    @Test
    public void aFailedNameEditOrUploadHidesTheProgressAndSaysSo() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        EditProfile edit = editProfile().get();
        pickPicture(edit, 0, new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // From here every request fails. The rename dialog closes, the old name stays, the upload
        // dialog closes with the nointernet toast, and EditProfile stays open.
        failAll(403);
        edit.findViewById(R.id.btn_edit_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_username)).setText("Neema Said");
        dialog.findViewById(R.id.buttonsubmit).performClick();
        Dialog renaming = ShadowDialog.getLatestDialog();
        waitFor("the name edit to give up", () -> !renaming.isShowing());
        assertEquals("Demo Reader", text(edit.getWindow().getDecorView(), R.id.tv_user_name));

        edit.findViewById(R.id.btn_update).performClick();
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor("the upload to give up", () -> !uploading.isShowing());
        waitFor("the message", () -> edit.getString(R.string.nointernet).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void theLanguageRowSwitchesToSwahiliAndTheScreenFollows() throws Exception {
        ActivityController<EditProfile> edit = editProfile();
        edit.get().findViewById(R.id.ll_update_lang).performClick();
        Change_Language change = follow(Change_Language.class);
        // Pausing EditProfile mirrors it being covered by Change_Language; resuming it later must
        // show the Swahili texts.
        edit.pause();
        change.findViewById(R.id.tv_lan_swahlii).performClick();
        change.findViewById(R.id.btn_next).performClick();
        waitFor("the language change", change::isFinishing);
        // The Swahili choice is stored as "2" in the record, and under both language_flag and
        // language in the preferences.
        assertEquals("2", user().getString("language_flag"));
        assertEquals("2", PreferenceUtil.getData(change).getString("language_flag", ""));
        assertEquals("2", PreferenceUtil.getData(change).getString("language", ""));
        edit.resume();
        View screen = edit.get().getWindow().getDecorView();
        assertEquals("Hariri Wasifu", text(screen, R.id.tv_tool_title));
        assertEquals("Kiswahili", text(screen, R.id.tv_user_lang));
        assertEquals("Sasisha", text(screen, R.id.btn_update));
    }

    private static ChangePassword changePassword() throws Exception {
        accountTab().getView().findViewById(R.id.ll_changepass).performClick();
        return follow(ChangePassword.class);
    }

    private static String submit(ChangePassword screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.current_pass)).setText(current);
        ((EditText) screen.findViewById(R.id.new_pass)).setText(next);
        ((EditText) screen.findViewById(R.id.new_con_pass)).setText(confirm);
        // The toast is reset so that waitFor returns only on this submit's toast, not on an
        // earlier one.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_update).performClick();
        waitFor("an answer", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheCurrentPassword() throws Exception {
        signIn();
        ChangePassword screen = changePassword();
        // Checks run in this order: empty current password, empty new password, empty
        // confirmation, new equal to current, mismatch, and too short. The mismatch check is
        // case-sensitive, as the Secret9/secret9 pair shows.
        assertEquals(screen.getString(R.string.enter_current_pass), submit(screen, "", "secret9", "secret9"));
        assertEquals(screen.getString(R.string.enter_new_pass), submit(screen, "demo123", "", "secret9"));
        assertEquals(screen.getString(R.string.enter_cnew_pass), submit(screen, "demo123", "secret9", ""));
        assertEquals(screen.getString(R.string.current_new_match), submit(screen, "demo123", "demo123", "demo123"));
        assertEquals(screen.getString(R.string.pass_not_match), submit(screen, "demo123", "secret9", "secret8"));
        assertEquals(screen.getString(R.string.pass_not_match), submit(screen, "demo123", "Secret9", "secret9"));
        assertEquals(screen.getString(R.string.passvalidation), submit(screen, "demo123", "abc", "abc"));
        // A wrong current password reaches the server and its message is shown. The screen stays
        // open and the stored password is unchanged.
        assertEquals("Your current password is not correct", submit(screen, "wrong12", "secret9", "secret9"));
        assertFalse(screen.isFinishing());
        assertEquals("demo123", user().getString("password"));

        // a new password that differs from the current one only in letter case is a new password
        assertEquals(screen.getString(R.string.passchange_success), submit(screen, "demo123", "Demo123", "Demo123"));
        assertTrue(screen.isFinishing());
        assertEquals("Demo123", user().getString("password"));
    }

    @Test
    public void aFailedPasswordOrLanguageChangeHidesTheProgress() throws Exception {
        signIn();
        ChangePassword screen = changePassword();
        // Change_Language is opened before failAll so that only the two submissions fail.
        Change_Language language = open(Change_Language.class, new Intent());
        failAll(403);
        ((EditText) screen.findViewById(R.id.current_pass)).setText("demo123");
        ((EditText) screen.findViewById(R.id.new_pass)).setText("secret9");
        ((EditText) screen.findViewById(R.id.new_con_pass)).setText("secret9");
        screen.findViewById(R.id.btn_update).performClick();
        // The progress dialog must close when the password change fails, and the screen must stay
        // open.
        Dialog changing = ShadowDialog.getLatestDialog();
        waitFor("the password change to give up", () -> !changing.isShowing());
        assertFalse(screen.isFinishing());

        language.findViewById(R.id.btn_next).performClick();
        Dialog switching = ShadowDialog.getLatestDialog();
        waitFor("the language change to give up", () -> !switching.isShowing());
        assertFalse(language.isFinishing());
    }

    @Test
    public void aRefusedOrFailedSwitchGoesBackAndIsSentOnce() throws Exception {
        signIn();
        Setting setting = open(Setting.class, new Intent());
        CompoundButton toggle = setting.findViewById(R.id.switch_notification);
        // Every request is answered with status "0" and a message. The toggle must return to
        // checked, and only one /notificationOnOff request may be sent.
        List<String> paths = answerAll(200, "{\"status\":\"0\",\"message\":\"Please try later\"}");
        toggle.performClick();
        waitFor("the refusal", () -> "Please try later".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(toggle.isChecked());
        idle(500);
        assertEquals(Collections.singletonList("/notificationOnOff"), paths);

        // A failing request also puts the switch back and is sent only once. The noti_status
        // preference stays "1".
        List<String> failed = failAll(403);
        toggle.performClick();
        waitFor("the switch back", toggle::isChecked);
        assertEquals(setting.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(1, failed.size());
        assertEquals("1", PreferenceUtil.getData(setting).getString("noti_status", ""));
    }

    @Test
    public void aFailedProfileShowsTheRowsAndAFailedSignOutIsSentOnce() throws Exception {
        signIn();
        // The profile load fails, the progress is hidden, and the nointernet toast appears. The
        // paths list then shows one myProfile and one signOut request, with no repeats.
        List<String> paths = failAll(403);
        View tab = accountTab().getView();
        assertEquals(View.GONE, tab.findViewById(R.id.ll_progress).getVisibility());
        assertEquals(tab.getContext().getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        tab.findViewById(R.id.ll_logout).performClick();
        idle(1000);
        assertEquals(1, Collections.frequency(paths, "/myProfile"));
        assertEquals(1, Collections.frequency(paths, "/signOut"));
    }

    @Test
    public void theSignOutAnswerAfterLeavingTheTabEndsNothing() throws Exception {
        signIn();
        MyAccount tab = accountTab();
        tab.getView().findViewById(R.id.ll_logout).performClick();
        // The tab is replaced by the home tab before the sign-out answer arrives. The test passes
        // if handling that answer on the detached fragment throws nothing.
        MainActivity main = (MainActivity) tab.getActivity();
        main.findViewById(R.id.ll_home).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(tab.isAdded());
        waitFor("the sign-out", () -> user().optString("security_key").isEmpty());
        idle(300); // the answer reaches the detached tab
    }

    @Test
    public void theNotificationSwitchIsStoredAndShownAgain() throws Exception {
        signIn();
        MyAccount tab = accountTab();
        tab.getView().findViewById(R.id.ll_setting).performClick();
        Setting setting = follow(Setting.class);
        CompoundButton toggle = setting.findViewById(R.id.switch_notification);
        // The switch starts on. Turning it off stores "0" in the record and then in the
        // preferences, and a reopened Setting shows it off.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        waitFor("the switch stored", () -> user().optString("noti_status").equals("0"));
        waitFor("the answer", () -> PreferenceUtil.getData(setting).getString("noti_status", "").equals("0"));
        setting.findViewById(R.id.btn_back).performClick();
        assertTrue(setting.isFinishing());

        tab.getView().findViewById(R.id.ll_setting).performClick();
        CompoundButton again = follow(Setting.class).findViewById(R.id.switch_notification);
        assertFalse(again.isChecked());
        // Turning it back on stores "1".
        again.performClick();
        waitFor("the switch stored", () -> user().optString("noti_status").equals("1"));
    }

    @Test
    public void offlineTheSwitchGoesBackAndNothingIsStored() throws Exception {
        signIn();
        Setting setting = open(Setting.class, new Intent());
        // A null active network makes the device look offline. The toggle flips back at once with
        // the nointernet toast, and the record keeps "1".
        shadowOf((ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CompoundButton toggle = setting.findViewById(R.id.switch_notification);
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertEquals(setting.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        idle(300);
        assertEquals("1", user().getString("noti_status"));
    }
}
