/*
 * An SQLiteOpenHelper for one database file. The static block registers the five entity classes
 * with the global cupboard instance before any helper is built. The create and upgrade callbacks
 * then let cupboard build or adjust one table per registered class, so a new entity must be
 * registered there to get a table.
 */
package com.milatra.applock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.Intruder;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.cupboard.models.VaultPhotos;
import com.milatra.applock.cupboard.models.VaultVideos;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Creates and upgrades the tables of the cupboard entities.
 */
public class CupBoardDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applock.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    static {
        cupboard().register(ApplicationDetails.class);
        cupboard().register(Intruder.class);
        cupboard().register(LockOptions.class);
        cupboard().register(VaultPhotos.class);
        cupboard().register(VaultVideos.class);
    }

    public CupBoardDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cupboard brings each registered class's table in line with its fields, and nothing else
        // is migrated here.
        cupboard().withDatabase(db).upgradeTables();
    }
}
