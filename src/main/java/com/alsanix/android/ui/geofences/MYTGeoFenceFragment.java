/*
 * Displays one geo fence's body as an HTML page in a WebView, colored from the application model's
 * color palette and zoomed according to the user's text size preference. The fence comes from the
 * arguments set by newInstance, or from the hosting activity's FragmentListener when the arguments
 * do not carry it. onActivityCreated resolves the fence, sends the analytics screen and raises
 * mViewsInitialised, which updateView and recolorViews both wait for. While started, the fragment
 * listens to the application model, and a colors-loaded event recolors and reloads the page.
 */
package com.alsanix.android.ui.geofences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTModel;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A fragment for displaying the content of a Geo Fence.
 */
@SuppressWarnings("deprecation")
public class MYTGeoFenceFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    // Constants and enums
    public static final String TAG = MYTGeoFenceFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the parcelable fence and onActivityCreated looks
     * for it.
     */
    private static final String GEO_FENCE_EXTRA = "geo_fence_extra";

    // Private objects
    private MYTGeoFence mGeoFence;
    private WebView mWebView;
    /**
     * Raised only at the end of onActivityCreated, once mWebView and mGeoFence are both set; until
     * then updateView and recolorViews return without touching them.
     */
    private boolean mViewsInitialised;
    /**
     * Font and link colors are kept as HTML color strings and written into the page by updateView;
     * they stay black until recolorViews copies them from a loaded palette.
     */
    private String mFontColor = "#000000";
    private String mLinkColor = "#000000";
    // Interfaces
    private FragmentListener mFragmentListener;

    /**
     * Creates a new instance of a {@link MYTGeoFenceFragment}.
     *
     * @param geoFence The {@link MYTGeoFence} to display.
     * @return A new {@link MYTGeoFenceFragment}.
     */
    public static MYTGeoFenceFragment newInstance(MYTGeoFence geoFence) {
        // Passing the fence through the arguments bundle lets the fragment read it back in
        // onActivityCreated.
        Bundle args = new Bundle();
        MYTGeoFenceFragment fragment = new MYTGeoFenceFragment();
        args.putParcelable(GEO_FENCE_EXTRA, geoFence);
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    // Life cycle
    //--------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        // Save references to views
        mWebView = (WebView) view.findViewById(R.id.webview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // A fence in the arguments takes precedence; only without one is the host's
        // FragmentListener asked.
        if ((getArguments() != null) && (getArguments().containsKey(GEO_FENCE_EXTRA))) {
            mGeoFence = getArguments().getParcelable(GEO_FENCE_EXTRA);
        } else {
            mGeoFence = mFragmentListener.getGeoFence();
        }

        // The fence is required because sendGAScreen reads its unique id and updateView reads its
        // body.
        if (mGeoFence == null) {
            throw new IllegalStateException("Cannot create MYTGeoFenceFragment without a geo fence.");
        }

        sendGAScreen();

        // We are now ready for an update
        mViewsInitialised = true;
        // With a palette already loaded this also renders the page; otherwise the first render
        // comes from updateView in onStart, using the default black colors.
        recolorViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start listening to events
        MYTApplication.getApplicationModel().registerListener(this);

        // Runs on every start, so a text size preference changed while stopped takes effect when
        // the fragment returns.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening to events
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    //--------------------------------------------------------------------------------------------
    // Private helpers
    //--------------------------------------------------------------------------------------------

    /**
     * Sends an analytics screen view for this fragment.
     */
    private void sendGAScreen() {
        // Send Google Analytics
        MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.GEOFENCE_VIEW, getString(R.string.app_id), mGeoFence.getUniqueId()));
    }

    /**
     * Updates the views of this fragment.
     */
    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            // Text direction follows the WebView's layout gravity: LEFT gives "ltr" and any other
            // gravity gives "rtl". The cast requires the WebView's layout params to be
            // LinearLayout.LayoutParams.
            boolean leftToRight = ((LinearLayout.LayoutParams) mWebView.getLayoutParams()).gravity == Gravity.LEFT;
            // The fence body is inserted as markup inside a font tag colored with mFontColor,
            // while the style block colors links with mLinkColor.
            String content = "<html>" +
                             "<style>" +
                             "body {direction:" + (leftToRight ? "ltr" : "rtl") + "}" +
                             "a {color:" + mLinkColor + ";}" +
                             "</style>" +
                             "<body><span lang=\"he\"><font color=\"" + mFontColor + "\">" +
                             mGeoFence.getGeofenceBody() +
                             "</font></span></body></html>";

            // No base URL and no history URL are given; the page is decoded as UTF-8.
            mWebView.loadDataWithBaseURL(null, content, "text/html",  "utf-8", null);

            // Update text resources
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());
            // The preference is stored as a string and parsed into an Integer, which is then
            // matched against the small and large text resource values.
            Integer textSize = Integer.valueOf(preferences.getString("text_size_preference", String.valueOf(R.integer.normal_text)));

            int textZoom = 100;

            // Each comparison unboxes textSize. A small setting gives 75% zoom, a large one gives
            // 125%, and any other value keeps 100%.
            if (textSize == getResources().getInteger(R.integer.small_text)) {
                textZoom = 75;
            } else if (textSize == getResources().getInteger(R.integer.large_text)) {
                textZoom = 125;
            }

            mWebView.getSettings().setTextZoom(textZoom);
        }
    }

    private void recolorViews() {
        // Get color palette
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        // The palette is null until the application colors have loaded; onEvent calls this method
        // again when EVENT_APP_COLORS_LOADED arrives.
        if ((colorPalette == null) || (!mViewsInitialised)) { return; }

        // Webview
        mWebView.setBackgroundColor(colorPalette.getBackgroundColor());

        // Both colors are stored as strings because updateView writes them into the HTML.
        mFontColor = colorPalette.mTextColor;
        mLinkColor = colorPalette.getLinkHexColor();

        // The page must be reloaded because the colors are baked into the HTML string.
        updateView();
    }

    //--------------------------------------------------------------------------------------------
    // JSAOnEventListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        String method = event.getPropertyName();
        // Property changes other than the colors-loaded event are ignored.
        if (method.equals(MYTModel.EVENT_APP_COLORS_LOADED)) {
            recolorViews();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------------------------------

    /**
     * Returns the {@link MYTGeoFence} being displayed.
     *
     * @return The {@link MYTGeoFence} being displayed.
     */
    public MYTGeoFence getGeoFence() {
        // Returns null until onActivityCreated has resolved the fence.
        return mGeoFence;
    }

    //--------------------------------------------------------------------------------------------
    // Interfaces
    //--------------------------------------------------------------------------------------------

    /**
     * Defines a listener for communicating back to the hosting activity.
     */
    public interface FragmentListener {

        /**
         * Returns the {@link MYTGeoFence} for this fragment to display.
         *
         * @return The {@link MYTGeoFence} to display.
         */
        MYTGeoFence getGeoFence();
    }
}
