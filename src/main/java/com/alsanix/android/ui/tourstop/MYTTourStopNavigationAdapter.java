/*
 * Feeds the tour stop navigation list with the top-level stops and, directly under the selected
 * stop, that stop's sub stops spliced into the same list. getCount and getItem map each list
 * position onto either the stop list or the selected stop's sub stop list, using the selected
 * index kept by the superclass. calculateSelectedIndex and checkIfSubStopClicked undo that mapping
 * for clicked positions. updateRow fills each reused row through the SectionWrapper holder, and
 * mSelectedSubStop, set by clicks or by the host, decides which sub stop row shows its dot.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourStopNavigationAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopNavigationAdapter.SectionWrapper> {

    /**
     * Used for image foregrounds; set once in the constructor, with a default instance when the
     * model has no tour colors yet.
     */
    private MYTColorPalette mColorPalette;

    private final ImageLoader mImageLoader;

    /**
     * Same list reference passed to the superclass, used to look up the selected stop by index, so
     * changes the owner makes to that list are seen here.
     */
    private List<MYTTourStop> mStops;

    /**
     * Sub stop whose row shows the dot, matched by name in updateRow; checkIfSubStopClicked clears
     * it when a click is not on a sub stop.
     */
    private MYTTourStop mSelectedSubStop;


    public MYTTourStopNavigationAdapter(Context context, List<MYTTourStop> items) {
        super(SectionWrapper.class, context,
                new int[]{R.layout.tourstop_navigation_row, R.layout.tourstop_navigation_sub_row},
                items);
        mStops = items;
        mImageLoader = MYTApplication.getImageLoader();

        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (mColorPalette == null) {
            mColorPalette = new MYTColorPalette();
        }
    }

    @Override
    protected void updateRow(SectionWrapper holder, MYTTourStop tourStop) {
        JSALogUtil.e("MYTTourStopNavigationAdapter.updateRow - " + tourStop.getName());
        holder.getStopNameTextView().setText(tourStop.getName());
        // Rows are reused for other stops, so image, background and foreground are reset first;
        // otherwise a stop without images would keep the previous stop's picture.
        holder.getStopImageView().setImageDrawable(null);
        holder.getStopImageView().setBackgroundColor(Color.TRANSPARENT);
        holder.getTourFrameLayout().setForeground(null);

        if (!JSAArrayUtil.isEmpty(tourStop.getTourStopImages())) {
            String uil = tourStop.getFilePathUIL(tourStop.getTourStopImages().get(0));
            mImageLoader.displayImage(uil, holder.getStopImageView());
            holder.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }

        // Top-level rows leave the dot alone; a sub stop row shows it only if its name matches
        // mSelectedSubStop and the host activity, which getContext must be, reports sub stops
        // showing.
        if (tourStop.isSubStop()) {
            //subview, hide all dots initially
            holder.getStopDotImage().setVisibility(View.GONE);

            //make sure something is selected before checking
            if (mSelectedSubStop!=null && mSelectedSubStop.getName().equals(tourStop.getName())) {

                //this could be different to the drawer open /closed because we don't reset it when we close
                final boolean open = ((MYTTourStopActivity) getContext()).isShowingSubStops();
                holder.getStopDotImage().setVisibility(open ? View.VISIBLE : View.GONE);
            }
        }



    }

    @Override
    public int getItemViewType(int position) {
        // Returns the position of the matching layout among the two layouts given to the
        // constructor, so sub stop rows and stop rows are reused separately.
        if (getItem(position).isSubStop()) {
            return getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_sub_row);
        }
        else return getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_row);
    }

    @Override
    public MYTTourStop getItem(int position) {
        // A negative selected index means nothing is selected, so positions map straight onto the
        // stop list.
        final int selectedIndex = getSelectedIndex();

        if (selectedIndex < 0) {
            // currently nothing selected
            return super.getItem(position);
        } else {
            // something is selected
            final MYTTourStop selectedTourStop = mStops.get(selectedIndex);
            // Example: stops A, B, C with B selected (index 1) and sub stops b1, b2; position 2
            // gives b1, 3 gives b2, 4 takes the next branch and gives super position 2, which is
            // C.
            if (position > selectedIndex && position <= selectedIndex + selectedTourStop.getSubStops().size()) {
                // we are past current selection, but before end of sub stops
                return selectedTourStop.getSubStops().get(position - selectedIndex - 1); // minus 1 because we are at the sub stop index AFTER the current selected stop
            } else if (position > selectedIndex) {
                // we are past current selection and after end of sub stops
                return super.getItem(position - selectedTourStop.getSubStops().size());
            } else {
                return super.getItem(position);
            }
        }
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        final int selectedItem = getSelectedIndex();
        if (selectedItem < 0) {
            return count;
        } else {
            final MYTTourStop selectedTourStop = mStops.get(selectedItem);
            // With the example above, 3 stops plus 2 sub stops gives 5 rows.
            return count + (selectedTourStop != null ? selectedTourStop.getSubStops().size() : 0);
        }
    }

    /**
     * Turns a clicked list position into a top-level stop index by removing the sub stop rows
     * shown above it; positions at or before the selected stop pass through. Position 4 with stop
     * 1 selected and two sub stops gives 2. The fragment only calls this after
     * checkIfSubStopClicked returns null.
     */
    public int calculateSelectedIndex(int index) {
        final int currentIndex = getSelectedIndex();
        JSALogUtil.currentMethod("NavigationAdapter: Current index: ["+currentIndex+"]   New index: ["+index+"]");

        if (currentIndex >= 0 && index > currentIndex) {
            final MYTTourStop selectedTourStop = mStops.get(currentIndex);
            index = index - selectedTourStop.getSubStops().size();
            JSALogUtil.currentMethod("next top level stop selected:" + index);
        }
        return index;
    }

    /**
     * Returns the sub stop at a clicked position, or null for a stop row, and stores it in
     * mSelectedSubStop for the dot in updateRow. With stop 1 selected, position 2 gives offset 1
     * and sub stop 0. When nothing is selected mSelectedSubStop is left as it was.
     */
    public MYTTourStop checkIfSubStopClicked(int index){
        final int currentIndex = getSelectedIndex();
        if (currentIndex < 0){
            return null;
        }
        final MYTTourStop selectedTourStop = mStops.get(currentIndex);
        List<MYTTourStop> substops = selectedTourStop.getSubStops();
        if (substops.size() == 0){
            mSelectedSubStop = null;
            return null;
        }
        if (index - currentIndex > 0 && index - currentIndex <= selectedTourStop.getSubStops().size()) {
            // Index is a sub stop index
            mSelectedSubStop = substops.get(index - currentIndex - 1); //sub stop is in array one item after the current position of the item.
            return mSelectedSubStop;
        }
        mSelectedSubStop = null;
        return null;
    }

    public void setSelectedSubStop(MYTTourStop selectedSubStop) {
        mSelectedSubStop = selectedSubStop;
    }

    /**
     * Holds one row's views; the constructor looks them up and styles the row from the tour
     * palette, and each getter looks its view up again if the cached one is null.
     */
    public static class SectionWrapper extends JSACustomRowWrapper {

        private TextView mStopNameTextView;

        private ImageView mStopImageView;

        private ImageView mStopImageDot;

        private FrameLayout mStopFrameLayout;


        public SectionWrapper(View base) {
            super(base);
            mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
            mStopImageView = (ImageView) getRow().findViewById(R.id.navigation_imageview);
            mStopImageDot = (ImageView) getRow().findViewById(R.id.navigation_dot);
            mStopFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
            // Rows may be built before the tour colors load, so they fall back to the default
            // palette, as the adapter does.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(true);
            base.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int padding = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            base.setPadding(padding, padding, padding, padding);
            mStopNameTextView.setTextColor(colorPalette.getTextColor());
            // The dot view is looked up as optional; when the inflated layout has it, it gets the
            // palette's current sub stop drawable.
            if(mStopImageDot!=null)mStopImageDot.setImageDrawable(colorPalette.getCurrentSubStopDot());
        }


        public TextView getStopNameTextView() {
            if (mStopNameTextView == null) {
                mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
            }
            return mStopNameTextView;
        }

        public ImageView getStopImageView() {
            if (mStopImageView == null) {
                mStopImageView = (ImageView) getRow().findViewById(R.id.navigation_imageview);
            }
            return mStopImageView;
        }

        public FrameLayout getTourFrameLayout() {
            if (mStopFrameLayout == null) {
                mStopFrameLayout = (FrameLayout) getRow().findViewById(R.id.navigation_framelayout);
            }
            return mStopFrameLayout;
        }

        public ImageView getStopDotImage() {
            if (mStopImageDot == null) {
                mStopImageDot = (ImageView) getRow().findViewById(R.id.navigation_dot);
            }
            return mStopImageDot;
        }

    }


}
