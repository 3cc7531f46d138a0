package com.alsanix.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFenceFragment;
import com.alsanix.android.ui.geofences.MYTGeoFenceListFragment;

/**
 * Lists the triggered geofences; choosing one shows its content in place of the list, and back
 * returns to the list.
 */
public class MYTGeoFenceActivity extends Activity implements MYTGeoFenceListFragment.FragmentListener,
                                                             MYTGeoFenceFragment.FragmentListener {

    /**
     * The geofence chosen last, shown by the MYTGeoFenceFragment.
     */
    private MYTGeoFence mGeoFence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);

        // After a configuration change the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.geofence_container, MYTGeoFenceListFragment.newInstance(), MYTGeoFenceListFragment.TAG)
                    .commit();
        }
    }

    //--------------------------------------------------------------------------------------------
    // MYTGeoFenceListFragment.FragmentListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void viewGeoFence(MYTGeoFence geoFence) {
        mGeoFence = geoFence;
        getFragmentManager().beginTransaction()
                .replace(R.id.geofence_container, MYTGeoFenceFragment.newInstance(geoFence), MYTGeoFenceFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    //--------------------------------------------------------------------------------------------
    // MYTGeoFenceFragment.FragmentListener
    //--------------------------------------------------------------------------------------------

    @Override
    public MYTGeoFence getGeoFence() {
        return mGeoFence;
    }
}
