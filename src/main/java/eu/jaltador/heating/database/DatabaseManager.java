/*
 * Shares one writable database from a single DatabaseHelper and counts its open holders, closing
 * the helper only when the last holder releases it. Each openDatabase call should be matched by
 * one closeDatabase call.
 */
package eu.jaltador.heating.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Singleton manager of database connections.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final DatabaseHelper helper;

    private volatile int openCount;

    private DatabaseManager( Context context ){
        helper = new DatabaseHelper( context );
        openCount = 0;
    }

    /**
     * Only the first call's context builds the helper; later contexts are ignored.
     */
    public static synchronized DatabaseManager getInstance( Context context ){
        if ( DatabaseManager.instance == null ){
            DatabaseManager.instance = new DatabaseManager( context );
        }
        return DatabaseManager.instance;
    }

    public SQLiteDatabase openDatabase(){

        synchronized ( helper ){

            openCount++;
            return helper.getWritableDatabase();
        }
    }

    public void closeDatabase(){
        if ( helper != null ){
            synchronized ( helper ){
                openCount--;

                // Opened twice and closed once, the count is 1, so the database stays open.
                if ( openCount == 0 ){
                    helper.close();
                }
            }
        }
    }
}
