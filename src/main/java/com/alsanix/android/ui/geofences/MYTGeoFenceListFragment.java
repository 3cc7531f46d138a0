/*
 * Lists the geo fences from the database that have been triggered, and passes a tapped fence to a
 * FragmentListener, either the parent fragment or the activity. A GetGeofencesTask loads the
 * fences; its onPostExecute refills mGeoFences, the list the adapter shares, with triggered
 * entries only, and then refreshes the view. A reload is started on creation and whenever
 * "EVENT_GEOFENCE_UPDATED" arrives, whether as a broadcast, a model event, or an action the
 * application logged while the fragment was stopped. onStop hands the broadcast handler to the
 * application for logging, and onStart takes back whatever was logged. The model's color palette
 * styles the dividers, the background and the empty text.
 */
package com.alsanix.android.ui.geofences;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Acts as a model event listener, a list click listener and a broadcast receiver at the same time.
 */
@SuppressWarnings("deprecation")
public class MYTGeoFenceListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, 
                                                                     AdapterView.OnItemClickListener,
                                                                     JSABroadcastReceiver {

    // Constants
    public static final String TAG = MYTGeoFenceListFragment.class.getSimpleName();
    // Interfaces
    private FragmentListener mFragmentListener;
    // Private UI elements
    private View mParentContainer;
    /**
     * Found under android.R.id.empty, the id a ListFragment uses for the view it shows when the
     * list has no items.
     */
    private TextView mEmptyView;
    // Private objects
    private MYTGeoFencesAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place with clear
     * and addAll. Assigning a new list would leave the adapter showing the old one.
     */
    private List<MYTGeoFence> mGeoFences = new ArrayList<>();
    /**
     * Only the most recent load is tracked, because starting a new task first cancels the previous
     * one.
     */
    private GetGeofencesTask mGetGeofencesTask;
    private boolean mViewsInitialised;
    /**
     * Set by setInitialSelection and cleared by the first updateView that consumes it.
     */
    private boolean mSetFirstPage;
    /**
     * Created in onActivityCreated, which must run before onStart because onStart uses the
     * handler.
     */
    private JSABroadcastHandler mBroadcastHandler;

    /**
     * No arguments are needed, so the bundle stays empty.
     */
    public static MYTGeoFenceListFragment newInstance() {
        Bundle args = new Bundle();
        MYTGeoFenceListFragment fragment = new MYTGeoFenceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    // Life cycle
    //--------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geofence_list_fragment, container, false);

        // Save references to views
        mParentContainer = view.findViewById(R.id.parent_container);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        // We can either be a child fragment or hosted by the activity
        if (getParentFragment() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getParentFragment();
        } else if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        mAdapter = new MYTGeoFencesAdapter(getActivity(), mGeoFences);
        // The adapter wraps mGeoFences directly, and each load refills that list.
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        // Keep the selected item checked on tablets
        if (MYTUtil.isTablet()) {
            // Single choice mode is what lets setItemChecked in updateView highlight a row.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }

        // Setup broadcast handler
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // The action string must match the literals checked in notifyAdapterDataSetChanged and
        // onEvent.
        mBroadcastHandler.addAction("EVENT_GEOFENCE_UPDATED");

        // We are now ready for an update
        mViewsInitialised = true;

        sendGAScreen();

        recolorViews();
        // The first load runs only after the adapter exists, since onPostExecute refreshes it.
        startGetGeofencesTask();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register broadcast handler
        mBroadcastHandler.startHandling();

        // Start listening to events
        MYTApplication.getApplicationModel().registerListener(this);

        // Handle the broadcasts that were logged while this fragment was stopped.
        Set<String> logDuringPause = MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
        // Only a non-empty set of actions logged while stopped is checked for a geofence update;
        // an empty set skips the check.
        if (logDuringPause.size() != 0) {
            notifyAdapterDataSetChanged(logDuringPause);
        }

        // Also consumes a pending initial selection, if setInitialSelection was called before
        // start.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening to events
        MYTApplication.getApplicationModel().unregisterListener(this);

        // Start logging broadcasts until the fragment is started again.
        MYTApplication.getApplication().startBridgeLogging(mBroadcastHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A task still running is cancelled here, so its result is not applied once the view is
        // gone.
        cancelGetGeofencesTask();
        // Ends any logging that onStop started; the returned actions are discarded because no view
        // remains to update.
        MYTApplication.getApplication().stopBridgeLogging(mBroadcastHandler);
    }

    //--------------------------------------------------------------------------------------------
    // JSABroadcastReceiver
    //--------------------------------------------------------------------------------------------

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        // Wrapping the single action in a set lets live broadcasts share the code path used for
        // actions logged while stopped.
        Set<String> actions = new HashSet<>(Arrays.asList(action));
        notifyAdapterDataSetChanged(actions);
    }

    //--------------------------------------------------------------------------------------------
    // Private helpers
    //--------------------------------------------------------------------------------------------

    /**
     * Reloads the geofence data if a geofence update is among the given events.
     *
     * @param methods The events that have been received
     */
    private void notifyAdapterDataSetChanged(Set<String> methods) {
        Iterator<String> iterator = methods.iterator();

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("Logged events: " + methods.size());
        }

        while (iterator.hasNext()) {
            String method = iterator.next();
            // A match starts a reload. Because startGetGeofencesTask cancels any running task,
            // repeated starts leave only the latest load in progress.
            if (method.equals("EVENT_GEOFENCE_UPDATED")) {
                startGetGeofencesTask();
            }
        }
    }

    /**
     * Sends an analytics screen view for this fragment.
     */
    private void sendGAScreen() {
        // Send Google Analytics
        MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.GEOFENCE_LIST, getString(R.string.app_id)));
    }

    /**
     * Updates the views of this fragment.
     */
    private void updateView() {
        if (isAdded() && mViewsInitialised) {

            // The flag is cleared before checking the item, so the first row is auto-selected only
            // once for each setInitialSelection call.
            if (mSetFirstPage) {
                mSetFirstPage = false;
                getListView().setItemChecked(0, true);
            }

            // Needed after every load because onPostExecute mutates the shared list in place.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void recolorViews() {
        // Get color palette
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if ((colorPalette == null) || (!mViewsInitialised)) { return; }

        // List
        getListView().setDivider(colorPalette.getDividerStyle());
        // The height is set after setDivider because ListView resets the divider height when a new
        // divider is assigned.
        getListView().setDividerHeight(1);

        // Background and empty view
        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mEmptyView.setTextColor(colorPalette.getTextColor());
    }

    //--------------------------------------------------------------------------------------------
    // JSAOnEventListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String method = event.getPropertyName();
        // A geofence update arriving as a model event triggers the same reload as the broadcast
        // does.
        switch (method) {
            case MYTModel.EVENT_APP_COLORS_LOADED:
                recolorViews();
                break;
            case "EVENT_GEOFENCE_UPDATED":
                startGetGeofencesTask();
                break;
        }
    }

    //--------------------------------------------------------------------------------------------
    // AdapterView.OnItemClickListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item at the clicked position comes from the adapter backed by mGeoFences.
        MYTGeoFence geoFence = (MYTGeoFence) parent.getItemAtPosition(position);

        // Open geo fence
        mFragmentListener.viewGeoFence(geoFence);
    }

    //--------------------------------------------------------------------------------------------
    // Public helpers
    //--------------------------------------------------------------------------------------------

    public void setInitialSelection() {
        // Takes effect on the next updateView, for example in onStart or after a load finishes.
        mSetFirstPage = true;
    }

    //--------------------------------------------------------------------------------------------
    // Listeners
    //--------------------------------------------------------------------------------------------

    public interface FragmentListener {

        void viewGeoFence(MYTGeoFence geoFence);
    }

    //--------------------------------------------------------------------------------------------
    // GetGeofencesTask
    //--------------------------------------------------------------------------------------------

    private class GetGeofencesTask extends MYTDatabaseUtil.GetGeofencesAsyncTask {

        /**
         * Replaces the shared list with the query result and refreshes the list view.
         */
        @Override
        protected void onPostExecute(List<MYTDbGeoFence> dbGeoFences) {
            super.onPostExecute(dbGeoFences);

            // The list is cleared first, so a null or empty result leaves it empty and the empty
            // view is shown.
            mGeoFences.clear();

            if (!JSAArrayUtil.isEmpty(dbGeoFences)) {
                // Filter out untriggered geo fences before adding them
                ArrayList<MYTDbGeoFence> filteredList = JSAArrayUtil.filter(dbGeoFences, new JSAArrayUtil.FilterFunction<MYTDbGeoFence>() {
                    @Override
                    public boolean filter(MYTDbGeoFence item) {
                        // Only triggered fences are kept; for example, five stored fences of which
                        // two have triggered show as two rows.
                        return item.isTriggered();
                    }
                });

                mGeoFences.addAll(filteredList);
            }

            // updateView does nothing unless the fragment is added and its views are initialised.
            updateView();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Private helpers
    //--------------------------------------------------------------------------------------------

    /**
     * Starts a new GetGeofencesTask.
     */
    private void startGetGeofencesTask() {
        // Cancelling first keeps mGetGeofencesTask pointing at the one task whose result should be
        // applied.
        cancelGetGeofencesTask();

        mGetGeofencesTask = new GetGeofencesTask();
        mGetGeofencesTask.execute();
    }

    /**
     * Cancels any currently running GetGeofencesTask.
     */
    private void cancelGetGeofencesTask() {
        // Only a task in the RUNNING state is cancelled, but the reference is cleared whatever the
        // status.
        if ((mGetGeofencesTask != null) && (mGetGeofencesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            mGetGeofencesTask.cancel(true);
        }
        mGetGeofencesTask = null;
    }
}
