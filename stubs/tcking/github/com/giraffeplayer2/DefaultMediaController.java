// Stand-in for the app's modified GiraffePlayer2 DefaultMediaController
// (tcking.github.com.giraffeplayer2): the static switches for the player controls and the "live" badge.
package tcking.github.com.giraffeplayer2;

public class DefaultMediaController {

    private static boolean controllerShown = true;
    private static boolean liveShown = true;

    public static void hidecontroler() {
        controllerShown = false;
    }

    public static void showcontrroler() {
        controllerShown = true;
    }

    public static void hidelive() {
        liveShown = false;
    }

    public static boolean isControllerShown() {
        return controllerShown;
    }
}
