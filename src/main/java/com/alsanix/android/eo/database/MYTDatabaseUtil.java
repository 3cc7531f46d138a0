package com.alsanix.android.eo.database;

import android.os.AsyncTask;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;

import java.sql.SQLException;
import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Reads from the app's database in the background.
 */
public class MYTDatabaseUtil {

    /**
     * Reads every geofence row; the result is null when reading failed.
     */
    public static class GetGeofencesAsyncTask extends AsyncTask<Void, Void, List<MYTDbGeoFence>> {

        public GetGeofencesAsyncTask() {
            super();
        }

        @Override
        protected List<MYTDbGeoFence> doInBackground(Void... params) {
            try {
                return MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).queryForAll();
            } catch (SQLException e) {
                JSALogUtil.e("Unable to read the geofences", e, MYTDatabaseUtil.class);
                return null;
            }
        }
    }
}
