/*
 * Runs Splash as the entry screen under Robolectric with native graphics and checks where it
 * leads. A new user reaches Login_Signup, a signed-in user reaches MainActivity's home feed, a
 * launch without a network goes nowhere, and a denied permission finishes Splash. Another test
 * counts VolleyError log lines while the backend fails every request. screenshot lays out and
 * draws an activity at a fixed phone size and saves it as a PNG; the first test uses it.
 */
package com.app.tbc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import com.app.tbc.Common.PreferenceUtil;
import com.app.tbc.Home.HomeFragment;
import com.app.tbc.Login.Login_Signup;
import com.app.tbc.Login.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: Splash run as the launcher (README: mvn -B test -Dtest=StartTest prints the screen and saves target/start.png). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void newUserReachesLoginSignup() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Login_Signup next = follow(Login_Signup.class);
        // Splash finishes once it has started Login_Signup.
        assertTrue(splash.isFinishing());
        // the guest login and the app settings came from the stand-in
        assertFalse(PreferenceUtil.getData(next).getString("splash_app_app_tag", "").isEmpty());
        View root = next.getWindow().getDecorView();
        System.out.println("Screen after Splash: " + next.getClass().getSimpleName() + " " + texts(root));
        screenshot(next, new File("target/start.png"));
    }

    @Test
    public void signedInUserReachesHomeFilledFromTheStandIn() throws Exception {
        signIn();
        Robolectric.buildActivity(Splash.class).setup();
        MainActivity main = follow(MainActivity.class);
        View root = main.getWindow().getDecorView();
        String lead = backend.store().getJSONArray("news").getJSONObject(0).getString("title");
        // The feed counts as loaded once any text in the window contains the store's first news
        // title.
        waitFor("the home feed", () -> texts(root).toString().contains(lead));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fram_main) instanceof HomeFragment);
    }

    @Test
    public void withoutConnectionSplashOnlyToasts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // After 1.5 s Splash has only toasted: no activity was started and it has not finished.
        idle(1500);
        assertEquals(splash.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void deniedPermissionClosesTheSplashWithoutAskingAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Five results with only the first denied; one denial is enough for Splash to close.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, granted, granted, granted, granted});
        // The same request object is still the last one, so Splash did not ask a second time.
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());
        assertEquals("Allow All Permissions.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashRequestsGiveUpWhenTheServerFails() throws Exception {
        signIn();
        List<String> hits = failAll(403);
        // signed in: the guest login, the subscription check and the settings it goes on to each fail once
        Robolectric.buildActivity(Splash.class).setup();
        waitFor("three failed requests", () -> ShadowLog.getLogsForTag("VolleyError").size() == 3);
        assertTrue(hits.toString().contains("getSplash"));
        // a guest: the guest login and the settings request each fail once
        PreferenceUtil.putData(RuntimeEnvironment.getApplication()).putString("is_login", "0").apply();
        Robolectric.buildActivity(Splash.class).setup();
        // The VolleyError log count carries over between the two launches: 3 from the first, then
        // 3 + 2 = 5.
        waitFor("five failed requests", () -> ShadowLog.getLogsForTag("VolleyError").size() == 5);
        // hits recorded one request per failure, five in all, and neither launch started an
        // activity.
        assertEquals(5, hits.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The view tree is measured and laid out at exactly 1080x1920, whatever the emulated
        // display, so the PNG always has that size.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates target/ if it is missing; for PNG, which is lossless, the quality value
        // of 100 is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
