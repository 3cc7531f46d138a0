package nz.co.meldavia.android.widget.adapter;

import android.view.View;

/**
 * Holds a row view of a {@link JSACustomArrayAdapter}. Subclasses look up the row's child views
 * once, in their (View) constructor, and keep them.
 */
public class JSACustomRowWrapper {

    private final View mRow;

    /**
     * Wraps the given row.
     *
     * @param row the row view
     */
    public JSACustomRowWrapper(View row) {
        mRow = row;
    }

    /**
     * Returns the wrapped row.
     *
     * @return the row view
     */
    public View getRow() {
        return mRow;
    }
}
