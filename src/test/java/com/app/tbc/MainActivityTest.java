/*
 * Robolectric tests of MainActivity check that each bottom-bar item puts the matching fragment
 * into fram_main and that two back presses are needed to leave.
 */
package com.app.tbc;

import android.support.v4.app.Fragment;

import com.app.tbc.Account.MyAccount;
import com.app.tbc.Category.Category;
import com.app.tbc.Home.HomeFragment;
import com.app.tbc.LiveStriming.LiveStriming;
import com.app.tbc.Radio.RadioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bottom bar and back handling. */
public class MainActivityTest extends AppTest {

    /**
     * Idles for 200 ms first, so the fragment transaction started by a click has run before
     * fram_main is read.
     */
    private static Fragment shown(MainActivity main) {
        idle(200);
        return main.getSupportFragmentManager().findFragmentById(R.id.fram_main);
    }

    @Test
    public void bottomBarOpensEachTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity opens on HomeFragment before any item is tapped.
        assertTrue(shown(main) instanceof HomeFragment);
        main.findViewById(R.id.ll_menu).performClick();
        assertTrue(shown(main) instanceof Category);
        main.findViewById(R.id.ll_television).performClick();
        assertTrue(shown(main) instanceof LiveStriming);
        main.findViewById(R.id.ll_radio).performClick();
        assertTrue(shown(main) instanceof RadioActivity);
        main.findViewById(R.id.ll_profile).performClick();
        assertTrue(shown(main) instanceof MyAccount);
        // Going back to home last checks that a tab can be shown again after the others.
        main.findViewById(R.id.ll_home).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only warns with the double_tap_to_exit toast and leaves the
        // activity running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press right after the first finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
