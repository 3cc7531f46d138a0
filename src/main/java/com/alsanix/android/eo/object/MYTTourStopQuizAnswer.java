package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An answer to a tour stop's quiz, read from the quizAnswers list of a point_&lt;n&gt;.xml file.
 */
@DatabaseTable(tableName = "tour_stop_quiz_answers")
@Root(name = "answer", strict = false)
public class MYTTourStopQuizAnswer {

    @DatabaseField(id = true, columnName = "id")
    @Element(name = "id", required = false)
    private int mId;

    @DatabaseField(columnName = "text")
    @Element(name = "text", required = false)
    private String mText;

    @DatabaseField(columnName = "correct")
    @Element(name = "correct", required = false)
    private boolean mCorrect;

    @DatabaseField(columnName = "tour_stop", foreign = true)
    private MYTTourStop mTourStop;

    /**
     * @return the id of this answer
     */
    public int getId() {
        return mId;
    }

    /**
     * @param tourStop the stop whose quiz this answer belongs to
     */
    public void setTourStop(MYTTourStop tourStop) {
        mTourStop = tourStop;
    }
}
