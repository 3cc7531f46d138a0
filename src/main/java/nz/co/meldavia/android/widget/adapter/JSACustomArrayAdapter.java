package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ArrayAdapter whose rows come from one of several layouts, one per view type. Each row keeps
 * a wrapper of type W as its tag, created through W's public (View) constructor, and subclasses
 * fill the row through {@link #updateRow(JSACustomRowWrapper, Object)}.
 *
 * @param <T> the item type
 * @param <W> the row wrapper type
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {

    private final Class<W> mWrapperClass;

    private final int[] mLayouts;

    private final List<Integer> mItemViewTypeIds;

    private final LayoutInflater mInflater;

    private int mSelectedIndex = -1;

    /**
     * Creates the adapter over the given list.
     *
     * @param wrapperClass the row wrapper class, which needs a public (View) constructor
     * @param context      the context
     * @param layouts      the row layouts; a view type is the index of its layout here
     * @param items        the items, used as the adapter's own list
     */
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] layouts, List<T> items) {
        super(context, layouts[0], items);
        mWrapperClass = wrapperClass;
        mLayouts = layouts.clone();
        List<Integer> ids = new ArrayList<>();
        for (int layout : mLayouts) {
            ids.add(layout);
        }
        mItemViewTypeIds = Collections.unmodifiableList(ids);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return mLayouts.length;
    }

    /**
     * Returns the layout ids in view type order, so a layout's index is its view type.
     *
     * @return the layout ids
     */
    public List<Integer> getItemViewTypeIds() {
        return mItemViewTypeIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        W wrapper;
        if (row == null) {
            // A new row of the position's view type gets its wrapper as its tag.
            row = mInflater.inflate(mLayouts[getItemViewType(position)], parent, false);
            wrapper = createWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = mWrapperClass.cast(row.getTag());
        }

        updateRow(wrapper, getItem(position));
        return row;
    }

    /**
     * Fills a row with the given item.
     *
     * @param wrapper the row's wrapper
     * @param item    the item to show
     */
    protected abstract void updateRow(W wrapper, T item);

    /**
     * Returns the selected index.
     *
     * @return the selected index, -1 when none
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Sets the selected index.
     *
     * @param selectedIndex the selected index, -1 for none
     */
    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    private W createWrapper(View row) {
        try {
            Constructor<W> constructor = mWrapperClass.getConstructor(View.class);
            return constructor.newInstance(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create row wrapper " + mWrapperClass.getName(), e);
        }
    }
}
