// Placeholder until the on-demand video view (branch vpv) lands; replaced by it.
package com.prilano.radio.library.ui.ondemand;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.model.VideoFeed;
import java.util.List;
public class VideoPlaylistView extends FrameLayout {
    public static final String NAME = "VideoPlaylistView";
    public boolean viewMinimized;
    public VideoPlaylistView(ApplicationActivity activity) { super(activity); }
    public void setupVideoPlayer(VideoFeed.Video video, List<VideoFeed.Video> playlist, int maxVideoPages, int totalVideos) {}
    public void updateVideoFavouriteIcon(String videoTitle) {}
    public boolean onSingleTapUp(MotionEvent e) { return true; }
}
