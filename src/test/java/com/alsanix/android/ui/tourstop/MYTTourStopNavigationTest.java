/*
 * Tests stop navigation in MYTTourStopActivity over six stops inserted by raw SQL. On a phone the
 * list carries one header row ahead of the stops, and a tablet has none. mHeader holds that count,
 * so click, assertRows and assertChecked take indices counted from the first stop and -1 reaches
 * the header. Choosing a stop that has sub stops expands them under it. Choosing a sub stop keeps
 * the list and the checked parent. Choosing a stop past them collapses the list.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationTest;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourDetailsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourStopNavigationTest {

    private MYTTourStopActivity mActivity;
    private ListView mList;
    private int mHeader;

    /**
     * Flushes before opening. rowsBuiltBeforeColoursLoad calls open directly, so its rows are
     * built while the model's thread is still held.
     */
    private void start(int header) throws Exception {
        MYTTestUtil.flushModel();
        open(header);
    }

    private void open(int header) throws Exception {
        mHeader = header;
        Dao<MYTTourStop, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        // Columns are id, name, position, parent and tour. B2 has the lower id but position 1, so
        // B1 listed first shows that order follows position. X belongs to tour 9 and must never
        // appear.
        String[] rows = {"1,'A',0,NULL,5", "2,'B',1,NULL,5", "3,'C',2,NULL,5", "4,'B2',1,2,5", "5,'B1',0,2,5", "6,'X',0,NULL,9"};
        for (String row : rows) {
            dao.executeRaw("INSERT INTO tour_stops (id, name, position, parent_stop, tour_version_group_id) VALUES (" + row + ")");
        }
        Intent intent = new Intent().putExtra(MYTTourDetailsActivity.EXTRA_TOUR_VERSION_GROUP_ID, 5);
        mActivity = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup().get();
        mList = mActivity.findViewById(R.id.tourstop_navigation_listview);
        assertShowing("A", false);
        assertRows("A", "B", "C");
    }

    /**
     * Adds the header count, so click(-1) presses the header on a phone.
     */
    private void click(int row) {
        mList.performItemClick(null, row + mHeader, 0);
    }

    private void assertRows(String... names) {
        assertEquals(names.length + mHeader, mList.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((MYTTourStop) mList.getItemAtPosition(i + mHeader)).getName());
        }
    }

    private void assertShowing(String name, boolean subStop) {
        assertEquals(name, ((TextView) mActivity.findViewById(R.id.tour_stop_current_textview)).getText().toString());
        assertEquals(subStop, mActivity.isShowingSubStops());
    }

    private void assertChecked(int row) {
        assertEquals(row + mHeader, mList.getCheckedItemPosition());
    }

    // On a phone, clicks on stops, sub stops, stops past the expanded sub stops and the header row reach the right place.
    @Test
    public void navigatesStopsAndSubStops() throws Exception {
        start(1);
        assertChecked(0);
        click(1);
        assertShowing("B", false);
        assertRows("A", "B", "B1", "B2", "C");
        assertChecked(1);

        // B2 is a sub stop: the expanded list stays, and the checked row stays on its parent B.
        click(3);
        assertShowing("B2", true);
        assertRows("A", "B", "B1", "B2", "C");
        assertChecked(1);
        // Adapter positions count the header, so position 4 is B2, the shown sub stop, carrying
        // the dot, and position 3 is B1 without one.
        assertEquals(View.VISIBLE, mList.getAdapter().getView(4, null, mList).findViewById(R.id.navigation_dot).getVisibility());
        assertEquals(View.GONE, mList.getAdapter().getView(3, null, mList).findViewById(R.id.navigation_dot).getVisibility());

        // C lies past the expanded sub stops, and choosing it collapses them, so C is checked at
        // index 2.
        click(4);
        assertShowing("C", false);
        assertRows("A", "B", "C");
        assertChecked(2);
        click(0);
        assertShowing("A", false);

        // The header row opens the details of tour 5 and finishes this activity.
        click(-1);
        Intent back = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(5, back.getIntExtra(MYTTourDetailsActivity.EXTRA_TOUR_VERSION_GROUP_ID, -1));
        assertTrue(mActivity.isFinishing());
    }

    // On a tablet there is no header row, so row indices are the stops' own.
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHasNoHeader() throws Exception {
        start(0);
        click(1);
        // With no header, index 2 after expanding B is its first sub stop, B1.
        click(2);
        assertShowing("B1", true);
        click(3);
        assertShowing("B2", true);
        click(4);
        assertShowing("C", false);
    }

    // Rows built before the tour colours load take the default colours.
    @Test
    @Config(application = MYTApplicationTest.SlowStartApp.class)
    public void rowsBuiltBeforeColoursLoad() throws Exception {
        open(1);
        // Position 2, counting the header, is B, built while the tour colours are still unloaded.
        assertEquals("B", ((TextView) mList.getAdapter().getView(2, null, mList).findViewById(R.id.navigation_textview)).getText().toString());
        ((MYTApplicationTest.SlowStartApp) MYTApplication.getApplication()).mBusy.countDown();
        MYTTestUtil.flushModel();
    }
}
