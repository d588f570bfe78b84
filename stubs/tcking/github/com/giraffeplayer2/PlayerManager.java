// Stand-in for GiraffePlayer2's PlayerManager (tcking.github.com.giraffeplayer2): knows the player
// last started, puts it in full screen in landscape and lets Back leave full screen.
package tcking.github.com.giraffeplayer2;

import android.content.res.Configuration;

public class PlayerManager {

    private static final PlayerManager INSTANCE = new PlayerManager();

    GiraffePlayer current;

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (current != null) {
            current.fullScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /** Returns true when Back was used to leave full screen. */
    public boolean onBackPressed() {
        if (current != null && current.fullScreen) {
            current.fullScreen = false;
            return true;
        }
        return false;
    }
}
