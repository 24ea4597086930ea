/*
 * Hands out one shared, reference-counted handle to the writable database and creates or drops the
 * certificate table through it. Callers pair each acquireDatabase with a releaseDatabase; the
 * database opens on the first acquire and closes when the count returns to zero, and createTable
 * and dropTable do nothing unless a handle is currently held. releaseInstance drains every
 * outstanding reference and discards the singleton, so the next getInstance builds a fresh helper.
 */
package com.htc.mirrorlinkserver.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CertDatabaseHandler{
    private static final String logTag = "[MirrorLinkServer]" +
            CertDatabaseHandler.class.getSimpleName();

    private static CertDatabaseHandler instance = null;

    private DbOpenHelper mHelper = null;
    SQLiteDatabase mDatabase = null;
    private int refCount = 0;

    private CertDatabaseHandler() {
    }

    /**
     * Creates the instance and its open helper on the first call only; later calls ignore the
     * given context.
     */
    public static CertDatabaseHandler getInstance(Context context) {
        if(instance == null) {
            instance = new CertDatabaseHandler();
            instance.initHelper(context);
        }
        return instance;
    }

    /**
     * Calls releaseDatabase until refCount reaches zero, so the database is closed even if callers
     * skipped their releases.
     */
    public static void releaseInstance() {
        if(instance != null) {
            while(instance.refCount > 0) {
                instance.releaseDatabase();
            }

            instance.mHelper = null;
            instance.mDatabase = null;
            instance.refCount = 0;
        }
        instance = null;
    }

    private void initHelper(Context context) {
        mHelper = new DbOpenHelper(context);
    }

    public SQLiteDatabase acquireDatabase() {
        SQLiteDatabase mAcquiredDB = null;

        // Returns null when no helper exists, without changing refCount.
        if(mHelper != null) {
            Log.i(logTag,"MirrorLinkServerDBHandler is not null. Trying to acquire writable database.");
            // Opens the database only when no handle is held; for example, two acquires give
            // refCount 2, the first release leaves it open, the second closes it, and the next
            // acquire reopens it.
            if(mDatabase == null) {
                mDatabase = mHelper.getWritableDatabase();
                mHelper.onCreate(mDatabase);
            }
            mDatabase.acquireReference();
            refCount++;
            mAcquiredDB = mDatabase;
        }

        Log.i(logTag, "mDatabase :: "+mDatabase);
        Log.i(logTag, "AcquirableDataBase::"+mAcquiredDB);
        return mAcquiredDB;
    }

    public void releaseDatabase() {
        if(mDatabase != null) {
            mDatabase.releaseReference();
            refCount--;
            if(refCount == 0) {
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    public void createTable() {
        // Requires a prior acquireDatabase; otherwise the call is silently skipped.
        if(mDatabase != null) {
            mDatabase.execSQL( "create table if not exists appdevcertinfo (" +
                    "packagename TEXT PRIMARY KEY , " +
                    "app_id TEXT, " +
                    "signature_array BLOB, " +
                    "signing_entity TEXT, " +
                    "cert_download_status TEXT, " +
                    "cert_valid_status TEXT, " +
                    "cert_revoke_status TEXT, " +
                    "cert_status TEXT, " +
                    "root_certificate BLOB, " +
                    "intermediate_certificate BLOB, " +
                    "app_data BLOB, " +
                    "last_query_date TEXT, " +
                    "first_cert_retrieval_date TEXT, " +
                    "last_http_get_date TEXT " +
                    ");");
        }
    }

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            // Database named MirrorLinkServerDB at schema version 1.
            super(context, "MirrorLinkServerDB", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    public void dropTable() {
        if(mDatabase != null) {
            mDatabase.execSQL("DROP TABLE IF EXISTS appdevcertinfo");
        }
      }

}
