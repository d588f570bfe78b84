// Stand-in for GiraffePlayer2's GiraffePlayer (tcking.github.com.giraffeplayer2): keeps the state a
// player would have (path, playing, display mode, full screen). No decoding or rendering.
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {

    private final VideoView videoView;
    private final String videoPath;
    private boolean playing;
    private int aspectRatio;
    boolean fullScreen;

    GiraffePlayer(VideoView videoView, String videoPath) {
        this.videoView = videoView;
        this.videoPath = videoPath;
    }

    public GiraffePlayer aspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public GiraffePlayer start() {
        playing = true;
        PlayerManager.getInstance().current = this;
        return this;
    }

    public GiraffePlayer pause() {
        playing = false;
        return this;
    }

    public GiraffePlayer stop() {
        playing = false;
        return this;
    }

    /** Drops the player from its view, which makes a new one on the next getPlayer(). */
    public void release() {
        playing = false;
        fullScreen = false;
        if (videoView.player == this) {
            videoView.player = null;
        }
        if (PlayerManager.getInstance().current == this) {
            PlayerManager.getInstance().current = null;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
