package nz.co.meldavia.android.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * Holds a {@link MediaPlayer} and keeps a {@link SeekBar} in step with it. While playing, a ticker
 * on the main looper calls {@link #playTickerTick()} every 500 ms.
 */
public abstract class JSAMediaPlayerMixin {

    private static final long TICKER_INTERVAL_MS = 500;

    protected MediaPlayer mMediaPlayer;

    protected SeekBar mSeekBar;

    private final Handler mTickerHandler = new Handler(Looper.getMainLooper());

    private boolean mTickerRunning;

    private final Runnable mTickerRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick posted before the ticker stopped is dropped.
            if (!mTickerRunning) {
                return;
            }
            playTickerTick();
            mTickerHandler.postDelayed(this, TICKER_INTERVAL_MS);
        }
    };

    /**
     * Creates the media player, so subclass constructors can already use it.
     */
    public JSAMediaPlayerMixin() {
        createMediaPlayerIfRequired();
    }

    /**
     * Creates the media player, with its completion listener, when there is none yet.
     *
     * @return the media player
     */
    protected MediaPlayer createMediaPlayerIfRequired() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onMediaCompletion();
                }
            });
        }
        return mMediaPlayer;
    }

    /**
     * Returns the media player.
     *
     * @return the media player
     */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Loads the given url into the player and prepares it asynchronously.
     *
     * @param url the audio to load
     */
    public void load(String url) throws IllegalArgumentException, IllegalStateException, IOException {
        MediaPlayer player = createMediaPlayerIfRequired();
        player.reset();
        player.setDataSource(url);
        player.prepareAsync();
    }

    /**
     * Starts playback and the ticker.
     */
    public void play() {
        createMediaPlayerIfRequired().start();
        startTicker();
    }

    /**
     * Pauses playback and stops the ticker.
     */
    public void pause() {
        // Pausing a player that is not playing is not allowed in every state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        stopTicker();
    }

    /**
     * Hook for subclasses to set up the seek bar and listeners; does nothing by default.
     */
    protected void initialise() {
    }

    /**
     * Called when the player reaches the end: stops the ticker and returns the seek bar to 0.
     */
    protected void onMediaCompletion() {
        stopTicker();
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
    }

    /**
     * Called every 500 ms on the main looper while playing.
     */
    protected abstract void playTickerTick();

    /**
     * Sets the seek bar's progress to the player's position relative to its duration.
     */
    protected void updateSeekBarProgress() {
        if (mSeekBar == null || mMediaPlayer == null) {
            return;
        }
        int duration = mMediaPlayer.getDuration();
        if (duration <= 0) {
            mSeekBar.setProgress(0);
            return;
        }
        // Done in long, since position times max can exceed the int range.
        long progress = ((long) mMediaPlayer.getCurrentPosition()) * mSeekBar.getMax() / duration;
        mSeekBar.setProgress((int) progress);
    }

    /**
     * Called when the user starts dragging the seek bar: holds the ticker, so it does not move the
     * thumb under the user's finger.
     */
    protected void seekBarStartTrackingTouchHandler() {
        stopTicker();
    }

    /**
     * Called when the user lets go of the seek bar: seeks the player to the chosen point and
     * resumes the ticker when playing.
     */
    protected void seekBarStopTrackingTouchHandler() {
        if (mSeekBar == null || mMediaPlayer == null || mSeekBar.getMax() <= 0) {
            return;
        }
        // Done in long, since duration times progress can exceed the int range.
        long position = ((long) mMediaPlayer.getDuration()) * mSeekBar.getProgress() / mSeekBar.getMax();
        mMediaPlayer.seekTo((int) position);

        // Resumes the ticker held while dragging.
        if (mMediaPlayer.isPlaying()) {
            startTicker();
        }
    }

    private void startTicker() {
        // Removed first so that a second play does not run two tickers.
        mTickerHandler.removeCallbacks(mTickerRunnable);
        mTickerRunning = true;
        mTickerHandler.postDelayed(mTickerRunnable, TICKER_INTERVAL_MS);
    }

    private void stopTicker() {
        mTickerRunning = false;
        mTickerHandler.removeCallbacks(mTickerRunnable);
    }
}
