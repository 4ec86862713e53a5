/*
 * Room database in the file xgpstracker.db holding the mpos and nearbyusers tables, reached
 * through one process-wide instance. Positions use an abstract Room DAO; the nearby-users DAO is
 * created lazily in this class and cached per database object.
 */
package com.fenravex.xgpstracker.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {UserPosition.class, NearbyUser.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;
    private NearbyUsersDao nearbyUsersDao;

    public abstract PositionDao positionDao();

    public synchronized NearbyUsersDao nearbyUsersDao() {
        if (nearbyUsersDao == null) nearbyUsersDao = new NearbyUsersDao_Impl(this);
        return nearbyUsersDao;
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            // Double-checked locking on the volatile field builds the database once even when
            // threads race, and the application context keeps it from holding an activity.
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "xgpstracker.db").build();
                }
            }
        }
        return instance;
    }
}
