package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The app's settings: its build attributes and its colours.
 */
@DatabaseTable(tableName = "app_data")
public class MYTAppData {

    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;

    /**
     * The build attributes as JSON, read by MYTAdTrackingUtil.getBuildAttributes().
     */
    @DatabaseField(columnName = "build_attributes")
    public String mBuildAttributes;

    /**
     * Colours as hex strings such as "#FFFFFF"; null for the default colour.
     */
    @DatabaseField(columnName = "background_color")
    public String mBackgroundColor;

    @DatabaseField(columnName = "text_color")
    public String mTextColor;

    @DatabaseField(columnName = "link_color")
    public String mLinkColor;

    @DatabaseField(columnName = "highlight_color")
    public String mHighlightColor;
}
