/*
 * Stand-in for the LiteOrm library (com.litesuits.orm), which no registry here serves. Only the
 * members this app calls, written from its callers; the work is done for real on Android's SQLite.
 */
package com.litesuits.orm;

import android.content.Context;

import com.litesuits.orm.db.DataBase;

import java.io.File;

public class LiteOrm {
    private static DataBase single;

    /**
     * One DataBase per database file: a second call for the same file gives the same instance.
     */
    public static synchronized DataBase newSingleInstance(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        if (single == null || !single.isFile(file)) {
            single = new DataBase(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null), file);
        }
        return single;
    }
}
