package com.alsanix.android.eo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database and creates its tables.
 */
public class MYTDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "myt.db";
    private static final int DATABASE_VERSION = 1;

    // The entity of every table
    private static final Class<?>[] TABLES = {
            MYTTour.class,
            MYTTourStop.class,
            MYTTourStopAttachment.class,
            MYTTourStopQuizAnswer.class,
            MYTPolyline.class,
            MYTAppData.class,
            MYTDbGeoFence.class
    };

    /**
     * @param context the context to open the database with
     */
    public MYTDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the database tables", e);
        }
    }

    /**
     * Drops every table and creates them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to drop the database tables", e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * @param cls the entity of the table
     * @return the DAO of the entity's table
     * @throws SQLException if the DAO cannot be created
     */
    public <T> Dao<T, Integer> getTable(Class<T> cls) throws SQLException {
        return getDao(cls);
    }
}
