/*
 * Shares one SQLite database across all DatabaseManager subclasses through static fields, and
 * counts open() calls so the helper closes only when the last user is done. open() builds the
 * DbHelper from the static context on first use, raises the count and fetches a writable database.
 * close() and release(false) lower the count and close the helper when it reaches zero. DbHelper
 * creates the full version-19 schema on a fresh install and, on upgrade, applies in order each
 * migration step above the stored version. A subclass must be constructed before its first open(),
 * since its constructor supplies the context the helper is built with.
 */
package br.com.telletec.taxion.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseManager {

    // Number of open() calls not yet matched by close()/release(false)
    private static int openCount = 0;
    /**
     * A per-instance field that starts false, so every constructor call stores its context in the
     * shared static field.
     */
    boolean contextSet = false;
    /**
     * Set only by the instance whose open() built the shared helper.
     */
    boolean helperReady = false;

    /**
     * Shared by all instances; it is created once in open() and kept after close(), so a later
     * open() reuses the same helper.
     */
    public static DbHelper dbHelper;
    public static Context context;
    /**
     * The last database handed out by open(); close() and release() check isOpen on it.
     */
    public static SQLiteDatabase database;
    /**
     * File name that DbHelper opens or creates.
     */
    public static String databaseName = "taxion.db";

    public DatabaseManager(Context context) {
        if (!contextSet) {
            DatabaseManager.context = context;
            contextSet = true;
        }
    }

    public static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // Version 19. Raising this number makes Android call onUpgrade with the stored version
            // as oldVersion, so each schema change needs a new version, a matching onUpgrade block
            // and the same column in onCreate.
            super(context, databaseName, null, 19);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when no database file exists, so it must already hold every
            // column that the upgrade steps add.
            db.execSQL("CREATE TABLE User (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, password TEXT, cellphone TEXT, fbid TEXT, photo BLOB, registerGCM TEXT);");
            db.execSQL("CREATE TABLE Config (_id INTEGER PRIMARY KEY AUTOINCREMENT, iv TEXT, lat TEXT, lng TEXT, dateSyncFavorite TEXT, language INTEGER);");
            db.execSQL("CREATE TABLE Ride (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, os TEXT, businessName TEXT, coopName TEXT, passenger TEXT, address TEXT, addressNumber TEXT, addressComplement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, phone_1 TEXT, phone_2 TEXT, cellphone TEXT, userName TEXT, destiny TEXT, voucher TEXT, payment TEXT, cc TEXT, registration TEXT, flgStatus TEXT, previsionDate TEXT, solicityDate TEXT, pa TEXT, time TEXT, error TEXT, errorNumber TEXT, lat TEXT, lng TEXT, vtr TEXT, driversName TEXT, placa TEXT, coopPhone TEXT, formaPGTO TEXT, code TEXT, codeName TEXT, m_phone_1 TEXT, prog TEXT, rating INTEGER, driverProfile TEXT, photo BLOB, price TEXT, latDestiny TEXT, lngDestiny TEXT, mark TEXT, model TEXT, ratingMotorista TEXT, cardUserID TEXT, latDestinyRide TEXT, lngDestinyRide TEXT);");
            db.execSQL("CREATE TABLE Route (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, date TEXT, lat TEXT, lng TEXT, status TEXT);");
            db.execSQL("CREATE TABLE Favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, favoriteId INTEGER, name TEXT, address TEXT, addressNumber TEXT, Complement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, lat TEXT, lng TEXT, active INTEGER, formaPGTO TEXT, code TEXT, codeName TEXT);");
            db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER, corridaId INTEGER, message TEXT, date TEXT, origin INTEGER, read INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The blocks are separate ifs, not else-if, so they add up: a database at version 5
            // runs every block from oldVersion < 6 through oldVersion < 19, in this order.
            // Versions 10 and 12 add nothing.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE Config ADD COLUMN dateSyncFavorite TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN favoriteId INTEGER;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN reference TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN active INTEGER;");
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN formaPGTO TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN code TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN codeName TEXT;");

                db.execSQL("ALTER TABLE Favorite ADD COLUMN formaPGTO TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN code TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN codeName TEXT;");
            }

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE User ADD COLUMN photo BLOB;");
            }

            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN m_phone_1 TEXT;");
            }

            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE User ADD COLUMN registerGCM TEXT;");
            }

            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN prog TEXT;");
            }

            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN rating INTEGER;");
                // Rows that already exist would otherwise hold null in the new column, so they are
                // filled with 0.
                db.execSQL("UPDATE Ride SET rating = 0");
            }

            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE Config ADD COLUMN language INTEGER;");
                db.execSQL("UPDATE Config SET language = 0");
            }

            if (oldVersion < 11) {
                try {
                    // CREATE TABLE fails if Message already exists; the catch ignores that, and
                    // the UPDATE after it is then skipped as well.
                    db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER, corridaId INTEGER, message TEXT, date TEXT, origin INTEGER, read INTEGER);");

                    db.execSQL("UPDATE Message SET read = 1");
                } catch (Exception e) {

                }
            }
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE Ride ADD COLUMN driverProfile TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN photo BLOB;");
            }
            if (oldVersion < 14){
                db.execSQL("ALTER TABLE Ride ADD COLUMN price TEXT;");
            }
            if(oldVersion < 15){
                db.execSQL("ALTER TABLE Ride ADD COLUMN latDestiny TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN lngDestiny TEXT;");
            }
            if (oldVersion < 16){
                db.execSQL("ALTER TABLE Ride ADD COLUMN mark TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN model TEXT;");
            }
            if (oldVersion < 17){
                db.execSQL("ALTER TABLE Ride ADD COLUMN ratingMotorista TEXT;");
            }
            if (oldVersion < 18){
                db.execSQL("ALTER TABLE Ride ADD COLUMN cardUserID TEXT;");
            }
            if (oldVersion < 19){
                db.execSQL("ALTER TABLE Ride ADD COLUMN latDestinyRide TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN lngDestinyRide TEXT;");
            }
        }
    }


    // Closes the helper once no user is left; when keep is true the open count is left as is
    public void release(boolean keep) {
        // With keep true the count is left alone, so the helper closes only if the count is
        // already zero.
        if (!keep)
            openCount--;
        if (openCount == 0 && database.isOpen()) {
            dbHelper.close();
        }
    }

    /**
     * Every call must be paired with close() or release(false). The helper is built on the first
     * call on any instance, using the static context from the constructor.
     */
    public DatabaseManager open() {
        // Built once and shared, using the static context that a constructor must have set.
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
            helperReady = true;
        }
        // getWritableDatabase returns the open database while the helper is open, and reopens it
        // after the helper has been closed.
        openCount += 1;
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
            // Example: two open() calls give a count of 2; the first close() leaves 1 and the
            // database open, and the second brings it to 0 and closes the helper.
            openCount--;
            if (openCount == 0 && database.isOpen())
                dbHelper.close();
    }
}
