package com.alsanix.android.ui.tourstop;

import com.alsanix.android.eo.object.MYTTour;

/**
 * A tour's audio track, as handed to MYTTourDetailsMediaMixin.playPausePressed.
 */
public interface MYTTourDetailsAudioTrack {

    /**
     * Returns the audio to play.
     *
     * @return the tour's audio url, or null when there is none
     */
    String getAudioUrl();

    /**
     * Returns the tour the audio belongs to.
     *
     * @return the tour
     */
    MYTTour getTour();
}
