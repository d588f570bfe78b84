/*
 * Tests of the onboarding screens, from Splash through language choice, the login/sign-up chooser,
 * sign in, sign up, Facebook and Google sign-in, forgot password and category choice, checked
 * against the backend's user records, read through user(), and the app's shared preferences, read
 * through prefs(). The "login_prosess" preference tracks the onboarding step: tests seed it before
 * starting Splash and expect 1 after sign-up, 2 after the language and 3 after a full sign-in or
 * the categories. Social sign-in is driven by handing each SDK's own result intent back to the
 * screen with receiveResult, while the GraphRequestSent shadow keeps Graph requests until
 * graphAnswers answers them on the test thread. Failure tests put refuseAllBut's HttpServer on the
 * backend's port, answering chosen paths and refusing the rest with 401, and count progress
 * dialogs to know each request has finished.
 */
package com.app.tbc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.tbc.Account.ManageCategories;
import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Login.Forgot_Password;
import com.app.tbc.Login.Login;
import com.app.tbc.Login.Login_Signup;
import com.app.tbc.Login.SelectCategory;
import com.app.tbc.Login.Select_Language;
import com.app.tbc.Login.Signup;
import com.app.tbc.Login.Splash;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding and sign-in: language, the login/sign-up chooser, sign in, sign up, social sign-in, forgot password, categories. */
@Config(shadows = OnboardingTest.GraphRequestSent.class, instrumentedPackages = "com.facebook")
public class OnboardingTest extends AppTest {
    /**
     * The server started by refuseAllBut; it stays null in tests that never call it, and
     * stopFailing stops it after each test.
     */
    private HttpServer refusing;

    @Test
    public void languageChosenAtFirstStartIsSavedAndCategoriesFollow() throws Exception {
        signIn();
        // Step 1 makes Splash go on to Select_Language, which follow() expects next.
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putInt("login_prosess", 1).apply();
        Robolectric.buildActivity(Splash.class).setup();
        Select_Language screen = follow(Select_Language.class);
        assertEquals("Choose your language", text(screen, R.id.tvv_choose_lan));
        // Choosing Swahili relabels the screen at once, before Next is pressed.
        screen.findViewById(R.id.tv_lan_swahlii).performClick();
        assertEquals("Chagua lugha yako", text(screen, R.id.tvv_choose_lan));
        assertEquals("Endelea", text(screen, R.id.btn_next));
        screen.findViewById(R.id.btn_next).performClick();
        follow(SelectCategory.class);
        // Swahili is saved as language flag "2", both in the user's record on the server and in
        // the "language" preference, and the step moves on to 2.
        assertEquals("2", user("demo@tbc.example").getString("language_flag"));
        assertEquals("2", prefs().getString("language", ""));
        assertEquals(2, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void englishAfterSwahiliIsAppliedWithoutAsking() throws Exception {
        signIn();
        Select_Language screen = open(Select_Language.class, new Intent());
        // Swahili then English: the screen must return to English and the English choice is the
        // one applied.
        screen.findViewById(R.id.tv_lan_swahlii).performClick();
        screen.findViewById(R.id.tv_lan_english).performClick();
        assertEquals("Choose your language", text(screen, R.id.tvv_choose_lan));
        screen.findViewById(R.id.btn_next).performClick();
        SelectCategory next = follow(SelectCategory.class);
        // The next screen's own resources come back in English, so the choice applies beyond the
        // screen that made it.
        assertEquals("Next", next.getString(R.string.next));
        assertEquals(2, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void guestContinuesInSwahiliToMain() {
        Login_Signup chooser = open(Login_Signup.class, new Intent());
        // Continuing as a guest switches the app to Swahili and opens MainActivity without signing
        // in.
        chooser.findViewById(R.id.tv_countinuefrench).performClick();
        MainActivity main = follow(MainActivity.class);
        assertTrue(chooser.isFinishing());
        assertEquals("2", prefs().getString("language", ""));
        // The bottom bar's home label is Swahili, so the language preference is read when
        // MainActivity builds its labels.
        assertEquals("Nyumbani", text(main, R.id.tv_home));
    }

    @Test
    public void signInStoresTheSessionAndOpensMain() throws Exception {
        Login_Signup chooser = open(Login_Signup.class, new Intent());
        chooser.findViewById(R.id.btn_login).performClick();
        Login login = follow(Login.class);
        type(login, R.id.email, "demo@tbc.example");
        type(login, R.id.pass, "demo123");
        login.findViewById(R.id.btn_login).performClick();
        // nextStarted() yields the intent the login screen started, which is checked rather than
        // launched.
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK together with CLEAR_TASK, so back cannot return to
        // the login screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals(login.getString(R.string.signinSuccess), ShadowToast.getTextOfLatestToast());
        JSONObject user = user("demo@tbc.example");
        // The session key comes from the user's server record, and the Firebase token the app
        // reported must be the one stored there.
        assertEquals(user.getString("security_key"), prefs().getString("security_key", ""));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getString("token"));
        assertEquals("1", prefs().getString("user_id", ""));
        assertEquals("1", prefs().getString("is_login", ""));
        // "0" in normal_social marks an email and password sign-in.
        assertEquals("0", prefs().getString("normal_social", ""));
        // A full sign-in goes straight to step 3 and skips the language and category steps.
        assertEquals(3, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void signInRefusesEmptyAndMalformedInputAndAWrongPassword() {
        Login login = open(Login.class, new Intent());
        // With both fields empty the email is checked first, so only the emptyemail toast shows.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.emptyemail), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "demo@tbc.example");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.emptypass), ShadowToast.getTextOfLatestToast());
        // An address without "@" is refused locally with wrongemail1, and no request is sent.
        type(login, R.id.email, "demo.tbc.example");
        type(login, R.id.pass, "demo123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.wrongemail1), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "demo@tbc.example");
        // A well-formed but wrong password goes to the server, whose message is shown as the
        // toast.
        type(login, R.id.pass, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the stand-in's answer", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused sign-in no screen is started and is_login stays unset.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", prefs().getString("is_login", ""));
    }

    @Test
    public void signUpStoresTheAccountAndOpensSelectLanguage() throws Exception {
        Login_Signup chooser = open(Login_Signup.class, new Intent());
        chooser.findViewById(R.id.btn_signup).performClick();
        Signup signup = follow(Signup.class);
        type(signup, R.id.name, "Neema Ally");
        type(signup, R.id.email, "neema@tbc.example");
        type(signup, R.id.pass, "secret7");
        signup.findViewById(R.id.btn_signup).performClick();
        Intent next = nextStarted();
        // A new account continues to Select_Language, keeps the default language "1" and is at
        // step 1.
        assertEquals(Select_Language.class.getName(), next.getComponent().getClassName());
        JSONObject user = user("neema@tbc.example");
        assertEquals("Neema Ally", user.getString("name"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getString("token"));
        assertEquals(user.getString("security_key"), prefs().getString("security_key", ""));
        assertEquals("1", prefs().getString("language", ""));
        assertEquals(1, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void signUpOfAGuestReadingSwahiliSavesTheLanguageAndOpensCategories() throws Exception {
        Login_Signup chooser = open(Login_Signup.class, new Intent());
        chooser.findViewById(R.id.tv_countinuefrench).performClick();
        MainActivity main = follow(MainActivity.class);
        // a guest asks for his favourites from the home menu
        HomeFeedTest.choose(main, R.id.ll_myfav);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_signup).performClick();
        Signup signup = follow(Signup.class);
        type(signup, R.id.name, "Neema Ally");
        type(signup, R.id.email, "neema@tbc.example");
        type(signup, R.id.pass, "secret7");
        signup.findViewById(R.id.btn_signup).performClick();
        follow(SelectCategory.class);
        // Because the guest already reads Swahili, sign-up sends flag "2", stores it under
        // "language_flag" and jumps to step 2, skipping the language screen.
        assertEquals("2", user("neema@tbc.example").getString("language_flag"));
        assertEquals("2", prefs().getString("language_flag", ""));
        assertEquals(2, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void signUpRefusesEachBadInputAndAKnownEmail() {
        Signup signup = open(Signup.class, new Intent());
        // Each row holds name, email, password and the toast expected; exactly one field is bad
        // per row, and a five-character password is refused where the seven-character "secret7" is
        // accepted.
        String[][] cases = {{"", "a@b.example", "secret7", signup.getString(R.string.emptyname)},
                {"Neema", "", "secret7", signup.getString(R.string.emptyemail)},
                {"Neema", "a@b.example", "", signup.getString(R.string.emptypass)},
                {"Neema", "a.b.example", "secret7", signup.getString(R.string.wrongemail)},
                {"Neema", "a@b.example", "12345", signup.getString(R.string.passvalidation)}};
        for (String[] c : cases) {
            // All three fields are retyped on every case so that an earlier case's values never
            // carry over.
            type(signup, R.id.name, c[0]);
            type(signup, R.id.email, c[1]);
            type(signup, R.id.pass, c[2]);
            signup.findViewById(R.id.btn_signup).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The name left over from the last case is "Neema"; only the already registered email is
        // refused, by the server.
        type(signup, R.id.email, "demo@tbc.example");
        type(signup, R.id.pass, "secret7");
        signup.findViewById(R.id.btn_signup).performClick();
        waitFor("the stand-in's answer", () -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOfANewAccountSignsItUpAndSignupSignsTheKnownOneIn() throws Exception {
        JSONObject me = new JSONObject().put("id", "fb-77").put("name", "Asha Juma").put("first_name", "Asha")
                .put("last_name", "Juma").put("email", "asha@fb.example");
        Login login = open(Login.class, new Intent());
        // An unknown Facebook account on the Login screen is signed up and sent on to
        // Select_Language.
        login.findViewById(R.id.btn_fb_login).performClick();
        facebookAnswers(login, "fb-77");
        graphAnswers(me);
        follow(Select_Language.class);
        JSONObject user = user("asha@fb.example");
        assertEquals("fb-77", user.getString("social_id"));
        // Facebook accounts are saved with login_type "1", Social "FB" and a picture address built
        // from the Facebook id.
        assertEquals("1", user.getString("login_type"));
        assertEquals("FB", prefs().getString("Social", ""));
        assertEquals("http://graph.facebook.com/fb-77/picture?type=large", prefs().getString("profile_pic", ""));
        assertEquals(1, prefs().getInt("login_prosess", 0));

        Signup signup = open(Signup.class, new Intent());
        // The same account coming through Signup is already known, so it is signed in instead:
        // MainActivity, the signinSuccess toast and step 3.
        signup.findViewById(R.id.btn_fb_login).performClick();
        facebookAnswers(signup, "fb-77");
        graphAnswers(me);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(signup.getString(R.string.signinSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(user("asha@fb.example").getString("security_key"), prefs().getString("security_key", ""));
        assertEquals(3, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void facebookAccountWithoutEmailIsRefused() throws Exception {
        Login login = open(Login.class, new Intent());
        login.findViewById(R.id.btn_fb_login).performClick();
        facebookAnswers(login, "fb-78");
        // The Graph answer has no "email" field.
        graphAnswers(new JSONObject().put("id", "fb-78").put("name", "No Mail").put("first_name", "No").put("last_name", "Mail"));
        // Nothing is awaited here, so idle(500) gives the answer time to reach the toast.
        idle(500);
        assertEquals("So Login With Another Email.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The refused account is not stored: only the one user the store starts with remains.
        assertEquals(1, backend.store().getJSONArray("users").length());
    }

    @Test
    public void googleSignUpOfANewAccountAndSignInOfTheKnownOne() throws Exception {
        Signup signup = open(Signup.class, new Intent());
        signup.findViewById(R.id.btn_gmail_login).performClick();
        // A new Google account from Signup is stored with login_type "2", Social "GM" and the
        // photo address the account carries.
        googleAnswers(signup);
        follow(Select_Language.class);
        JSONObject user = user("baraka@gmail.example");
        assertEquals("g-4242", user.getString("social_id"));
        assertEquals("2", user.getString("login_type"));
        assertEquals("Baraka Mushi", user.getString("name"));
        assertEquals("GM", prefs().getString("Social", ""));
        assertEquals("http://127.0.0.1:8089/media/blue.png", prefs().getString("profile_pic", ""));

        Login login = open(Login.class, new Intent());
        // The same Google account through Login is known, so it signs in and reaches step 3.
        login.findViewById(R.id.btn_gmail_login).performClick();
        googleAnswers(login);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user("baraka@gmail.example").getString("security_key"), prefs().getString("security_key", ""));
        assertEquals(3, prefs().getInt("login_prosess", 0));
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheAnswer() throws Exception {
        Login login = open(Login.class, new Intent());
        login.findViewById(R.id.btn_forgot_pass).performClick();
        Forgot_Password forgot = follow(Forgot_Password.class);
        type(forgot, R.id.et_forgot_email, "demo@tbc.example");
        forgot.findViewById(R.id.btn_change).performClick();
        // The screen finishing is the sign that the server has answered.
        waitFor("the stand-in's answer", forgot::isFinishing);
        assertEquals("A new password has been sent to demo@tbc.example", ShadowToast.getTextOfLatestToast());
        // The server replaces the stored password, so the old one is gone.
        assertNotEquals("demo123", user("demo@tbc.example").getString("password"));
    }

    @Test
    public void forgotPasswordRefusesEmptyMalformedAndUnknownEmails() {
        Forgot_Password forgot = open(Forgot_Password.class, new Intent());
        // The checks go in order: empty, then malformed, both local, then an email the server does
        // not know.
        forgot.findViewById(R.id.btn_change).performClick();
        assertEquals(forgot.getString(R.string.emptyemail), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.et_forgot_email, "demo.tbc.example");
        forgot.findViewById(R.id.btn_change).performClick();
        assertEquals(forgot.getString(R.string.wrongemail1), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.et_forgot_email, "nobody@tbc.example");
        forgot.findViewById(R.id.btn_change).performClick();
        waitFor("the stand-in's answer", () -> "No account is registered with this email".equals(ShadowToast.getTextOfLatestToast()));
        // A refused request leaves the screen open.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void categoriesPickedAreSavedAndMainOpens() throws Exception {
        signIn();
        // Step 2 makes Splash go on to SelectCategory.
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putInt("login_prosess", 2).apply();
        Robolectric.buildActivity(Splash.class).setup();
        SelectCategory screen = follow(SelectCategory.class);
        RecyclerView list = screen.findViewById(R.id.rv_category_list);
        waitFor("the categories", () -> texts(list).contains("Science"));
        // Only the server's categories are listed, so a title the store lacks must not appear.
        assertFalse(texts(list).contains("Fashion"));
        pick(list, "Business");
        pick(list, "Science");
        screen.findViewById(R.id.btn_next).performClick();
        follow(MainActivity.class);
        // The picked categories are saved as their ids joined by commas, here 2 for Business and 7
        // for Science.
        assertEquals("2,7", user("demo@tbc.example").getString("categories"));
        assertEquals("2,7", prefs().getString("selectcat", ""));
        assertEquals(3, prefs().getInt("login_prosess", 0));
        // Manage Categories later shows them picked
        RecyclerView managed = open(ManageCategories.class, new Intent()).findViewById(R.id.rv_category_list);
        waitFor("the managed categories", () -> texts(managed).contains("Science"));
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < managed.getChildCount(); i++) {
            View tile = managed.getChildAt(i);
            // A visible ll_selction marks a tile as picked, so ManageCategories must show the
            // saved choice.
            if (tile.findViewById(R.id.ll_selction).getVisibility() == View.VISIBLE) picked.add(text(tile, R.id.tv_cat_text));
        }
        assertEquals(Arrays.asList("Business", "Science"), picked);
    }

    @Test
    public void categoriesNotPickedAreRefused() throws Exception {
        signIn();
        SelectCategory screen = open(SelectCategory.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.rv_category_list);
        waitFor("the categories", () -> texts(list).contains("Science"));
        // A second tap on the same tile unpicks it, leaving nothing chosen.
        pick(list, "Science");
        pick(list, "Science");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(screen.getString(R.string.plsselect_cat), ShadowToast.getTextOfLatestToast());
        // The idle gives a wrongly started screen time to show up before the check.
        idle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The user's categories keep the "1,3,5" they had before.
        assertEquals("1,3,5", user("demo@tbc.example").getString("categories"));
    }

    @Test
    public void signInAndForgotPasswordGiveUpWhenTheServerFails() throws Exception {
        Login login = open(Login.class, new Intent());
        type(login, R.id.email, "demo@tbc.example");
        type(login, R.id.pass, "demo123");
        // An empty map makes the server refuse every request; hits counts them.
        AtomicInteger hits = refuseAllBut(new HashMap<>());
        tapUntilProgressCloses(login.findViewById(R.id.btn_login), 1);
        login.findViewById(R.id.btn_forgot_pass).performClick();
        Forgot_Password forgot = follow(Forgot_Password.class);
        type(forgot, R.id.et_forgot_email, "demo@tbc.example");
        tapUntilProgressCloses(forgot.findViewById(R.id.btn_change), 1);
        assertFalse(forgot.isFinishing());
        // One refused sign-in and one refused reset make 2, so each screen gave up after a single
        // request.
        assertEquals(2, hits.get());
    }

    @Test
    public void signUpAndSocialSignUpGiveUpWhenTheServerFails() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // The handler reads this map on every request, so entries put in later take effect on the
        // running server.
        AtomicInteger hits = refuseAllBut(answers);
        Signup signup = open(Signup.class, new Intent());
        type(signup, R.id.name, "Neema Ally");
        type(signup, R.id.email, "neema@tbc.example");
        type(signup, R.id.pass, "secret7");
        tapUntilProgressCloses(signup.findViewById(R.id.btn_signup), 1);
        // The dialog count is taken before the Google tap so progressCloses can wait for exactly
        // that flow's dialogs.
        int shown = ShadowDialog.getShownDialogs().size();
        signup.findViewById(R.id.btn_gmail_login).performClick();
        googleAnswers(signup);
        // With nothing answered yet, the social sign-up is refused after one request.
        progressCloses(shown, 1);
        // sign-up and a known social account's sign-up are answered; the language update and the social sign-in that follow fail
        answers.put("signUp", "{status:'1',message:'',data:{user_id:'9',user_full_name:'Neema Ally',user_status:'1',user_image:'',"
                + "noti_status:'1',language_flag:'2',login_type:'0',email:'neema@tbc.example',security_key:'k9',is_subscribe:'0'}}");
        answers.put("socialMediaSignUp", "{status:'4',message:'This account is already registered'}");
        // Now sign-up is answered, so the tap makes two requests: sign-up, then the language
        // update, which fails.
        tapUntilProgressCloses(signup.findViewById(R.id.btn_signup), 2);
        // The key from the answered sign-up is stored even though the language update failed.
        assertEquals("k9", prefs().getString("security_key", ""));
        shown = ShadowDialog.getShownDialogs().size();
        signup.findViewById(R.id.btn_gmail_login).performClick();
        googleAnswers(signup);
        // Status '4' marks the account as known, so a social sign-in follows and fails: two
        // dialogs.
        progressCloses(shown, 2);
        // Four refusals: the first sign-up, the first social sign-up, the language update and the
        // social sign-in.
        assertEquals(4, hits.get());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void languageAndCategoriesGiveUpWhenTheServerFails() throws Exception {
        signIn();
        SelectCategory categories = open(SelectCategory.class, new Intent());
        RecyclerView list = categories.findViewById(R.id.rv_category_list);
        waitFor("the categories", () -> texts(list).contains("Science"));
        // A category is picked before requests fail, so Next sends a request rather than stopping
        // at the plsselect_cat toast.
        pick(list, "Science");
        Select_Language language = open(Select_Language.class, new Intent());
        language.findViewById(R.id.tv_lan_swahlii).performClick();
        refuseAllBut(new HashMap<>());
        tapUntilProgressCloses(language.findViewById(R.id.btn_next), 1);
        tapUntilProgressCloses(categories.findViewById(R.id.btn_next), 1);
        int shown = ShadowDialog.getShownDialogs().size();
        // A new SelectCategory loads its list under a progress dialog, and that one request also
        // fails.
        open(SelectCategory.class, new Intent());
        progressCloses(shown, 1);
        assertFalse(language.isFinishing());
        assertFalse(categories.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    @After
    public void stopFailing() {
        // stop(0) closes at once and frees port 8089 for the next test's backend.
        if (refusing != null) refusing.stop(0);
    }

    /**
     * In the stand-in's place, a server that answers a path held in answers with its JSON, and every other request with
     * HTTP 401 and a body (without one Volley fails before it asks the retry policy). Returns the count of requests refused.
     */
    private AtomicInteger refuseAllBut(Map<String, String> answers) throws Exception {
        // The normal backend is stopped first because the replacement binds the same address and
        // port.
        backend.stop();
        AtomicInteger hits = new AtomicInteger();
        // 50 is the backlog of pending connections the server will queue.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 50);
        refusing.createContext("/", ex -> {
            // getPath drops the query string, and substring(1) removes the leading slash, so
            // "/signUp" is looked up as "signUp".
            String answer = answers.get(ex.getRequestURI().getPath().substring(1));
            // Only refused requests are counted; answered paths leave hits alone.
            if (answer == null) hits.incrementAndGet();
            byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            // The body length is sent with the headers, so the body written next must be exactly
            // that long.
            ex.sendResponseHeaders(answer == null ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        return hits;
    }

    /** Taps a view that sends requests one after another, each under a progress dialog, and waits until the last dialog has closed. */
    private static void tapUntilProgressCloses(View view, int requests) {
        // Dialogs are counted before the tap so that only the ones it opens are waited for.
        int shown = ShadowDialog.getShownDialogs().size();
        view.performClick();
        progressCloses(shown, requests);
    }

    private static void progressCloses(int shown, int requests) {
        // Both the count and the closed state are needed: with shown 3 and requests 2 it waits for
        // 5 dialogs, so a gap between two requests is not taken as the end.
        waitFor(requests + " progress dialog(s) to close", () -> ShadowDialog.getShownDialogs().size() == shown + requests
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the category tile with the given title. */
    private static void pick(RecyclerView list, String title) {
        // getChildCount covers only the tiles laid out now, so a title that is not on screen is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            if (texts(tile).contains(title)) {
                tile.findViewById(R.id.rl_main_item).performClick();
                // The idle lets the tap's handling run before the caller goes on.
                idle(100);
                return;
            }
        }
        // The failure lists the titles that were on screen.
        throw new AssertionError("no tile " + title + " in " + texts(list));
    }

    /** Google's sign-in screen, which the app started, answers with the account Baraka Mushi. */
    private static void googleAnswers(Activity screen) throws Exception {
        // The screen must first have started Google's sign-in activity; that intent is the one
        // answered below.
        Intent asked = nextStarted();
        assertEquals(SignInHubActivity.class.getName(), asked.getComponent().getClassName());
        // the SDK's own form of a signed-in account (as it stores one)
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-4242")
                .put("email", "baraka@gmail.example").put("displayName", "Baraka Mushi")
                .put("photoUrl", "http://127.0.0.1:8089/media/blue.png").put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", "g-4242").put("grantedScopes", new JSONArray().put("email")).toString());
        // The account and a success status go back under the extra names the SDK reads from its
        // own result.
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        try {
            // The result reaches the screen as if the sign-in activity had returned RESULT_OK.
            shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, answer);
        } catch (IllegalStateException e) {
            // after handing the account on, the code signs the SDK client out, which needs a connection to
            // Play services: there is none here
            assertEquals("GoogleApiClient is not connected yet.", e.getMessage());
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceUtil.getData(RuntimeEnvironment.getApplication());
    }

    /** Facebook's login screen, which the app asked for, answers it with a token for the given user. */
    private static void facebookAnswers(Activity screen, String userId) throws Exception {
        // Requests left from an earlier flow are dropped, so graphAnswers answers only this one's.
        GraphRequestSent.sent.clear();
        Intent asked = nextStarted();
        assertEquals(FacebookActivity.class.getName(), asked.getComponent().getClassName());
        // The login request the SDK put in the intent is needed to build a matching result.
        Parcelable request = asked.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, new Date(), null);
        // the SDK's own result of its login screen (package-private in the SDK)
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        // The factory is not public, so access must be opened before invoking it.
        result.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        // The screen gets the token as if Facebook's login screen had returned RESULT_OK.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** The Graph API answers the `me` requests sent since the last answer with the given user. */
    private static void graphAnswers(JSONObject me) throws Exception {
        // An empty list means the screen never asked for the user's profile, and the test fails at
        // once.
        assertTrue("no Graph request was sent", !GraphRequestSent.sent.isEmpty());
        // A copy is iterated, so answering a request that adds to sent does not disturb the loop.
        for (GraphRequest request : new ArrayList<>(GraphRequestSent.sent)) {
            // A connection that never touches the network: it always reports 200 and serves the
            // given user's JSON.
            HttpURLConnection reply = new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
                @Override
                public int getResponseCode() {
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    // A new stream on each call, so the body can be read more than once.
                    return new ByteArrayInputStream(me.toString().getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }

                @Override
                public void connect() {
                }
            };
            // The request is answered on the test thread and its callback runs before the loop
            // goes on.
            GraphRequest.executeConnectionAndWait(reply, new GraphRequestBatch(request));
        }
        GraphRequestSent.sent.clear();
    }

    /** Graph requests go nowhere here: they are kept until the test answers them. */
    @Implements(GraphRequest.class)
    public static class GraphRequestSent {
        /**
         * Static, so it is shared by every test; facebookAnswers and graphAnswers clear it.
         */
        static final List<GraphRequest> sent = new ArrayList<>();
        /**
         * Robolectric injects the GraphRequest this shadow stands for.
         */
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            sent.add(request);
            return null;
        }
    }
}
