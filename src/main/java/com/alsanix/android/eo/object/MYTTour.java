package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A tour. The database row holds what the tour list and the installed tour need; the tour.xml file
 * of a tour download carries the map and keypad settings. The download state is kept only in
 * memory, but is parcelled with the rest.
 */
@DatabaseTable(tableName = "tours")
@Root(name = "tour", strict = false)
public class MYTTour implements Parcelable {

    /**
     * Identifies the tour across its versions.
     */
    @DatabaseField(id = true, columnName = "version_group_id")
    public int mVersionGroupID;

    /**
     * The id of the tour's latest version.
     */
    @DatabaseField(columnName = "tour_id")
    public int mID;

    @DatabaseField(columnName = "name")
    public String mName;

    /**
     * The latest version available for download.
     */
    @DatabaseField(columnName = "latest_version")
    public int mLatestVersion;

    /**
     * The installed version.
     */
    @DatabaseField(columnName = "current_version")
    public int mCurrentVersion;

    /**
     * Size in bytes of the latest version's download.
     */
    @DatabaseField(columnName = "size")
    public long mSize;

    /**
     * Size in bytes of the installed version's download.
     */
    @DatabaseField(columnName = "current_size")
    public long mCurrentSize;

    @DatabaseField(columnName = "downloaded")
    public boolean mDownloaded;

    @DatabaseField(columnName = "download_url")
    public String mDownloadUrl;

    @DatabaseField(columnName = "audio_url")
    public String mAudioUrl;

    /**
     * Order of the tour in the tour list.
     */
    @DatabaseField(columnName = "position")
    public int mPosition;

    /**
     * The version group id of the tour this tour belongs to; null for a top-level tour.
     */
    @DatabaseField(columnName = "parent_tour")
    public Integer mParentTour;

    /**
     * The extension of the map tile files, such as ".png".
     */
    @DatabaseField(columnName = "tile_file_extension")
    public String mTileFileExtension;

    @DatabaseField(columnName = "zoom_min")
    @Element(name = "zoomMin", required = false)
    public int mZoomMin;

    @DatabaseField(columnName = "zoom_max")
    @Element(name = "zoomMax", required = false)
    public int mZoomMax;

    @DatabaseField(columnName = "map_type")
    @Element(name = "mapType", required = false)
    public int mMapType;

    @DatabaseField(columnName = "keypad_enabled")
    @Element(name = "keypadEnabled", required = false)
    public boolean mKeypadEnabled;

    @DatabaseField(columnName = "keypad_num_digits")
    @Element(name = "keypadNumDigits", required = false)
    public int mKeypadNumDigits;

    // Download state, in memory only
    private boolean mInitialisingDownload;
    private boolean mDownloading;
    private boolean mInstalling;
    private int mDownloadPercentage = -1;

    /**
     * Creates an empty tour, as ORMLite and Simple XML need.
     */
    public MYTTour() {
    }

    private MYTTour(Parcel in) {
        mVersionGroupID = in.readInt();
        mID = in.readInt();
        mName = in.readString();
        mLatestVersion = in.readInt();
        mCurrentVersion = in.readInt();
        mSize = in.readLong();
        mCurrentSize = in.readLong();
        mDownloaded = in.readInt() != 0;
        mDownloadUrl = in.readString();
        mAudioUrl = in.readString();
        mPosition = in.readInt();
        // A flag says whether a parent tour follows
        mParentTour = in.readInt() != 0 ? in.readInt() : null;
        mTileFileExtension = in.readString();
        mZoomMin = in.readInt();
        mZoomMax = in.readInt();
        mMapType = in.readInt();
        mKeypadEnabled = in.readInt() != 0;
        mKeypadNumDigits = in.readInt();
        mInitialisingDownload = in.readInt() != 0;
        mDownloading = in.readInt() != 0;
        mInstalling = in.readInt() != 0;
        mDownloadPercentage = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVersionGroupID);
        dest.writeInt(mID);
        dest.writeString(mName);
        dest.writeInt(mLatestVersion);
        dest.writeInt(mCurrentVersion);
        dest.writeLong(mSize);
        dest.writeLong(mCurrentSize);
        dest.writeInt(mDownloaded ? 1 : 0);
        dest.writeString(mDownloadUrl);
        dest.writeString(mAudioUrl);
        dest.writeInt(mPosition);
        dest.writeInt(mParentTour != null ? 1 : 0);
        if (mParentTour != null) {
            dest.writeInt(mParentTour);
        }
        dest.writeString(mTileFileExtension);
        dest.writeInt(mZoomMin);
        dest.writeInt(mZoomMax);
        dest.writeInt(mMapType);
        dest.writeInt(mKeypadEnabled ? 1 : 0);
        dest.writeInt(mKeypadNumDigits);
        dest.writeInt(mInitialisingDownload ? 1 : 0);
        dest.writeInt(mDownloading ? 1 : 0);
        dest.writeInt(mInstalling ? 1 : 0);
        dest.writeInt(mDownloadPercentage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MYTTour> CREATOR = new Creator<MYTTour>() {
        @Override
        public MYTTour createFromParcel(Parcel in) {
            return new MYTTour(in);
        }

        @Override
        public MYTTour[] newArray(int size) {
            return new MYTTour[size];
        }
    };

    /**
     * @param initialisingDownload whether a download has been asked for but not yet started
     */
    public void setInitialisingDownload(boolean initialisingDownload) {
        mInitialisingDownload = initialisingDownload;
    }

    /**
     * @return whether a download has been asked for but not yet started
     */
    public boolean isInitialisingDownload() {
        return mInitialisingDownload;
    }

    /**
     * @param downloading whether the tour file is being downloaded
     */
    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    /**
     * @return whether the tour file is being downloaded
     */
    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * @param installing whether the downloaded tour file is being installed
     */
    public void setInstalling(boolean installing) {
        mInstalling = installing;
    }

    /**
     * @return whether the downloaded tour file is being installed
     */
    public boolean isInstalling() {
        return mInstalling;
    }

    /**
     * @param downloadPercentage the download progress, 0 to 100, or -1 when there is none
     */
    public void setDownloadPercentage(int downloadPercentage) {
        mDownloadPercentage = downloadPercentage;
    }

    /**
     * @return the download progress, 0 to 100, or -1 when there is none
     */
    public int getDownloadPercentage() {
        return mDownloadPercentage;
    }
}
