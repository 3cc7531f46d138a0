package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A media file of a tour stop, read from an attachment_&lt;n&gt;.xml file of a tour download. The
 * file itself lies in the tour's folder.
 */
@DatabaseTable(tableName = "tour_stop_attachments")
@Root(name = "attachment", strict = false)
public class MYTTourStopAttachment {

    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_AUDIO = "audio";

    @DatabaseField(id = true, columnName = "id")
    @Element(name = "id", required = false)
    private int mAttachmentId;

    // Only read from the XML; the database links the stop through the tour_stop column
    @Element(name = "stopId", required = false)
    private int mTourStopId;

    // One of "image", "video" or "audio"
    @DatabaseField(columnName = "type")
    @Element(name = "type", required = false)
    private String mType;

    @DatabaseField(columnName = "filename")
    @Element(name = "filename", required = false)
    private String mFilename;

    @DatabaseField(columnName = "width")
    private int mWidth;

    @DatabaseField(columnName = "height")
    private int mHeight;

    // In milliseconds
    @DatabaseField(columnName = "audio_duration")
    private int mAudioDuration;

    @DatabaseField(columnName = "tour_stop", foreign = true)
    private MYTTourStop mTourStop;

    /**
     * @return the id of this attachment
     */
    public int getAttachmentId() {
        return mAttachmentId;
    }

    /**
     * @return the id of the stop this attachment belongs to, as read from the XML
     */
    public int getTourStopId() {
        return mTourStopId;
    }

    /**
     * @return whether this attachment is an image
     */
    public boolean isImage() {
        return TYPE_IMAGE.equals(mType);
    }

    /**
     * @return whether this attachment is a video file in the tour's folder
     */
    public boolean isLocalVideo() {
        return TYPE_VIDEO.equals(mType);
    }

    /**
     * @return whether this attachment is an audio file
     */
    public boolean isAudio() {
        return TYPE_AUDIO.equals(mType);
    }

    /**
     * @return the name of the attachment's file in the tour's folder
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * @param filename the name of the attachment's file in the tour's folder
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    /**
     * @param width the width in pixels of an image or video
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * @param height the height in pixels of an image or video
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * @param audioDuration the duration in milliseconds of an audio file
     */
    public void setAudioDuration(int audioDuration) {
        mAudioDuration = audioDuration;
    }

    /**
     * @param tourStop the stop this attachment belongs to
     */
    public void setTourStop(MYTTourStop tourStop) {
        mTourStop = tourStop;
    }
}
