/*
 * Stores and reads NearbyUser rows in the nearbyusers table of a Room database, implementing the
 * NearbyUsersDao contract. The constructor builds the insert, delete and update adapters and two
 * reusable delete statements once, against the single database held in __db. Each write runs in
 * its own transaction, using begin, mark successful, then end, so a thrown exception rolls the
 * change back. Reads map every cursor row into a new NearbyUser through its setters. fetchAll and
 * loadUsersBetweenDates return LiveData that reruns the query whenever the table changes, while
 * the other reads run once on the calling thread.
 */
package com.fenravex.xgpstracker.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class NearbyUsersDao_Impl implements NearbyUsersDao {
  /**
   * The one database shared by every adapter, statement, transaction and invalidation tracker in
   * this class.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NearbyUser> __insertionAdapterOfNearbyUser;

  private final EntityDeletionOrUpdateAdapter<NearbyUser> __deletionAdapterOfNearbyUser;

  private final EntityDeletionOrUpdateAdapter<NearbyUser> __updateAdapterOfNearbyUser;

  /**
   * Compiled once and reused; each caller must acquire it and release it again, even on failure.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPeriod;

  public NearbyUsersDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNearbyUser = new EntityInsertionAdapter<NearbyUser>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so a new object with id 0 is written with a NULL id,
        // while id 7 is written as 7. OR ABORT makes a constraint clash fail the insert rather
        // than replace the existing row.
        return "INSERT OR ABORT INTO `nearbyusers` (`id`,`user_id`,`near_user_id`,`user_name`,`distance`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final NearbyUser value) {
        // Bind indices follow the column list in createQuery, so reordering the columns there
        // means renumbering these calls.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUser_id());
        stmt.bindLong(3, value.getNear_user_id());
        // A missing name is stored as SQL NULL. The read methods check isNull to turn it back into
        // a Java null.
        if (value.getUser_name() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUser_name());
        }
        // Distance is written as a double but read back with getFloat, so stored values go through
        // float precision on the way out.
        stmt.bindDouble(5, value.getDistance());
        stmt.bindLong(6, value.getCreated_at());
      }
    };
    this.__deletionAdapterOfNearbyUser = new EntityDeletionOrUpdateAdapter<NearbyUser>(__db) {
      @Override
      protected String createQuery() {
        // Only the id of the passed object matters; its other fields are ignored, and an id that
        // is absent deletes nothing without an error.
        return "DELETE FROM `nearbyusers` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final NearbyUser value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfNearbyUser = new EntityDeletionOrUpdateAdapter<NearbyUser>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint on another row,
        // that other row is removed instead of the update failing.
        return "UPDATE OR REPLACE `nearbyusers` SET `id` = ?,`user_id` = ?,`near_user_id` = ?,`user_name` = ?,`distance` = ?,`created_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final NearbyUser value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUser_id());
        stmt.bindLong(3, value.getNear_user_id());
        if (value.getUser_name() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUser_name());
        }
        stmt.bindDouble(5, value.getDistance());
        stmt.bindLong(6, value.getCreated_at());
        // The seventh parameter is the WHERE id, bound to the same id as the SET clause, so the
        // row keeps its key.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM nearbyusers";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPeriod = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict, so rows whose created_at equals the cutoff survive.
        final String _query = "DELETE FROM nearbyusers WHERE created_at < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertNearbyUsers(final NearbyUser nearbyUser) {
    // Checked before any blocking work, so a call from a suspending transaction context fails up
    // front instead of running.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNearbyUser.insert(nearbyUser);
      // Unless this flag is set before endTransaction, the insert is rolled back. An exception
      // from insert skips it and propagates to the caller.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NearbyUser nearbyUser) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows it changed, but the count is discarded here, so callers
      // cannot tell whether a row matched.
      __deletionAdapterOfNearbyUser.handle(nearbyUser);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateNearbyUser(final NearbyUser nearbyUser) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNearbyUser.handle(nearbyUser);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTable() {
    __db.assertNotSuspendingTransaction();
    // release in the outer finally returns the shared statement even when the delete or the
    // transaction throws, so the next caller can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteTable.release(_stmt);
    }
  }

  @Override
  public void deleteByPeriod(final long mDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPeriod.acquire();
    int _argIndex = 1;
    // The argument is bound before the transaction opens. For example, deleteByPeriod(1000)
    // removes a row with created_at 999 and keeps one with 1000.
    _stmt.bindLong(_argIndex, mDate);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByPeriod.release(_stmt);
    }
  }

  @Override
  public List<NearbyUser> getAll() {
    final String _sql = "SELECT * FROM nearbyusers";
    // A pooled query with zero arguments; the finally block releases it after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A column missing from the
      // result throws here rather than producing partial rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfNearUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "near_user_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      // The list is sized to the row count; an empty table yields an empty list, never null.
      final List<NearbyUser> _result = new ArrayList<NearbyUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NearbyUser _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpUser_id;
        _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
        final int _tmpNear_user_id;
        _tmpNear_user_id = _cursor.getInt(_cursorIndexOfNearUserId);
        final String _tmpUser_name;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUser_name = null;
        } else {
          _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
        }
        final float _tmpDistance;
        // Values are read in column order into temporaries, then copied into a fresh NearbyUser,
        // so each list entry is a separate object.
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final long _tmpCreated_at;
        _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item = new NearbyUser();
        _item.setId(_tmpId);
        _item.setUser_id(_tmpUser_id);
        _item.setNear_user_id(_tmpNear_user_id);
        _item.setUser_name(_tmpUser_name);
        _item.setDistance(_tmpDistance);
        _item.setCreated_at(_tmpCreated_at);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<NearbyUser>> fetchAll() {
    final String _sql = "SELECT * FROM nearbyusers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches only the nearbyusers table. While it is observed, any write to that
    // table reruns the callable and publishes a new list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nearbyusers"}, false, new Callable<List<NearbyUser>>() {
      @Override
      public List<NearbyUser> call() throws Exception {
        // Each rerun opens and closes its own cursor but reuses the same statement, which is why
        // the statement is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfNearUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "near_user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<NearbyUser> _result = new ArrayList<NearbyUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NearbyUser _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpUser_id;
            _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
            final int _tmpNear_user_id;
            _tmpNear_user_id = _cursor.getInt(_cursorIndexOfNearUserId);
            final String _tmpUser_name;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUser_name = null;
            } else {
              _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
            }
            final float _tmpDistance;
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new NearbyUser();
            _item.setId(_tmpId);
            _item.setUser_id(_tmpUser_id);
            _item.setNear_user_id(_tmpNear_user_id);
            _item.setUser_name(_tmpUser_name);
            _item.setDistance(_tmpDistance);
            _item.setCreated_at(_tmpCreated_at);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is garbage-collected, because it must
        // stay usable for every rerun.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<NearbyUser>> loadUsersBetweenDates(final long fromDate, final long toDate) {
    // Both bounds are strict. With fromDate 100 and toDate 200, a row at 150 is returned but rows
    // at 100 or 200 are not, and fromDate ≥ toDate gives an empty list.
    final String _sql = "SELECT * FROM nearbyusers WHERE created_at > ? AND created_at < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The dates are bound once here, so every rerun triggered by a table change filters on the
    // same range.
    _statement.bindLong(_argIndex, fromDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toDate);
    return __db.getInvalidationTracker().createLiveData(new String[]{"nearbyusers"}, false, new Callable<List<NearbyUser>>() {
      @Override
      public List<NearbyUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfNearUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "near_user_id");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<NearbyUser> _result = new ArrayList<NearbyUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NearbyUser _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpUser_id;
            _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
            final int _tmpNear_user_id;
            _tmpNear_user_id = _cursor.getInt(_cursorIndexOfNearUserId);
            final String _tmpUser_name;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUser_name = null;
            } else {
              _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
            }
            final float _tmpDistance;
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new NearbyUser();
            _item.setId(_tmpId);
            _item.setUser_id(_tmpUser_id);
            _item.setNear_user_id(_tmpNear_user_id);
            _item.setUser_name(_tmpUser_name);
            _item.setDistance(_tmpDistance);
            _item.setCreated_at(_tmpCreated_at);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<NearbyUser> loadNonObservableUsersBetweenDates(final long fromDate, final long toDate) {
    // Uses the same strict date range as loadUsersBetweenDates but runs once, blocking the caller,
    // and hands back a plain list.
    final String _sql = "SELECT * FROM nearbyusers WHERE created_at > ? AND created_at < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toDate);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfNearUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "near_user_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final List<NearbyUser> _result = new ArrayList<NearbyUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NearbyUser _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpUser_id;
        _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
        final int _tmpNear_user_id;
        _tmpNear_user_id = _cursor.getInt(_cursorIndexOfNearUserId);
        final String _tmpUser_name;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUser_name = null;
        } else {
          _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
        }
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final long _tmpCreated_at;
        _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item = new NearbyUser();
        _item.setId(_tmpId);
        _item.setUser_id(_tmpUser_id);
        _item.setNear_user_id(_tmpNear_user_id);
        _item.setUser_name(_tmpUser_name);
        _item.setDistance(_tmpDistance);
        _item.setCreated_at(_tmpCreated_at);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NearbyUser findItem(final int id) {
    final String _sql = "SELECT * FROM nearbyusers WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfNearUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "near_user_id");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final NearbyUser _result;
      // Only the first row is read; if nothing matches the id, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new NearbyUser();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpUser_id;
        _tmpUser_id = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUser_id(_tmpUser_id);
        final int _tmpNear_user_id;
        _tmpNear_user_id = _cursor.getInt(_cursorIndexOfNearUserId);
        _result.setNear_user_id(_tmpNear_user_id);
        final String _tmpUser_name;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUser_name = null;
        } else {
          _tmpUser_name = _cursor.getString(_cursorIndexOfUserName);
        }
        _result.setUser_name(_tmpUser_name);
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        _result.setDistance(_tmpDistance);
        final long _tmpCreated_at;
        _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.setCreated_at(_tmpCreated_at);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because no type converters are needed: every column maps to a primitive
   * or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
