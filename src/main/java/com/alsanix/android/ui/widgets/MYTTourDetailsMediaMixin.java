/*
 * Plays one tour's audio track at a time through the inherited media player and keeps a
 * tour-details audio view, its seek bar and Google Analytics in step with it.
 * mCurrentlyPlayingAudio holds the version group ID of the loaded tour, or -1 when none is loaded,
 * and view updates, ticks and the prepared callback compare it with the attached view's tour
 * before acting on that view. playPausePressed either toggles the loaded track or loads a new one,
 * and the asynchronous prepare then starts it with play(). play and pause take and give up audio
 * focus, while focus changes pause, duck or resume the player directly. Each tick may send a
 * percentage checkpoint event, at most once per load.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.media.JSAMediaPlayerMixin;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTTourDetailsMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener
{


    private MYTTour        mTour;
    private MYTTourDetailsAudioView mAudioView;

    /**
     * Version group ID of the tour whose audio is loaded; -1 means nothing is loaded, so no view's
     * tour matches it.
     */
    private long mCurrentlyPlayingAudio = -1;


    public MYTTourDetailsMediaMixin()
    {
        // A partial wake lock keeps the CPU running while the player plays, so audio carries on
        // with the screen off.
        mMediaPlayer.setWakeMode( MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK );
    }


    public MYTTour getTourCurrentlyPlaying()
    {
        return mTour;
    }


    // COMMON
    //////////////////////


    private boolean mWasPlayingBeforeFocusLoss = false;
    /**
     * Checkpoint percentages already reported for the current track; cleared on each new load, on
     * pauseAndReset and on completion, so each checkpoint fires once per playthrough.
     */
    private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<>();

    @Override
    protected void playTickerTick()
    {
        // Ticks do nothing until a view with a playable URL is attached.
        if( mAudioView == null || mAudioView.getAudioUrl() == null )
        {
            return;
        }

        // Only the view showing the loaded tour has its seek bar moved; any other tour's seek bar
        // is disabled so it cannot scrub audio that belongs to a different track.
        if( mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID )
        {
            if( !mMediaPlayer.isPlaying() )
            {
                return;
            }

            // A pressed seek bar is being dragged, so progress and view text are left alone until
            // the drag ends instead of fighting the thumb.
            if( mSeekBar != null && !mSeekBar.isPressed() )
            {
                updateSeekBarProgress();
            }

            if( mSeekBar != null && mAudioView != null && !mSeekBar.isPressed() )
            {
                mAudioView.updateView( null );
            }

            // Position in milliseconds; an event follows only when it lands on an exact checkpoint
            // percentage.
            sendGAEventCheckPoint( mMediaPlayer.getCurrentPosition() );
        }
        else
        {
            if( mSeekBar != null )
            {
                mSeekBar.setEnabled( false );
            }
        }
    }

    @Override
    protected void onMediaCompletion()
    {
        super.onMediaCompletion();

        // The completed event carries the full duration in seconds, e.g. 185000 ms gives 185.
        long segment = convertMilliSecondsToSeconds( getDurationSafely() );
        // Sent before mTour is cleared below, because sendGAEvent reads the tour's ID.
        if( mTour != null )
        {
            sendGAEvent( MYTGoogleAnalyticsUtil.AUDIO_ACTION_COMPLETED, segment, mTour );
        }

        // Forgetting the loaded track means the next press on any tour loads it afresh instead of
        // toggling.
        mCurrentlyPlayingAudio = -1;
        mTour = null;
        mSentCheckPointEvents.clear();
        abandonAudioFocus();
        if( mAudioView != null )
        {
            mAudioView.resetView();
        }
        updateMediaNotification();
    }

    @Override
    protected void initialise()
    {
        if( mSeekBar != null )
        {
            // Stays disabled until play() enables it, so a track that has not started cannot be
            // dragged.
            mSeekBar.setEnabled( false );
            mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged( final SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Progress set by the ticker is ignored here; only user drags preview a time.
                    if( !fromUser )
                    {
                        return;
                    }

                    // Maps the thumb onto the track length, e.g. duration 200000 ms with progress
                    // 50 of max 100 gives 100000 ms, shown in the view while dragging.
                    int time = (int) ( ( ( (double) getDurationSafely() ) * mSeekBar.getProgress() ) / ( (double) mSeekBar.getMax() ) );
                    if( mAudioView != null )
                    {
                        mAudioView.updateView( time );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                    seekBarStartTrackingTouchHandler();
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                    seekBarStopTrackingTouchHandler();
                }
            } );
        }
    }


    @Override
    public void play()
    {
        // The seek bar becomes draggable once playback starts, and focus is requested after
        // super.play().
        super.play();

        if( mSeekBar != null )
        {
            mSeekBar.setEnabled( true );
        }

        requestAudioFocus();
    }


    @Override
    public void pause()
    {
        // Focus is released on every pause so other apps may play; play() takes it back.
        super.pause();
        abandonAudioFocus();

        updateAudioViewPlayButton();
        updateMediaNotification();
    }


    /**
     * Pauses and forgets the loaded track, so the next playPausePressed loads from the start and
     * checkpoints can fire again.
     */
    public void pauseAndReset()
    {
        pause();
        mCurrentlyPlayingAudio = -1;
        mTour = null;
        mSentCheckPointEvents.clear();
    }


    @Override
    public void load( String audioUrl ) throws IllegalArgumentException, IllegalStateException, IOException
    {
        MediaPlayer player = createMediaPlayerIfRequired();
        // Reset returns the player to idle, which MediaPlayer requires before a new data source is
        // set.
        player.reset();
        mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
        mMediaPlayer.setDataSource( audioUrl );
        // The play button stays disabled until onPrepared reports the source ready.
        mAudioView.setPlayButtonEnabled( false );
        mMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared( MediaPlayer mp )
            {
                if( MYTApplication.isDebugging() )
                {
                    Log.d( "TourDetailsMediaMixin", "onPrepared() called" );
                }

                // make sure fragment is still alive
                if( mAudioView == null )
                {
                    return;
                }
                mAudioView.setPlayButtonEnabled( true );

                // play if correct audio is active
                if( mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID )
                {
                    // playPausePressed sets mCurrentlyPlayingAudio after load returns; if the
                    // attached view now shows a different tour, the IDs differ and the prepared
                    // track is not started.
                    play();
                    updateAudioViewPlayButton();
                }
            }
        } );

        // Returns at once; preparation, including buffering of a remote URL, finishes in
        // onPrepared.
        mMediaPlayer.prepareAsync();
    }


    /**
     * Returns 0 instead of throwing when the player cannot report a duration, e.g. before it is
     * prepared.
     */
    private int getDurationSafely()
    {
        try
        {
            return mMediaPlayer.getDuration();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return 0;
        }
    }


    // TickerView
    //////////////////////

    public void setAudioView( @Nullable MYTTourDetailsAudioView audioView )
    {
        // A null view is ignored, keeping the view attached before.
        if( audioView == null )
        {
            return;
        }

        mAudioView = audioView;
        mAudioView.setMediaMixin( this );
        mSeekBar = mAudioView.getSeekBar();
        // Wires the seek bar listener onto the newly attached bar.
        initialise();

        String audioUrl = mAudioView.getAudioUrl();
        if( audioUrl == null )
        {
            // A view with no audio URL is shown idle and not playing.
            mAudioView.resetView();
            mAudioView.setPlaying( false );
            return;
        }

        // The button shows playing only while the player plays this view's tour; a loaded but
        // paused track shows paused.
        boolean isActiveView = getMediaPlayer().isPlaying() && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID;
        mAudioView.setPlaying( isActiveView );

        // update for current state
        if( mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID )
        {
            updateSeekBarProgress();
            mAudioView.updateView( null );
            // Enabled even when paused, so a loaded track can still be scrubbed.
            mSeekBar.setEnabled( true );
        }
        else
        {
            mAudioView.resetView();
        }
    }


    public void playPausePressed( @NonNull final MYTTourDetailsAudioTrack track, boolean allowPause )
    {
        // A track without a URL is a caller error, not a silent no-op.
        if( track.getAudioUrl() == null )
        {
            throw new IllegalStateException( "Should not be able to play a tour audio track if null" );
        }

        // Same tour: toggle play and pause, reporting the position in seconds where it happened,
        // e.g. 65400 ms gives 65.
        if( mCurrentlyPlayingAudio == track.getTour().mVersionGroupID )
        {
            // provide GA event at current time on pause
            long segment = convertMilliSecondsToSeconds( getMediaPlayer().getCurrentPosition() );

            // toggle pause
            if( mMediaPlayer.isPlaying() )
            {
                // With allowPause false, a press on the playing track does nothing, so the call
                // can only start or resume.
                if( !allowPause )
                {
                    return;
                }

                pause();
                sendGAEvent( MYTGoogleAnalyticsUtil.AUDIO_ACTION_PAUSE, segment, mTour );
            }
            else
            {
                play();
                sendGAEvent( MYTGoogleAnalyticsUtil.AUDIO_ACTION_START, segment, mTour );
            }
        }
        else
        {
            // attempt to load audio and start if successful
            try
            {
                mSentCheckPointEvents.clear();
                load( track.getAudioUrl() );
                // Set only after load succeeds; if load throws, the previous ID and tour stay,
                // though the checkpoint list has already been cleared.
                mCurrentlyPlayingAudio = track.getTour().mVersionGroupID;
                mTour = track.getTour();
                // The start event for a new load always carries position 0.
                sendGAEvent( MYTGoogleAnalyticsUtil.AUDIO_ACTION_START, 0, mTour );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        // Runs for both branches, including after a failed load.
        updateAudioViewPlayButton();
        updateMediaNotification();
    }


    private void updateAudioViewPlayButton()
    {
        // Only the loaded tour's view mirrors the player; other tours' buttons are left unchanged.
        if( mAudioView != null && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID )
        {
            mAudioView.setPlaying( getMediaPlayer().isPlaying() );
        }
    }


    // AUDIO FOCUS
    //////////////////////
    private void requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService( Context.AUDIO_SERVICE );
        // Asks for long-term focus on the music stream, with this object receiving later focus
        // changes.
        audioManager.requestAudioFocus( MYTTourDetailsMediaMixin.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
    }


    // Given up when playback pauses or completes; play() requests it again.
    private void abandonAudioFocus()
    {
        AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService( Context.AUDIO_SERVICE );
        audioManager.abandonAudioFocus( MYTTourDetailsMediaMixin.this );
    }


    @Override
    public void onAudioFocusChange( int focusChange )
    {
        switch( focusChange )
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            {
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.i( "AUDIOFOCUS_GAIN", "MYT" );
                }

                // mWasPlayingBeforeFocusLoss is true only when a loss below paused a playing
                // track, so a gain after ducking or after a user pause does not call play().
                if( mMediaPlayer == null || ( mWasPlayingBeforeFocusLoss && !mMediaPlayer.isPlaying() ) )
                {
                    // resume, end ducking, or resume/restart from focus loss
                    play();
                }
                // Cleared once used, so a later gain does not resume after the user paused.
                mWasPlayingBeforeFocusLoss = false;

                // Re-attaching the current view redraws its seek bar and button for the new state.
                setAudioView( mAudioView );
                // Undoes any ducking set by AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                mMediaPlayer.setVolume( 1.0f, 1.0f );

                updateMediaNotification();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            {
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.i( "AUDIOFOCUS_LOSS_TRANSIENT", "MYT" );
                }

                // The player is paused directly rather than through pause(), so focus is not
                // abandoned and the later gain can still arrive.
                mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
                if( mMediaPlayer.isPlaying() )
                {
                    mMediaPlayer.pause();
                }

                updateAudioViewPlayButton();
                updateMediaNotification();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            {
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.i( "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", "MYT" );
                }

                // duck sound by lowering volume
                if( mMediaPlayer.isPlaying() )
                {
                    // Volume drops to 10% until the next gain restores full volume.
                    mMediaPlayer.setVolume( 0.1f, 0.1f );
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS:
            {
                if( MYTApplication.isDebugging() )
                {
                    JSALogUtil.i( "AUDIOFOCUS_LOSS", "MYT" );
                }

                // The flag is recorded on permanent loss too, so any later gain resumes a track
                // that was playing.
                mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
                if( mMediaPlayer.isPlaying() )
                {
                    mMediaPlayer.pause();
                }

                updateAudioViewPlayButton();
                updateMediaNotification();
                break;
            }
        }
    }


    // GOOGLE ANALYTIC EVENTS

    private void sendGAEvent( String action, long value, MYTTour tour )
    {
        // The label names the app and tour, e.g. app ID "com.example.tours" and ID 42 give
        // "/app/com.example.tours/tour/42/media"; tour must be non-null.
        String label = String.format( MYTGoogleAnalyticsUtil.MEDIA_LABEL_TOUR, MYTApplication.getContext().getString( R.string.app_id ), tour.mVersionGroupID );
        MYTGoogleAnalyticsUtil.sendEvent( MYTGoogleAnalyticsUtil.MEDIA_CATEGORY, action, label, value );
    }


    private void sendGAEventCheckPoint( int position )
    {
        // Truncated to a whole percent, e.g. 30500 ms of 120000 ms is 25.4, giving 25, a
        // checkpoint; a checkpoint is reported only if some tick falls within that whole percent.
        int percentage = (int) ( ( ( (double) position ) / getDurationSafely() ) * 100 );

        // only send event if we at a point
        boolean exists = false;
        for( int item : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS )
        {
            if( item == percentage )
            {
                exists = true;
                break;
            }
        }

        if( !exists )
        {
            return;
        }

        // check not previously sent
        if( mSentCheckPointEvents.contains( percentage ) )
        {
            return;
        }
        mSentCheckPointEvents.add( percentage ); // make sure previously sent event is not sent over again

        // e.g. 25 gives the action "audio_complete_25", sent with 25 as the event value.
        String action = String.format( MYTGoogleAnalyticsUtil.AUDIO_ACTION_CHECKPOINT, percentage );
        sendGAEvent( action, percentage, mTour );
    }


    private long convertMilliSecondsToSeconds( long milliSeconds )
    {
        // Truncates, so 1999 ms gives 1.
        return TimeUnit.MILLISECONDS.toSeconds( milliSeconds );
    }


    //TODO: media notification
    private void updateMediaNotification()
    {

    }
}
