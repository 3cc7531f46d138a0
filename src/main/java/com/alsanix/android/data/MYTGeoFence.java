package com.alsanix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * A geofence: an area whose content is shown once the user has entered it. Its columns are stored
 * by the database model that extends it.
 */
public class MYTGeoFence implements Parcelable {

    @DatabaseField(columnName = "unique_id")
    private String mUniqueId;

    @DatabaseField(columnName = "title")
    private String mTitle;

    // HTML
    @DatabaseField(columnName = "geofence_body")
    private String mGeofenceBody;

    /**
     * Creates an empty geofence, as ORMLite needs.
     */
    protected MYTGeoFence() {
    }

    /**
     * @param uniqueId the id of the geofence
     * @param title    the title of the geofence
     * @param body     the HTML content of the geofence
     */
    protected MYTGeoFence(String uniqueId, String title, String body) {
        mUniqueId = uniqueId;
        mTitle = title;
        mGeofenceBody = body;
    }

    private MYTGeoFence(Parcel in) {
        mUniqueId = in.readString();
        mTitle = in.readString();
        mGeofenceBody = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUniqueId);
        dest.writeString(mTitle);
        dest.writeString(mGeofenceBody);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MYTGeoFence> CREATOR = new Creator<MYTGeoFence>() {
        @Override
        public MYTGeoFence createFromParcel(Parcel in) {
            return new MYTGeoFence(in);
        }

        @Override
        public MYTGeoFence[] newArray(int size) {
            return new MYTGeoFence[size];
        }
    };

    /**
     * @return the id of the geofence
     */
    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * @return the title of the geofence
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the HTML content of the geofence
     */
    public String getGeofenceBody() {
        return mGeofenceBody;
    }
}
