/*
 * Shows the tour stop navigation list and turns taps into calls on the host's FragmentListener:
 * the phone-only header goes back to tour details, a sub stop row calls goToSubStop and any other
 * row goToStop. mTourStops is shared with the adapter, so setStops refills it in place, while
 * setSelected and setSelectedSubStop push the host's current choice into the adapter and the
 * checked row. These setters use the adapter built in onActivityCreated. Between onStart and
 * onStop the fragment listens to the application model and recolors its views once tour colors
 * load.
 */
package com.alsanix.android.ui.tourstop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTTourStopNavigationFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

    private MYTTourStopNavigationAdapter mAdapter;

    private FragmentListener mFragmentListener;

    private View mHeaderView;

    private boolean mViewsInitialised;

    private ListView mListView;

    private TextView mBackView;

    /**
     * The adapter reads this same list, so setStops clears and refills it instead of replacing it.
     */
    private final List<MYTTourStop> mTourStops = new ArrayList<MYTTourStop>();

    /**
     * Kept so a sub stop chosen before the views exist, or before a retained instance gets new
     * views, is handed to the new adapter in onActivityCreated.
     */
    private MYTTourStop mSelectedSubStop;

    /*
     * Factory methods
     */

    /**
     * Create a new instance of this fragment.
     *
     * @return A new instance of MYTTourStopNavigationFragment.
     */
    public static MYTTourStopNavigationFragment newInstance() {
        final Bundle fragmentArgs = new Bundle();

        final MYTTourStopNavigationFragment fragment = new MYTTourStopNavigationFragment();
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourstop_navigation_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.tourstop_navigation_listview);
        mHeaderView = inflater.inflate(R.layout.tour_stop_nav_header, container, false);
        mBackView = (TextView) mHeaderView.findViewById(R.id.back_text_view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mTourStops and
        // mSelectedSubStop survive while the views and adapter are rebuilt below.
        super.setRetainInstance(true);
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)getActivity();
        }

        // set the click listener on the list view
        mListView.setOnItemClickListener(new ListItemClickListener());
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Only phones get the back header, which shifts every row down by one; the click listener
        // and the checked rows compensate for this. It is added before the adapter is set, as
        // older platforms require.
        if (!MYTUtil.isTablet()){
            mListView.addHeaderView(mHeaderView);
        }

        mAdapter = new MYTTourStopNavigationAdapter(getActivity(), mTourStops);
        mListView.setAdapter(mAdapter);
        setSelectedSubStop(mSelectedSubStop);
        // recolorViews returns early until this flag is set; if colors are not loaded yet, the
        // colors-loaded event recolors later.
        mViewsInitialised = true;
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod(); }
    }

    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            return;
        }
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event) {
        if (event.getPropertyName().equals(MYTModel.EVENT_TOUR_COLORS_LOADED)) {
            recolorViews();
        }
    }

    private void recolorViews() {
        if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod(); }
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        // Does nothing until tour colors have loaded and the views exist; onActivityCreated and
        // the colors-loaded event each call this.
        if (colorPalette == null || !mViewsInitialised) {
            return;
        }

        mListView.setBackgroundColor(colorPalette.getBackgroundColor());
        mListView.setDivider(colorPalette.getDividerStyle());
        mListView.setDividerHeight(1);
        mBackView.setTextColor(colorPalette.getTextColor());
        final Drawable img = colorPalette.getPreviousStopIcon();
        mBackView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    public void setSelected(int index) {
        if (MYTApplication.isDebugging()) { JSALogUtil.i("NavFrag - setSelected - " + index); }
        mAdapter.setSelectedIndex(index);
        // The adapter's count and items depend on the selected index, so the list is refreshed
        // before the row is checked and scrolled to, offset by the header on phones.
        mAdapter.notifyDataSetChanged();
        mListView.setItemChecked(index + mListView.getHeaderViewsCount(), true);
        mListView.setSelection(index + mListView.getHeaderViewsCount());
    }


    public void setSelectedSubStop(MYTTourStop subStop) {
        mSelectedSubStop = subStop;
        mAdapter.setSelectedSubStop(subStop);
    }

    public void setStops(List<MYTTourStop> stops){
        mTourStops.clear();
        mTourStops.addAll(stops);
        // mAdapter is created in onActivityCreated, so this needs that step to have run.
        mAdapter.notifyDataSetChanged();
    }

    private class ListItemClickListener implements ListView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // on phones the header view occupies the first row
            if (!MYTUtil.isTablet()) {
                // Phone example: the header is row 0, so tapping row 3 becomes position 2 and
                // tapping the header gives -1. Tablets have no header, and list positions never
                // reach -1.
                position--;
            }
            if (position == -1) {
                mFragmentListener.backToTourDetails();
            } else {
                // The tapped row is unchecked first; afterwards the selected parent stop is
                // checked for a sub stop tap, or the resulting stop otherwise.
                mListView.setItemChecked(position + mListView.getHeaderViewsCount(), false);
                MYTTourStop subSelectStop = mAdapter.checkIfSubStopClicked(position);
                if (subSelectStop != null) {
                    MYTTourStop currentStop = mTourStops.get(mAdapter.getSelectedIndex());

                    // Offset within the selected stop's sub stops: with stop 1 selected, position
                    // 2 gives sub stop 0.
                    int subPosition = position - mAdapter.getSelectedIndex() - 1;
                    mFragmentListener.goToSubStop(currentStop, subPosition);
                    mListView.setItemChecked(mAdapter.getSelectedIndex() + mListView.getHeaderViewsCount(), true);
                } else {
                    // Converts the list position to an index in mTourStops by removing the
                    // expanded sub stop rows.
                    position = mAdapter.calculateSelectedIndex(position);
                    mFragmentListener.goToStop(position);
                    mListView.setItemChecked(position + mListView.getHeaderViewsCount(), true);
                }
            }

        }
    }

    /**
     * Callbacks the host activity provides; this fragment calls goToStop, goToSubStop and
     * backToTourDetails.
     */
    public interface FragmentListener {

        /**
         * Receives an index into the top-level stop list, already corrected for any sub stop rows
         * shown.
         */
        void goToStop(int index);

        /**
         * Notify the Host that a sub stop of the given stop was selected.
         * @param stop
         */
        void goToSubStop(MYTTourStop stop, int subStopIndex);

        MYTTour getTour();

        List<MYTTourStop> getTourStops();

        boolean isShowingSubStops();

        void closeDrawer();

        void backToTourDetails();

        void returnToPreviousStopActivity(int stopIndex);

    }
}
