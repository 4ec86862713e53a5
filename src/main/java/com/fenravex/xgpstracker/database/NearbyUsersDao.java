/*
 * Data access contract for the nearbyusers table: single-row inserts, updates and deletes,
 * clearing the table, pruning by a time value, and reads returned either as observable LiveData or
 * as plain lists, plus a single row looked up by id.
 */
package com.fenravex.xgpstracker.database;

import androidx.lifecycle.LiveData;

import java.util.List;

/** Implemented by the committed NearbyUsersDao_Impl (no @Dao: Room must not generate another). */
public interface NearbyUsersDao {
    void insertNearbyUsers(NearbyUser nearbyUser);

    void delete(NearbyUser nearbyUser);

    void updateNearbyUser(NearbyUser nearbyUser);

    void deleteTable();

    void deleteByPeriod(long mDate);

    List<NearbyUser> getAll();

    LiveData<List<NearbyUser>> fetchAll();

    LiveData<List<NearbyUser>> loadUsersBetweenDates(long fromDate, long toDate);

    List<NearbyUser> loadNonObservableUsersBetweenDates(long fromDate, long toDate);

    NearbyUser findItem(int id);
}
