package com.app.tbc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.content.SharedPreferences;

import com.android.volley.NetworkDispatcher;
import com.app.tbc.Common.PreferenceUtil;
import com.facebook.internal.FacebookInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;
import tcking.github.com.giraffeplayer2.GiraffePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one helper of all tests: starts the backend stand-in, grants the permissions that Splash and
 * EditProfile ask for, and idles the main looper in bounded loops until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    private HttpServer answering;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(8089);
        // the host creates the manifest's providers: Facebook's initialises its SDK
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.app.tbc.FacebookInitProvider");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (answering != null) answering.stop(0);
    }

    /**
     * Puts in the stand-in's place a server that answers every request with this HTTP status and
     * body, and returns the paths asked.
     */
    public List<String> answerAll(int status, String body) throws Exception {
        backend.stop();
        if (answering != null) answering.stop(0);
        List<String> paths = new CopyOnWriteArrayList<>();
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 50);
        answering.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        answering.start();
        return paths;
    }

    /**
     * Every request fails with this HTTP status and a body (403 with a body is an auth failure,
     * which Volley hands to the request's retry policy). Returns the paths asked.
     */
    public List<String> failAll(int status) throws Exception {
        return answerAll(status, "{}");
    }

    /** Live Volley network threads: a queue started and never stopped leaves its four behind. */
    public static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** A signed-in session for the seeded user, stored under the keys that Login stores after signIn. */
    public static JSONObject signIn() throws Exception {
        JSONObject body = new JSONObject().put("email_id", "demo@tbc.example").put("password", "demo123")
                .put("first_key", PreferenceUtil.Apikey).put("token", "");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/signIn").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
        SharedPreferences.Editor e = PreferenceUtil.putData(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"user_id", "user_full_name", "user_status", "user_image", "noti_status", "language_flag",
                "login_type", "email", "security_key", "is_subscribe"}) {
            e.putString(key, data.getString(key));
        }
        e.putString("is_login", "1").putString("profile_pic", "").putString("normal_social", "0").putString("language", "1")
                .putInt("login_prosess", 3).putString("selectcat", "").apply();
        return data;
    }

    /** Idles the main looper (20 ms of fake time a step, with a little real time for the network) until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 750 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    public static void idle(int ms) {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity that the app starts and returns its intent. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor("an activity start", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the next activity that the app starts, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted();
        assertTrue(intent.getComponent() + " is not " + expected.getName(),
                intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row at a position of a list, once laid out. */
    public static View row(RecyclerView rv, int position) {
        if (rv.findViewHolderForAdapterPosition(position) == null) rv.scrollToPosition(position);
        waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of view id in every row of a shown list. */
    public static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** A finger drags a carousel from right to left and lets go. */
    public static void swipeToNext(View container) {
        long t = SystemClock.uptimeMillis();
        float x = container.getWidth() * 0.75f, y = container.getHeight() / 2f;
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, x - i * 30, y, 0);
            container.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static boolean hearted(ImageView heart) {
        return heart.getDrawable().getConstantState()
                == heart.getResources().getDrawable(R.drawable.like_selected).getConstantState();
    }

    /** The seeded user's favourites as the stand-in keeps them. */
    static JSONArray favourites(Backend backend) {
        try {
            return backend.store().getJSONArray("users").getJSONObject(0).getJSONArray("favourites");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean isFavourite(Backend backend, String newsId) {
        synchronized (backend.store()) {
            return favourites(backend).toString().contains("\"" + newsId + "\"");
        }
    }

    /** The stand-in's account with this email. */
    public JSONObject user(String email) {
        JSONArray users = backend.store().optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("email").equals(email)) return users.optJSONObject(i);
        }
        throw new AssertionError("the stand-in has no user " + email);
    }

    /** The seeded account, as the stand-in keeps it. */
    public JSONObject user() {
        return user("demo@tbc.example");
    }

    /** The user taps a story's heart: it turns to the given state once the stand-in has it so. */
    public void tapHeart(View heart, String newsId, boolean favourite) {
        heart.performClick();
        waitFor("story " + newsId + (favourite ? " favourite" : " no longer favourite"), () -> hearted((ImageView) heart) == favourite);
        assertEquals(favourite, isFavourite(backend, newsId));
    }

    /** The phone turns to landscape, which puts the player full screen; leave brings it back, the screen staying open. */
    public static void fullScreenAndBack(ActivityController<? extends Activity> controller, GiraffePlayer player, Runnable leave) {
        Configuration land = new Configuration(controller.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertTrue(player.isFullScreen());
        leave.run();
        assertFalse(player.isFullScreen());
        assertFalse(controller.get().isFinishing());
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
