/*
 * Keeps a fiscal journal in an SQLite database at dbPath. The EJ table holds one row per printed
 * text line together with its formatting. DOCUMENTS_DATA holds one raw byte blob per document, and
 * INFO holds the schema version. Every public method opens its own database through a new helper
 * and closes it in a finally block, so no connection stays open between calls. Writers key rows by
 * FnSn, shift and document number. Readers select one FnSn and an inclusive range of either
 * document numbers or shifts.
 */
package ru.obvonex.drivers10.fptr.journal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Journal
{
  /**
   * Replaced with a new helper on every open() call; it is only used to obtain the writable
   * database for that single call.
   */
  private DatabaseHelper dbHelper;
  /**
   * Minute precision, so seconds are dropped from the stored TIMESTAMP text. Two documents written
   * within the same minute get equal timestamps.
   */
  private static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  private Context context;
  private String dbPath;

  /**
   * Passed to SQLiteOpenHelper and also written as text into the INFO table when the schema is
   * created.
   */
  private static final int DATABASE_VERSION = 2;

  private static final String TABLE_EJ = "EJ";
  private static final String TABLE_DOCUMENTS_DATA = "DOCUMENTS_DATA";
  private static final String TABLE_INFO = "INFO";

  private static final String COLUMN_FN_SN = "FN_SN";
  private static final String COLUMN_NUMBER = "NUMBER";
  private static final String COLUMN_SHIFT = "SHIFT";
  private static final String COLUMN_LINE = "LINE";
  private static final String COLUMN_DOUBLE_WIDTH = "DOUBLE_WIDTH";
  private static final String COLUMN_HEIGHT = "HEIGHT";
  private static final String COLUMN_FONT = "FONT";
  private static final String COLUMN_LINESPACING = "LINESPACING";
  private static final String COLUMN_BRIGHTNESS = "BRIGHTNESS";
  private static final String COLUMN_LINE_NUMBER = "LINE_NUMBER";
  private static final String COLUMN_TIMESTAMP = "TIMESTAMP";
  private static final String COLUMN_DATA = "DATA";

  private static final String COLUMN_NAME = "NAME";
  private static final String COLUMN_VALUE = "VALUE";

  private static final String VALUE_VERSION = "VERSION";

  /**
   * Only stores the arguments; the database file is not touched until a public method calls
   * open().
   */
  Journal(Context context, String dbPath)
  {
    this.context = context;
    this.dbPath = dbPath;
  }

  /**
   * Creates a fresh helper each time, so the schema is created on the first call against a new
   * file.
   */
  private SQLiteDatabase open()
  {
    dbHelper = new DatabaseHelper(context, dbPath, null, DATABASE_VERSION);
    return dbHelper.getWritableDatabase();
  }

  private void close(SQLiteDatabase database)
  {
    database.close();
  }

  /**
   * Writes one EJ row per line of the document. The document-level columns are put into cv once,
   * and the per-line columns are overwritten on each pass, so every row repeats FnSn, number,
   * shift and timestamp.
   */
  public void writeDocumentLines(String FnSn, int shift, int documentNumber, Document documentLines, Date timestamp)
  {
    SQLiteDatabase db = open();
    try
    {
      // Wrapping the inserts in one transaction commits all lines together. If anything throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every line already
      // inserted.
      db.beginTransaction();
      ContentValues cv = new ContentValues();
      cv.put(COLUMN_FN_SN, FnSn);
      cv.put(COLUMN_NUMBER, documentNumber);
      cv.put(COLUMN_SHIFT, shift);
      cv.put(COLUMN_TIMESTAMP, TIMESTAMP_FORMAT.format(timestamp));

      // Line numbers are zero-based and restart for each document, so a three-line document gets
      // LINE_NUMBER 0, 1 and 2.
      int number = 0;
      for (Document.DocumentLine line: documentLines.getLines())
      {
        cv.put(COLUMN_LINE_NUMBER, number++);
        cv.put(COLUMN_LINE, line.text);
        cv.put(COLUMN_DOUBLE_WIDTH, line.doubleWidth);
        cv.put(COLUMN_HEIGHT, line.height);
        cv.put(COLUMN_FONT, line.font);
        cv.put(COLUMN_LINESPACING, line.linespacing);
        cv.put(COLUMN_BRIGHTNESS, line.brightness);

        // insert returns -1 rather than throwing when the primary key (FN_SN, NUMBER, SHIFT,
        // LINE_NUMBER) already exists. Writing the same document twice keeps the first rows and
        // silently skips the new ones.
        db.insert(TABLE_EJ, null, cv);
      }
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
      close(db);
    }
  }

  /**
   * Collects the lines of every document whose number lies in the inclusive range, across all
   * shifts, into one Document. No ORDER BY is given, so rows arrive in the order SQLite yields
   * them.
   */
  public Document getDocumentsLinesByNumbers(String FnSn, int firstDocumentNumber, int lastDocumentNumber)
  {
    SQLiteDatabase db = open();
    Document result = new Document();
    Cursor cursor = null;
    try
    {
      // The range arguments are bound as text, but NUMBER has INTEGER affinity, so SQLite compares
      // them numerically. For example, a range of 5 to 12 includes document 10. If first is
      // greater than last, the result is empty.
      String selection = COLUMN_FN_SN + " = ? AND " + COLUMN_NUMBER + " >= ? AND " + COLUMN_NUMBER + " <= ?";
      String[] selectionArgs = {FnSn, String.valueOf(firstDocumentNumber), String.valueOf(lastDocumentNumber)};
      // The cursor indexes read below (0 to 7) depend on this exact column order.
      cursor = db.query(TABLE_EJ, new String[]{COLUMN_LINE, COLUMN_DOUBLE_WIDTH, COLUMN_HEIGHT, COLUMN_FONT, COLUMN_LINESPACING, COLUMN_BRIGHTNESS, COLUMN_NUMBER, COLUMN_SHIFT}, selection, selectionArgs, null, null, null);
      while (cursor.moveToNext())
      {
        Document.DocumentLine line = new Document.DocumentLine();
        line.text = cursor.getString(0);
        line.doubleWidth = cursor.getInt(1);
        line.height = cursor.getInt(2);
        line.font = cursor.getInt(3);
        line.linespacing = cursor.getInt(4);
        line.brightness = cursor.getInt(5);
        line.number = cursor.getInt(6);
        line.shiftNumber = cursor.getInt(7);
        result.add(line);
      }
    }
    finally
    {
      // The cursor is closed before the database, and only when the query got far enough to create
      // it.
      if (cursor != null)
        cursor.close();
      close(db);
    }
    return result;
  }

  /**
   * Same as the number query, but filters on an inclusive shift range, so it returns every line of
   * every document in those shifts.
   */
  public Document getDocumentsLinesByShifts(String FnSn, int firstShift, int lastShift)
  {
    SQLiteDatabase db = open();
    Document result = new Document();
    Cursor cursor = null;
    try
    {
      String selection = COLUMN_FN_SN + " = ? AND " + COLUMN_SHIFT + " >= ? AND " + COLUMN_SHIFT + " <= ?";
      String[] selectionArgs = {FnSn, String.valueOf(firstShift), String.valueOf(lastShift)};
      cursor = db.query(TABLE_EJ, new String[]{COLUMN_LINE, COLUMN_DOUBLE_WIDTH, COLUMN_HEIGHT, COLUMN_FONT, COLUMN_LINESPACING, COLUMN_BRIGHTNESS, COLUMN_NUMBER, COLUMN_SHIFT}, selection, selectionArgs, null, null, null);
      while (cursor.moveToNext())
      {
        Document.DocumentLine line = new Document.DocumentLine();
        line.text = cursor.getString(0);
        line.doubleWidth = cursor.getInt(1);
        line.height = cursor.getInt(2);
        line.font = cursor.getInt(3);
        line.linespacing = cursor.getInt(4);
        line.brightness = cursor.getInt(5);
        line.number = cursor.getInt(6);
        line.shiftNumber = cursor.getInt(7);
        result.add(line);
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
      close(db);
    }
    return result;
  }

  /**
   * Stores the whole document as one blob row. A single insert needs no explicit transaction, and
   * a duplicate (FN_SN, NUMBER, SHIFT) key makes insert return -1, leaving the earlier blob in
   * place.
   */
  public void writeDocument(String FnSn, int shift, int documentNumber, byte[] data, Date timestamp)
  {
    SQLiteDatabase db = open();
    try
    {
      ContentValues cv = new ContentValues();
      cv.put(COLUMN_FN_SN, FnSn);
      cv.put(COLUMN_NUMBER, documentNumber);
      cv.put(COLUMN_SHIFT, shift);
      cv.put(COLUMN_TIMESTAMP, TIMESTAMP_FORMAT.format(timestamp));
      cv.put(COLUMN_DATA, data);
      db.insert(TABLE_DOCUMENTS_DATA, null, cv);
    }
    finally
    {
      close(db);
    }
  }

  /**
   * Returns only the DATA blobs, one per matching document, in the order SQLite yields them;
   * numbers and shifts are not returned.
   */
  public DocumentsData getDocumentsByNumbers(String FnSn, int firstDocumentNumber, int lastDocumentNumber)
  {
    SQLiteDatabase db = open();
    DocumentsData result = new DocumentsData();
    Cursor cursor = null;
    try
    {
      String selection = COLUMN_FN_SN + " = ? AND " + COLUMN_NUMBER + " >= ? AND " + COLUMN_NUMBER + " <= ?";
      String[] selectionArgs = {FnSn, String.valueOf(firstDocumentNumber), String.valueOf(lastDocumentNumber)};
      cursor = db.query(TABLE_DOCUMENTS_DATA, new String[]{COLUMN_DATA}, selection, selectionArgs, null, null, null);
      while (cursor.moveToNext())
      {
        result.add(cursor.getBlob(0));
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
      close(db);
    }
    return result;
  }

  public DocumentsData getDocumentsByShifts(String FnSn, int firstShift, int lastShift)
  {
    SQLiteDatabase db = open();
    DocumentsData result = new DocumentsData();
    Cursor cursor = null;
    try
    {
      String selection = COLUMN_FN_SN + " = ? AND " + COLUMN_SHIFT + " >= ? AND " + COLUMN_SHIFT + " <= ?";
      String[] selectionArgs = {FnSn, String.valueOf(firstShift), String.valueOf(lastShift)};
      cursor = db.query(TABLE_DOCUMENTS_DATA, new String[]{COLUMN_DATA}, selection, selectionArgs, null, null, null);
      while (cursor.moveToNext())
      {
        result.add(cursor.getBlob(0));
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
      close(db);
    }
    return result;
  }

  private class DatabaseHelper extends SQLiteOpenHelper
  {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet. IF NOT EXISTS
     * keeps it harmless if a table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_EJ + '(' +
                      COLUMN_FN_SN + " STRING," +
                      COLUMN_NUMBER + " INTEGER," +
                      COLUMN_SHIFT + " INTEGER," +
                      COLUMN_LINE_NUMBER + " INTEGER," +
                      COLUMN_LINE + " TEXT," +
                      COLUMN_DOUBLE_WIDTH + " INTEGER," +
                      COLUMN_HEIGHT + " INTEGER," +
                      COLUMN_FONT + " INTEGER," +
                      COLUMN_LINESPACING + " INTEGER," +
                      COLUMN_BRIGHTNESS + " INTEGER," +
                      COLUMN_TIMESTAMP + " DATETIME," +
                         "PRIMARY KEY(" + COLUMN_FN_SN + ", " + COLUMN_NUMBER + ", " + COLUMN_SHIFT + ", " + COLUMN_LINE_NUMBER + ")" +
                      ");";
      db.execSQL(sql);

      sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DOCUMENTS_DATA + '(' +
            COLUMN_TIMESTAMP + " DATETIME," +
            COLUMN_FN_SN + " STRING," +
            COLUMN_NUMBER + " INTEGER," +
            COLUMN_SHIFT + " INTEGER," +
            COLUMN_DATA + " BLOB," +
               "PRIMARY KEY(" + COLUMN_FN_SN + ", " + COLUMN_NUMBER + ", " + COLUMN_SHIFT + ")" +
            ");";
      db.execSQL(sql);

      sql = "CREATE TABLE IF NOT EXISTS " + TABLE_INFO + '(' +
              COLUMN_NAME + " TEXT," +
              COLUMN_VALUE + " TEXT," +
              "PRIMARY KEY(" + COLUMN_NAME + ")" +
            ");";
      db.execSQL(sql);

      // INSERT OR REPLACE keeps exactly one VERSION row, since NAME is the primary key.
      db.beginTransaction();
      sql = "INSERT OR REPLACE INTO " + TABLE_INFO + " VALUES('" + VALUE_VERSION + "', ?);";
      SQLiteStatement st = db.compileStatement(sql);
      st.bindString(1, String.valueOf(DATABASE_VERSION));
      st.execute();
      db.setTransactionSuccessful();
      db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
  }

}
