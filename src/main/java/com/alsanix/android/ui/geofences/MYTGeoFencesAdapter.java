package com.alsanix.android.ui.geofences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Lists geofences, one row per geofence showing its title.
 */
public class MYTGeoFencesAdapter extends ArrayAdapter<MYTGeoFence> {

    /**
     * Creates the adapter over the given list, which it shows as it is changed.
     *
     * @param context   the context
     * @param geoFences the geofences to show
     */
    public MYTGeoFencesAdapter(Context context, List<MYTGeoFence> geoFences) {
        super(context, android.R.layout.simple_list_item_activated_1, geoFences);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout is a single TextView, which is given the title instead of toString().
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());

        // Follows the app colours once they are loaded, like the list's empty text.
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        if (colorPalette != null) {
            row.setTextColor(colorPalette.getTextColor());
        }
        return row;
    }
}
