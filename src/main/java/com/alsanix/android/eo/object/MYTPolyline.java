package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A line drawn on a tour's map, read from a polyline_&lt;n&gt;.xml file of a tour download.
 */
@DatabaseTable(tableName = "polylines")
@Root(name = "polyline", strict = false)
public class MYTPolyline {

    @DatabaseField(id = true, columnName = "id")
    @Element(name = "id", required = false)
    public int mID;

    // The line's points, kept as the XML gives them
    @DatabaseField(columnName = "points")
    @Element(name = "points", required = false)
    private String mPoints;

    @DatabaseField(columnName = "tour", foreign = true)
    private MYTTour mTour;

    /**
     * @param tour the tour this line belongs to
     */
    public void setTour(MYTTour tour) {
        mTour = tour;
    }
}
