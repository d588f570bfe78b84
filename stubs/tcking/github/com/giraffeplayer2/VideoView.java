// Stand-in for GiraffePlayer2's VideoView (tcking.github.com.giraffeplayer2): a view that holds
// the video path and hands out its player. No decoding or rendering.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    private String videoPath;
    GiraffePlayer player;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        if (player != null) {
            player.release();
        }
        videoPath = path;
    }

    public GiraffePlayer getPlayer() {
        if (videoPath == null) {
            throw new RuntimeException("player uri is null");
        }
        if (player == null) {
            player = new GiraffePlayer(this, videoPath);
        }
        return player;
    }
}
