package com.alsanix.android.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.tourstop.MYTTourStopNavigationFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Shows a tour's stops: the navigation list of the stops, and the name of the stop or sub stop
 * being shown. The tour is named by the {@link MYTTourDetailsActivity#EXTRA_TOUR_VERSION_GROUP_ID}
 * extra.
 */
public class MYTTourStopActivity extends Activity implements MYTTourStopNavigationFragment.FragmentListener {

    private static final String NAVIGATION_FRAGMENT_TAG = "tour_stop_navigation";

    private int mTourVersionGroupId;

    /**
     * The tour's top-level stops in position order, each holding its sub stops.
     */
    private final List<MYTTourStop> mTourStops = new ArrayList<>();

    private MYTTourStopNavigationFragment mNavigationFragment;

    private TextView mCurrentStopTextView;

    private boolean mStopsHandedToFragment;

    private boolean mShowingSubStops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_stop);
        mCurrentStopTextView = (TextView) findViewById(R.id.tour_stop_current_textview);

        mTourVersionGroupId = getIntent().getIntExtra(MYTTourDetailsActivity.EXTRA_TOUR_VERSION_GROUP_ID, -1);
        loadTourStops();

        // A retained fragment is found again after a configuration change.
        FragmentManager fragmentManager = getFragmentManager();
        mNavigationFragment = (MYTTourStopNavigationFragment) fragmentManager.findFragmentByTag(NAVIGATION_FRAGMENT_TAG);
        if (mNavigationFragment == null) {
            mNavigationFragment = MYTTourStopNavigationFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.tour_stop_navigation_container, mNavigationFragment, NAVIGATION_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment builds its adapter in onActivityCreated, which has run by now, so the
        // stops are handed over on the first start.
        if (!mStopsHandedToFragment) {
            mStopsHandedToFragment = true;
            mNavigationFragment.setStops(mTourStops);
            if (!mTourStops.isEmpty()) {
                goToStop(0);
            }
        }
    }

    /**
     * Reads the tour's top-level stops, ordered by position, each with its sub stops.
     */
    private void loadTourStops() {
        mTourStops.clear();
        try {
            Dao<MYTTourStop, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);

            QueryBuilder<MYTTourStop, Integer> stopsQuery = dao.queryBuilder();
            stopsQuery.orderBy("position", true)
                      .where().eq("tour_version_group_id", new SelectArg(mTourVersionGroupId))
                      .and().isNull("parent_stop");
            List<MYTTourStop> stops = stopsQuery.query();

            // One prepared query serves every stop; only its parent argument changes.
            SelectArg parentStopArg = new SelectArg();
            QueryBuilder<MYTTourStop, Integer> subStopsQuery = dao.queryBuilder();
            subStopsQuery.orderBy("position", true).where().eq("parent_stop", parentStopArg);
            PreparedQuery<MYTTourStop> preparedSubStopsQuery = subStopsQuery.prepare();

            for (MYTTourStop stop : stops) {
                parentStopArg.setValue(stop.getId());
                stop.setSubStops(dao.query(preparedSubStopsQuery));
            }
            mTourStops.addAll(stops);
        } catch (SQLException e) {
            JSALogUtil.e("Could not read the stops of tour " + mTourVersionGroupId, e, MYTTourStopActivity.class);
        }
    }

    //--------------------------------------------------------------------------------------------
    // MYTTourStopNavigationFragment.FragmentListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void goToStop(int index) {
        mShowingSubStops = false;
        mCurrentStopTextView.setText(mTourStops.get(index).getName());
        mNavigationFragment.setSelected(index);
    }

    @Override
    public void goToSubStop(MYTTourStop stop, int subStopIndex) {
        MYTTourStop subStop = stop.getSubStops().get(subStopIndex);
        // Set first, since the navigation rows show the sub stop's dot only while this is true.
        mShowingSubStops = true;
        mCurrentStopTextView.setText(subStop.getName());
        mNavigationFragment.setSelectedSubStop(subStop);
    }

    @Override
    public MYTTour getTour() {
        return MYTApplication.getApplicationModel().getTour(mTourVersionGroupId);
    }

    @Override
    public List<MYTTourStop> getTourStops() {
        return mTourStops;
    }

    @Override
    public boolean isShowingSubStops() {
        return mShowingSubStops;
    }

    @Override
    public void closeDrawer() {
        // This host shows the navigation list in its layout, not in a drawer, so there is nothing to close.
    }

    @Override
    public void backToTourDetails() {
        Intent intent = new Intent(this, MYTTourDetailsActivity.class);
        intent.putExtra(MYTTourDetailsActivity.EXTRA_TOUR_VERSION_GROUP_ID, mTourVersionGroupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void returnToPreviousStopActivity(int stopIndex) {
        goToStop(stopIndex);
    }
}
