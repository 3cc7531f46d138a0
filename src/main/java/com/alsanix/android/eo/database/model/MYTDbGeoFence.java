package com.alsanix.android.eo.database.model;

import com.alsanix.android.data.MYTGeoFence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A geofence row of the database, with whether the user has entered the geofence.
 */
@DatabaseTable(tableName = "geofences")
public class MYTDbGeoFence extends MYTGeoFence {

    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;

    @DatabaseField(columnName = "triggered")
    private boolean mTriggered;

    /**
     * Creates an empty geofence, as ORMLite needs.
     */
    public MYTDbGeoFence() {
        super();
    }

    /**
     * @param uniqueId  the id of the geofence
     * @param title     the title of the geofence
     * @param body      the HTML content of the geofence
     * @param triggered whether the user has entered the geofence
     */
    public MYTDbGeoFence(String uniqueId, String title, String body, boolean triggered) {
        super(uniqueId, title, body);
        mTriggered = triggered;
    }

    /**
     * @return whether the user has entered the geofence
     */
    public boolean isTriggered() {
        return mTriggered;
    }
}
