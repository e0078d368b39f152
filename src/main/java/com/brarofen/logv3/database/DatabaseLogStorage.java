/*
 * Stores report events as serialized rows and hands them out in batches; each row is either
 * pending (output_id 0) or claimed by one batch. insert adds pending rows, and output writes all
 * pending rows to a stream and claims them under a new id. The caller then reports that id to
 * onOutputSuccess, which deletes the rows, or to onOutputFail, which makes them pending again for
 * the next output. The constructor makes every claimed row pending at start, so batches cut short
 * by a process death are sent again.
 */
package com.brarofen.logv3.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.LogReportEventBatch;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the serialized report events of one profile in an SQLite database, in the order they were
 * stored, until an upload of them succeeds.
 */
public class DatabaseLogStorage {

  private static final int DB_VERSION = 1;
  private static final String TABLE = "events";
  /**
   * AUTOINCREMENT keeps row ids rising and never reuses them, so ordering by id gives storage
   * order and an id cut-off splits old rows from new ones.
   */
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_DATA = "data";
  /**
   * 0 while the event is pending; the id of the batch it was written into after that.
   */
  private static final String COLUMN_OUTPUT_ID = "output_id";

  private static final Wire WIRE = new Wire();

  private final SQLiteOpenHelper helper;

  public DatabaseLogStorage(Context context, String profileName) {
    // One file per profile: profile screenrecord gives logv3_screenrecord.db.
    helper = new SQLiteOpenHelper(context, "logv3_" + profileName + ".db", null, DB_VERSION) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID
          + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATA + " BLOB NOT NULL, " + COLUMN_OUTPUT_ID + " INTEGER NOT NULL DEFAULT 0)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    // A batch still marked from an earlier run never got its answer: it is pending again.
    ContentValues values = new ContentValues();
    values.put(COLUMN_OUTPUT_ID, 0);
    // Opens the database, creating it on first use, on the constructing thread.
    helper.getWritableDatabase().update(TABLE, values, null, null);
  }

  public void insert(LogReportEvent event) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_DATA, event.toByteArray());
    helper.getWritableDatabase().insert(TABLE, null, values);
  }

  /**
   * Writes the pending events as one {@link LogReportEventBatch} and marks them with a new batch
   * id, which it returns; returns 0 and writes nothing when no event is pending.
   */
  public synchronized long output(OutputStream out) throws IOException {
    // The method lock keeps two outputs from claiming the same rows; insert and the two callbacks
    // do not take it.
    SQLiteDatabase db = helper.getWritableDatabase();
    List<LogReportEvent> events = new ArrayList<LogReportEvent>();
    long lastRowId = 0;
    Cursor cursor = db.query(TABLE, new String[] {COLUMN_ID, COLUMN_DATA},
      COLUMN_OUTPUT_ID + " = 0", null, null, null, COLUMN_ID);
    try {
      while (cursor.moveToNext()) {
        // Rows arrive in id order, so this ends as the highest id read.
        lastRowId = cursor.getLong(0);
        // A blob that fails to parse throws out of here before anything is written or claimed.
        events.add(WIRE.parseFrom(cursor.getBlob(1), LogReportEvent.class));
      }
    } finally {
      cursor.close();
    }
    if (events.isEmpty()) {
      return 0;
    }
    // Written before the rows are claimed, so if the write throws, the rows stay pending.
    out.write(new LogReportEventBatch.Builder().events(events).build().toByteArray());

    long outputId;
    cursor = db.rawQuery("SELECT MAX(" + COLUMN_OUTPUT_ID + ") FROM " + TABLE, null);
    try {
      cursor.moveToFirst();
      // The table holds the pending rows just read, so MAX is never NULL: with no claimed rows it
      // is 0 and the new id is 1, and with batches 1 and 2 outstanding the new id is 3. Ids are
      // unique only among outstanding batches, because a deleted batch's id can come back.
      outputId = cursor.getLong(0) + 1;
    } finally {
      cursor.close();
    }
    // Events stored meanwhile have higher row ids and stay pending.
    ContentValues values = new ContentValues();
    values.put(COLUMN_OUTPUT_ID, outputId);
    db.update(TABLE, values, COLUMN_OUTPUT_ID + " = 0 AND " + COLUMN_ID + " <= ?",
      new String[] {String.valueOf(lastRowId)});
    return outputId;
  }

  public void onOutputSuccess(long outputId) {
    // Deletes only that batch's rows. Passing 0 would match every pending row, so callers must not
    // pass the 0 that output returns when it wrote nothing.
    helper.getWritableDatabase().delete(TABLE, COLUMN_OUTPUT_ID + " = ?",
      new String[] {String.valueOf(outputId)});
  }

  public void onOutputFail(long outputId) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_OUTPUT_ID, 0);
    // These rows join the next output's batch together with any newer events.
    helper.getWritableDatabase().update(TABLE, values, COLUMN_OUTPUT_ID + " = ?",
      new String[] {String.valueOf(outputId)});
  }
}
