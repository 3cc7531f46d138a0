package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows a tour's audio: a play/pause button, a seek bar and the elapsed and total times. The
 * playback itself is done by the MYTTourDetailsMediaMixin that this view is attached to.
 */
public class MYTTourDetailsAudioView extends LinearLayout implements MYTTourDetailsAudioTrack {

    private Button mPlayPauseButton;

    private SeekBar mSeekBar;

    private TextView mElapsedTextView;

    private TextView mTotalTextView;

    private MYTTour mTour;

    private MYTTourDetailsMediaMixin mMediaMixin;

    public MYTTourDetailsAudioView(Context context) {
        super(context);
        init(context);
    }

    public MYTTourDetailsAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MYTTourDetailsAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tour_details_audio_view, this, true);

        mPlayPauseButton = (Button) findViewById(R.id.audio_play_pause_button);
        mSeekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        mElapsedTextView = (TextView) findViewById(R.id.audio_elapsed_textview);
        mTotalTextView = (TextView) findViewById(R.id.audio_total_textview);

        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mixin toggles this track, or loads it when another one is loaded.
                if (mMediaMixin != null && getAudioUrl() != null) {
                    mMediaMixin.playPausePressed(MYTTourDetailsAudioView.this, true);
                }
            }
        });

        // Nothing can be played before a tour with audio is set.
        mPlayPauseButton.setEnabled(false);
        resetView();
    }

    /**
     * Sets the tour whose audio this view shows. The button is enabled only when the tour has
     * audio.
     *
     * @param tour the tour, or null for none
     */
    public void setTour(MYTTour tour) {
        mTour = tour;
        mPlayPauseButton.setEnabled(getAudioUrl() != null);
    }

    /**
     * Returns the shown tour's audio url.
     *
     * @return the tour's audio url, or null without a tour
     */
    @Override
    public String getAudioUrl() {
        return mTour != null ? mTour.mAudioUrl : null;
    }

    /**
     * Returns the shown tour.
     *
     * @return the tour, or null without one
     */
    @Override
    public MYTTour getTour() {
        return mTour;
    }

    /**
     * Shows the given time as the elapsed time, and the player's duration as the total time.
     *
     * @param timeMs the time to show in milliseconds, or null for the player's current position
     */
    public void updateView(Integer timeMs) {
        MediaPlayer player = mMediaMixin != null ? mMediaMixin.getMediaPlayer() : null;
        int duration = 0;
        int time = timeMs != null ? timeMs : 0;
        if (player != null) {
            // A player that is not prepared yet refuses these calls, so 0 is shown instead.
            try {
                duration = Math.max(0, player.getDuration());
                if (timeMs == null) {
                    time = player.getCurrentPosition();
                }
            } catch (IllegalStateException e) {
                duration = 0;
            }
        }
        mElapsedTextView.setText(formatTime(Math.max(0, time)));
        mTotalTextView.setText(formatTime(duration));
    }

    /**
     * Shows zero times, disables the seek bar with its progress at 0 and shows "Play", since
     * nothing of this view's is playing then (e.g. after the audio completed).
     */
    public void resetView() {
        String zero = formatTime(0);
        mElapsedTextView.setText(zero);
        mTotalTextView.setText(zero);
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
        setPlaying(false);
    }

    /**
     * Enables or disables the play/pause button.
     *
     * @param enabled whether the button can be pressed
     */
    public void setPlayButtonEnabled(boolean enabled) {
        mPlayPauseButton.setEnabled(enabled);
    }

    /**
     * Sets the mixin that plays this view's audio; the button hands presses to it.
     *
     * @param mediaMixin the mixin
     */
    public void setMediaMixin(MYTTourDetailsMediaMixin mediaMixin) {
        mMediaMixin = mediaMixin;
    }

    /**
     * Returns the seek bar, which the mixin drives.
     *
     * @return the seek bar
     */
    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    /**
     * Switches the button's word between "Play" and "Pause".
     *
     * @param playing whether the audio is playing
     */
    public void setPlaying(boolean playing) {
        mPlayPauseButton.setText(playing ? R.string.audio_pause : R.string.audio_play);
    }

    // Formats milliseconds as mm:ss, e.g. 125400 gives "02:05".
    private static String formatTime(long timeMs) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
