/*
 * Declares the Room operations on UserPosition rows in the mpos table: blocking and LiveData
 * reads, single-row insert, update and delete, and bulk deletes of all rows or rows older than a
 * timestamp.
 */
package com.fenravex.xgpstracker.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PositionDao {

    @Query("SELECT * FROM mpos")
    List<UserPosition> getAll();

    @Insert
    void insertPosition(UserPosition userPosition);

    @Query("SELECT * FROM mpos")
    LiveData<List<UserPosition>> fetchAll();

    /**
     * With no ORDER BY, which row comes back is not defined.
     */
    @Query("SELECT * FROM mpos Limit 1")
    UserPosition findPosition();

    @Update
    public void updatePosition(UserPosition position);

    @Delete
    void delete(UserPosition userPosition);

    @Query("DELETE FROM mpos")
    void resetTable();

    /**
     * The comparison is strict, so a row whose created_at equals mDate is kept.
     */
    @Query("DELETE FROM mpos WHERE created_at < :mDate")
    void deleteByPeriod(final long mDate);

    @Query("DELETE FROM mpos")
    void deleteAll();

    @Query("SELECT * FROM mpos")
    List<UserPosition> fetchNonObervableAll();

}
