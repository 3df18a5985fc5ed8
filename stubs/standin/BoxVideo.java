/*
 * A plain stand-in for the TV box's video decoder, for runs under Robolectric, whose VideoView
 * plays nothing. A view handed a file is prepared on the next step (a missing or empty file fails
 * to play instead), and a started, prepared view's position moves with the time each step passes, looping
 * over a nominal length, since no frame is decoded. A seek on the prepared player moves the view.
 */
package standin;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@Implements(VideoView.class)
public class BoxVideo extends ShadowVideoView {
  /** The length every video is taken to have, in ms. */
  public static final int LENGTH_MS = 30000;

  /** A file was set and is not prepared yet. */
  private boolean due;
  private MediaPlayer player;
  private int playerPos;

  @Implementation
  protected void setVideoURI(Uri uri) {
    super.setVideoURI(uri);
    due = true;
  }

  @Implementation
  protected void stopPlayback() {
    super.stopPlayback();
    due = false;
    player = null;
  }

  /** Like a real player's, true only once the file is prepared. */
  @Implementation
  protected boolean isPlaying() {
    return player != null && super.isPlaying();
  }

  /** Moves every video under root on by ms. */
  public static void step(View root, long ms) {
    if (root instanceof VideoView) ((BoxVideo) Shadow.extract(root)).advance(ms);
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) step(group.getChildAt(i), ms);
    }
  }

  private void advance(long ms) {
    if (due) {
      due = false;
      prepare();
      return;
    }
    if (player != null && player.getCurrentPosition() != playerPos) {
      playerPos = player.getCurrentPosition();
      seekTo(playerPos);
    }
    if (isPlaying()) seekTo((int) ((getCurrentPosition() + ms) % LENGTH_MS));
  }

  private void prepare() {
    String path = Uri.parse(getVideoURIString()).getPath();
    MediaPlayer mp = new MediaPlayer();
    if (path == null || new File(path).length() == 0) {
      if (getOnErrorListener() != null) {
        getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
      return;
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
    try {
      mp.setDataSource(path);
      mp.prepare();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    setDuration(LENGTH_MS);
    seekTo(0);
    player = mp;
    playerPos = 0;
    if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(mp);
  }
}
