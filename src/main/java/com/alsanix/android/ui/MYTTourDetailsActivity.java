package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.job.MYTDownloadTourService;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;

import java.util.List;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * The launcher screen: a tour's name and download state, its download button, its audio and the
 * ways on to its stops and to the geofences. It shows the tour named by
 * {@link #EXTRA_TOUR_VERSION_GROUP_ID}, else the first top-level tour, else a line saying there is
 * no tour yet.
 */
public class MYTTourDetailsActivity extends Activity implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Int extra: the mVersionGroupID of the tour to show.
     */
    public static final String EXTRA_TOUR_VERSION_GROUP_ID = "extra_tour_version_group_id";

    /**
     * The app's one media mixin, so audio keeps playing across screens.
     */
    private static MYTTourDetailsMediaMixin sMediaMixin;

    private TextView mNoTourTextView;

    private View mDetailsContainer;

    private TextView mNameTextView;

    private TextView mDownloadStateTextView;

    private Button mDownloadButton;

    private MYTTourDetailsAudioView mAudioView;

    private Button mStopsButton;

    private Button mGeoFencesButton;

    /**
     * The tour shown, as the model holds it; null while there is none.
     */
    private MYTTour mTour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSAApplication.Trojan.registerActivityCreation(MYTApplication.getApplication(), this, getIntent());
        // A MAIN start drops the launch load of the model, so the model is loaded again.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            MYTApplication.getApplication().loadModel();
        }

        setContentView(R.layout.activity_tour_details);
        mNoTourTextView = (TextView) findViewById(R.id.tour_details_no_tour_textview);
        mDetailsContainer = findViewById(R.id.tour_details_container);
        mNameTextView = (TextView) findViewById(R.id.tour_details_name_textview);
        mDownloadStateTextView = (TextView) findViewById(R.id.tour_details_download_state_textview);
        mDownloadButton = (Button) findViewById(R.id.tour_details_download_button);
        mAudioView = (MYTTourDetailsAudioView) findViewById(R.id.tour_details_audio_view);
        mStopsButton = (Button) findViewById(R.id.tour_details_stops_button);
        mGeoFencesButton = (Button) findViewById(R.id.tour_details_geofences_button);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPressed();
            }
        });

        mStopsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTour == null) {
                    return;
                }
                Intent intent = new Intent(MYTTourDetailsActivity.this, MYTTourStopActivity.class);
                intent.putExtra(EXTRA_TOUR_VERSION_GROUP_ID, mTour.mVersionGroupID);
                startActivity(intent);
            }
        });

        mGeoFencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MYTTourDetailsActivity.this, MYTGeoFenceActivity.class));
            }
        });

        updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start listening to events
        MYTApplication.getApplicationModel().registerListener(this);

        // The model may have changed while this screen was stopped.
        updateView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop listening to events
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Any model change may concern the shown tour or which tour is shown.
        updateView();
    }

    /**
     * Returns the app's media mixin, creating it on first use.
     */
    private static MYTTourDetailsMediaMixin getMediaMixin() {
        if (sMediaMixin == null) {
            sMediaMixin = new MYTTourDetailsMediaMixin();
        }
        return sMediaMixin;
    }

    /**
     * Finds the tour to show: the one the intent names, else the model's first top-level tour.
     *
     * @return the tour, or null when the model has none
     */
    private MYTTour findTour() {
        MYTModel model = MYTApplication.getApplicationModel();
        if (getIntent() != null && getIntent().hasExtra(EXTRA_TOUR_VERSION_GROUP_ID)) {
            MYTTour tour = model.getTour(getIntent().getIntExtra(EXTRA_TOUR_VERSION_GROUP_ID, -1));
            if (tour != null) {
                return tour;
            }
        }

        List<MYTTour> tours = model.getTours();
        return JSAArrayUtil.isEmpty(tours) ? null : tours.get(0);
    }

    /**
     * Shows the current tour and its download state.
     */
    private void updateView() {
        MYTTour tour = findTour();

        if (tour == null) {
            mTour = null;
            mNoTourTextView.setVisibility(View.VISIBLE);
            mDetailsContainer.setVisibility(View.GONE);
            return;
        }

        mNoTourTextView.setVisibility(View.GONE);
        mDetailsContainer.setVisibility(View.VISIBLE);

        // The audio view is given a tour only when the model's tour object changes, so the mixin
        // keeps the view's playing state in between.
        if (tour != mTour) {
            mTour = tour;
            mAudioView.setTour(tour);
            getMediaMixin().setAudioView(mAudioView);
        }

        mNameTextView.setText(tour.mName);
        mDownloadStateTextView.setText(getDownloadState(tour));

        // While it initialises or downloads, the button stops the download. It is disabled while
        // installing, which cannot be stopped.
        boolean busy = tour.isInitialisingDownload() || tour.isDownloading();
        mDownloadButton.setText(busy ? R.string.stop_download : R.string.download);
        mDownloadButton.setEnabled(!tour.isInstalling());

        mStopsButton.setEnabled(tour.mDownloaded);
    }

    /**
     * Returns the text describing the tour's download state, e.g. "Downloading 42%".
     */
    private String getDownloadState(MYTTour tour) {
        if (tour.isInitialisingDownload()) {
            return getString(R.string.download_state_preparing);
        }
        if (tour.isDownloading()) {
            // The percentage is -1 before the first progress report.
            return getString(R.string.download_state_downloading, Math.max(0, tour.getDownloadPercentage()));
        }
        if (tour.isInstalling()) {
            return getString(R.string.download_state_installing);
        }
        if (tour.mDownloaded) {
            return getString(R.string.download_state_downloaded);
        }
        return getString(R.string.download_state_not_downloaded);
    }

    /**
     * Stops the running download of the shown tour, or starts one.
     */
    private void downloadPressed() {
        MYTTour tour = mTour;
        if (tour == null) {
            return;
        }
        MYTModel model = MYTApplication.getApplicationModel();

        if (tour.isInitialisingDownload() || tour.isDownloading()) {
            stopService(new Intent(this, MYTDownloadTourService.class));
            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            model.tourUpdated(tour);
        } else {
            tour.setInitialisingDownload(true);
            model.tourUpdated(tour);

            Intent intent = new Intent(this, MYTDownloadTourService.class);
            intent.putExtras(MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));
            startService(intent);
        }
    }
}
