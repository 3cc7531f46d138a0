package com.alsanix.android.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

/**
 * The colours the screens are drawn in, and the drawables built from them. Colours are hex
 * strings such as "#FFFFFF".
 */
public class MYTColorPalette {

    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
    private static final String DEFAULT_TEXT_COLOR = "#212121";
    private static final String DEFAULT_LINK_COLOR = "#1565C0";
    private static final String DEFAULT_DIVIDER_COLOR = "#BDBDBD";
    private static final String DEFAULT_HIGHLIGHT_COLOR = "#FFC107";

    // Alpha of the highlight drawn over a pressed image
    private static final int IMAGE_FOREGROUND_ALPHA = 0x80;

    /**
     * The text colour as a hex string.
     */
    public String mTextColor;

    private final String mBackgroundColor;
    private final String mLinkColor;
    private final String mHighlightColor;

    /**
     * Creates the default palette.
     */
    public MYTColorPalette() {
        this(DEFAULT_BACKGROUND_COLOR, DEFAULT_TEXT_COLOR, DEFAULT_LINK_COLOR, DEFAULT_HIGHLIGHT_COLOR);
    }

    /**
     * Creates the palette of the app data's colours, with the default for each colour it lacks.
     *
     * @param appData the app data
     */
    public MYTColorPalette(MYTAppData appData) {
        this(orDefault(appData.mBackgroundColor, DEFAULT_BACKGROUND_COLOR),
             orDefault(appData.mTextColor, DEFAULT_TEXT_COLOR),
             orDefault(appData.mLinkColor, DEFAULT_LINK_COLOR),
             orDefault(appData.mHighlightColor, DEFAULT_HIGHLIGHT_COLOR));
    }

    private MYTColorPalette(String backgroundColor, String textColor, String linkColor, String highlightColor) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mLinkColor = linkColor;
        mHighlightColor = highlightColor;
    }

    private static String orDefault(String color, String defaultColor) {
        return color != null ? color : defaultColor;
    }

    /**
     * @return the background colour
     */
    public int getBackgroundColor() {
        return Color.parseColor(mBackgroundColor);
    }

    /**
     * @return the text colour
     */
    public int getTextColor() {
        return Color.parseColor(mTextColor);
    }

    /**
     * @return the link colour as a hex string
     */
    public String getLinkHexColor() {
        return mLinkColor;
    }

    /**
     * @return a new drawable for list dividers
     */
    public Drawable getDividerStyle() {
        return new ColorDrawable(Color.parseColor(DEFAULT_DIVIDER_COLOR));
    }

    /**
     * @return the dot marking the current sub stop
     */
    public Drawable getCurrentSubStopDot() {
        return MYTApplication.getContext().getResources().getDrawable(R.drawable.current_sub_stop_dot, null);
    }

    /**
     * @return the icon for going back to the previous stop
     */
    public Drawable getPreviousStopIcon() {
        return MYTApplication.getContext().getResources().getDrawable(R.drawable.previous_stop_icon, null);
    }

    /**
     * @return a new row background: the highlight when pressed or activated, else the background
     */
    public Drawable getDefaultBackgroundColorSelector() {
        return buildSelector(Color.parseColor(mHighlightColor), getBackgroundColor());
    }

    /**
     * @return a new image foreground: a translucent highlight when pressed or activated, else
     * transparent
     */
    public Drawable getImageViewForegroundSelector() {
        int highlight = Color.parseColor(mHighlightColor);
        int translucentHighlight = Color.argb(IMAGE_FOREGROUND_ALPHA, Color.red(highlight), Color.green(highlight), Color.blue(highlight));
        return buildSelector(translucentHighlight, Color.TRANSPARENT);
    }

    // Builds a drawable of the state colour when pressed or activated, else of the default colour
    private static StateListDrawable buildSelector(int stateColor, int defaultColor) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(stateColor));
        selector.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(stateColor));
        selector.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));
        return selector;
    }
}
