/*
 * Exercises the audio controls of MYTTourDetailsActivity through Robolectric's ShadowMediaPlayer,
 * which is given a 100-second track with a 200 ms preparation delay for each URL. launchAndPlay
 * seeds a tour with audio, opens the launcher, presses play and idles past preparation. It then
 * recovers the player mixin from the last audio focus request. Analytics events are counted from
 * Tracker log lines. Idling the main looper for a span moves playback time forward, which the
 * position and completion checks rely on.
 */
package com.alsanix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioTrack;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import nz.co.meldavia.android.media.JSAMediaPlayerMixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourDetailsAudioTest {

    private MYTTourDetailsActivity mActivity;
    private Button mButton;

    /**
     * The pattern needs "action=" followed by the exact name and then a comma or a closing brace,
     * so counting audio_complete_1 does not also count audio_complete_10.
     */
    private static int events(String action) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            n += item.msg.matches(".*action=" + action + "[,}].*") ? 1 : 0;
        }
        return n;
    }

    /**
     * Advances the main looper's clock by ms, which the tests rely on to advance the shadow
     * player's position.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MYTTour tour(int id, String audioUrl) {
        MYTTour tour = new MYTTour();
        tour.mVersionGroupID = id;
        tour.mName = "Tour " + id;
        tour.mAudioUrl = audioUrl;
        return tour;
    }

    private JSAMediaPlayerMixin launchAndPlay(int id) throws Exception {
        MYTTour tour = tour(id, "http://localhost/tour" + id + ".mp3");
        // MediaInfo(100000, 200) means a 100,000 ms duration with 200 ms to prepare, so idle(200)
        // below is just enough to finish preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tour.mAudioUrl), new ShadowMediaPlayer.MediaInfo(100000, 200));
        MYTApplication.getDbHelper().getTable(MYTTour.class).create(tour);
        mActivity = Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MYTTestUtil.flushModel();
        mButton = mActivity.findViewById(R.id.audio_play_pause_button);
        assertTrue(mButton.isEnabled());

        mButton.performClick();
        assertEquals(1, events("start_audio"));
        // While preparing, the button is disabled and still reads Play; once prepared it is
        // enabled and reads Pause.
        assertFalse(mButton.isEnabled());
        assertEquals("Play", mButton.getText().toString());
        idle(200);
        assertTrue(mButton.isEnabled());
        assertEquals("Pause", mButton.getText().toString());
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // The focus request's listener is the activity's JSAMediaPlayerMixin, which gives the test
        // the player and the focus callbacks.
        JSAMediaPlayerMixin mixin = (JSAMediaPlayerMixin) shadowOf(am).getLastAudioFocusRequest().listener;
        assertTrue(mixin.getMediaPlayer().isPlaying());
        return mixin;
    }

    // The launcher shows the model's first tour or the one its intent names, with that tour's audio; without tours it says so.
    @Test
    public void showsFirstOrNamedTour() throws Exception {
        MYTTourDetailsActivity activity = Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MYTTestUtil.flushModel();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_details_no_tour_textview).getVisibility());

        // Tour 1 comes first and has no audio URL, so it is shown with play disabled.
        MYTApplication.getApplicationModel().setTours(Arrays.asList(tour(1, null), tour(2, "http://localhost/a.mp3")), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tour_details_no_tour_textview).getVisibility());
        assertEquals("Tour 1", ((TextView) activity.findViewById(R.id.tour_details_name_textview)).getText().toString());
        assertFalse(activity.findViewById(R.id.audio_play_pause_button).isEnabled());

        // No flush is needed here because the model already holds both tours.
        activity = Robolectric.buildActivity(MYTTourDetailsActivity.class, new Intent().putExtra(MYTTourDetailsActivity.EXTRA_TOUR_VERSION_GROUP_ID, 2)).setup().get();
        assertEquals("Tour 2", ((TextView) activity.findViewById(R.id.tour_details_name_textview)).getText().toString());
        assertTrue(activity.findViewById(R.id.audio_play_pause_button).isEnabled());
    }

    // Play starts once prepared, a press pauses, another resumes, completion resets the view and the next press loads anew.
    @Test
    public void playPauseAndCompletion() throws Exception {
        MediaPlayer player = launchAndPlay(7).getMediaPlayer();
        idle(2000);
        mButton.performClick();
        assertFalse(player.isPlaying());
        assertEquals(1, events("pause_audio"));
        assertEquals("Play", mButton.getText().toString());

        mButton.performClick();
        assertTrue(player.isPlaying());
        assertEquals(2, events("start_audio"));
        // 100,000 ms more runs past the end of the track, about 2.2 s in, so completion fires.
        idle(100000);
        assertEquals(1, events("completed_audio"));
        SeekBar seekBar = mActivity.findViewById(R.id.audio_seekbar);
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
        assertEquals("Play", mButton.getText().toString());
        assertEquals("00:00", ((TextView) mActivity.findViewById(R.id.audio_elapsed_textview)).getText().toString());

        // After completion a press loads the track anew, so the button is disabled again while it
        // prepares.
        mButton.performClick();
        assertEquals(3, events("start_audio"));
        assertFalse(mButton.isEnabled());
    }

    // Seek bar seeks the player; checkpoints are sent once each; focus loss pauses and gain resumes only what was playing.
    @Test
    public void seekCheckpointsAndFocus() throws Exception {
        JSAMediaPlayerMixin mixin = launchAndPlay(8);
        MediaPlayer player = mixin.getMediaPlayer();
        // About 1.7 s into a 100 s track has passed the 1% mark at 1,000 ms.
        idle(1500);
        assertEquals(1, events("audio_complete_1"));

        SeekBar seekBar = mActivity.findViewById(R.id.audio_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress 50 becomes 50,000 ms, half of the 100 s duration.
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(50000, player.getCurrentPosition());
        idle(500);
        assertEquals(1, events("audio_complete_50"));
        seekBar.setProgress(1);
        listener.onStopTrackingTouch(seekBar);
        idle(500);
        // Passing the 1% mark again after seeking back still leaves one event, because each
        // checkpoint is sent once.
        assertEquals(1, events("audio_complete_1"));

        AudioManager.OnAudioFocusChangeListener focus = (AudioManager.OnAudioFocusChangeListener) mixin;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        assertEquals("Play", mButton.getText().toString());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        assertEquals("Pause", mButton.getText().toString());

        // The press pauses, so the focus changes that follow, ducking and transient alike, must
        // not resume it.
        mButton.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
    }

    // A press for a track of another tour than the shown one loads that track's audio.
    @Test
    public void pressLoadsTheTracksAudio() throws Exception {
        JSAMediaPlayerMixin mixin = launchAndPlay(10);
        MYTTour other = tour(11, "http://localhost/tour11.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.mAudioUrl), new ShadowMediaPlayer.MediaInfo(100000, 200));
        ((MYTTourDetailsMediaMixin) mixin).playPausePressed(new MYTTourDetailsAudioTrack() {
            public String getAudioUrl() { return other.mAudioUrl; }
            public MYTTour getTour() { return other; }
        }, true);
        assertEquals(DataSource.toDataSource(other.mAudioUrl), shadowOf(mixin.getMediaPlayer()).getDataSource());
    }
}
