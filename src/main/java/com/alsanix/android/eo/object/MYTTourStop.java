package com.alsanix.android.eo.object;

import com.alsanix.android.util.MYTFileUtil;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A stop of a tour, read from a point_&lt;n&gt;.xml file of a tour download. A stop with a parent
 * stop is a sub stop of it.
 */
@DatabaseTable(tableName = "tour_stops")
@Root(name = "point", strict = false)
public class MYTTourStop implements Comparable<MYTTourStop> {

    /**
     * The format of the dates in the tour files.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    @DatabaseField(id = true, columnName = "id")
    @Element(name = "id", required = false)
    private int mId;

    @DatabaseField(columnName = "version_group_id")
    @Element(name = "versionGroupId", required = false)
    private int mVersionGroupId;

    @DatabaseField(columnName = "name")
    @Element(name = "name", required = false)
    private String mName;

    @DatabaseField(columnName = "position")
    @Element(name = "position", required = false)
    private int mPosition;

    // The id of the parent stop; null for a top-level stop
    @DatabaseField(columnName = "parent_stop")
    @Element(name = "parentId", required = false)
    private Integer mParentStopId;

    @DatabaseField(columnName = "tour_version_group_id")
    private int mTourVersionGroupId;

    // Kept in their own table; the XML carries them inside the stop
    @ElementList(name = "quizAnswers", entry = "answer", required = false)
    private List<MYTTourStopQuizAnswer> mQuizAnswers = new ArrayList<MYTTourStopQuizAnswer>();

    @ForeignCollectionField(eager = true)
    private ForeignCollection<MYTTourStopAttachment> mAttachments;

    private MYTTour mTour;

    private List<MYTTourStop> mSubStops = new ArrayList<MYTTourStop>();

    /**
     * @return the id of this stop
     */
    public int getId() {
        return mId;
    }

    /**
     * @return the id of this stop across the tour's versions
     */
    public int getVersionGroupId() {
        return mVersionGroupId;
    }

    /**
     * @return the name of this stop
     */
    public String getName() {
        return mName;
    }

    /**
     * @return whether this stop has a parent stop
     */
    public boolean hasParentStop() {
        return mParentStopId != null;
    }

    /**
     * @return the id of the parent stop; only call when {@link #hasParentStop()}
     */
    public int getParentStopId() {
        return mParentStopId;
    }

    /**
     * @param tour the tour this stop belongs to
     */
    public void setTour(MYTTour tour) {
        mTour = tour;
    }

    /**
     * @param tourVersionGroupId the version group id of the tour this stop belongs to, which
     *                           names the folder of its files
     */
    public void setTourVersionGroupId(int tourVersionGroupId) {
        mTourVersionGroupId = tourVersionGroupId;
    }

    /**
     * Makes this stop a sub stop of the given stop, adding it to the parent's sub stops.
     *
     * @param parentStop the parent stop
     */
    public void setParentStop(MYTTourStop parentStop) {
        mParentStopId = parentStop.getId();
        parentStop.getSubStops().add(this);
    }

    /**
     * @return the sub stops of this stop, never null
     */
    public List<MYTTourStop> getSubStops() {
        return mSubStops;
    }

    /**
     * @param subStops the sub stops of this stop
     */
    public void setSubStops(List<MYTTourStop> subStops) {
        mSubStops = subStops;
    }

    /**
     * @return whether this stop is a sub stop of another stop
     */
    public boolean isSubStop() {
        return hasParentStop();
    }

    /**
     * @return the quiz answers read with this stop, never null
     */
    public List<MYTTourStopQuizAnswer> getQuizAnswers() {
        return mQuizAnswers;
    }

    /**
     * @return the image attachments of this stop, never null
     */
    public List<MYTTourStopAttachment> getTourStopImages() {
        List<MYTTourStopAttachment> images = new ArrayList<MYTTourStopAttachment>();
        // A stop read from XML has no attachments collection
        if (mAttachments != null) {
            for (MYTTourStopAttachment attachment : mAttachments) {
                if (attachment.isImage()) {
                    images.add(attachment);
                }
            }
        }
        return images;
    }

    /**
     * @param attachment an attachment of this stop
     * @return the path of the attachment's file in the tour's folder
     */
    public String getFilePath(MYTTourStopAttachment attachment) {
        return new File(MYTFileUtil.getTourStorageFolder(mTourVersionGroupId), attachment.getFilename()).getPath();
    }

    /**
     * @param attachment an attachment of this stop
     * @return the absolute path of the attachment's file in the tour's folder
     */
    public String getAbsoluteFilePath(MYTTourStopAttachment attachment) {
        return new File(getFilePath(attachment)).getAbsolutePath();
    }

    /**
     * @param attachment an attachment of this stop
     * @return the attachment's file as a URI for the image loader
     */
    public String getFilePathUIL(MYTTourStopAttachment attachment) {
        return "file://" + getAbsoluteFilePath(attachment);
    }

    /**
     * Orders stops by position.
     */
    @Override
    public int compareTo(MYTTourStop another) {
        return Integer.compare(mPosition, another.mPosition);
    }
}
