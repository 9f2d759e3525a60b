package eu.jaltador.heating.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.jaltador.heating.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Schema is created and migrated only through asset scripts named from-NNN-to-MMM.sql, with
 * versions zero-padded to three digits.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger log = Logger.getLogger( DatabaseHelper.class.getSimpleName() );
    private static final String DATABASE_NAME = "apheating.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    protected DatabaseHelper( Context context ){

        super( context, DATABASE_NAME, null, DATABASE_VERSION );
        this.context = context;

    }

    /**
     * Splits the script on ';' and runs each statement. Backslashes are never written, so "a\;b;"
     * executes as "a;b;". Text after the last unescaped ';' is never executed.
     */
    private void executeScript( SQLiteDatabase db, String script ) throws IOException {

        log.debug( "executeScript: " + script );
        InputStream migration = context.getAssets().open( script );
        if ( migration != null ){
            ByteArrayOutputStream baos = new ByteArrayOutputStream( 512 );
            int read;
            char lastByte = ' ';
            // A backslash escapes the next ';' so that it does not end the statement.
            while ( (read = migration.read()) != -1 ){
                if ( ((char) read) == ';' && lastByte != '\\' ){
                    baos.write( read );
                    db.execSQL( baos.toString( "utf-8" ) );
                    baos.reset();
                } else {
                    if ( ((char) read) != '\\' ){
                        baos.write( read );
                    }
                }

                lastByte = (char) read;
            }
            migration.close();
        } else {
            log.warn( "executeScript: No script named " + script + " found. PS: This may be not an error because some steps may not have downgrade scripts .." );
        }
    }

    @Override
    public void onCreate( SQLiteDatabase database ){
        log.debug( "databaseHelper onCreate" );
        // Builds the schema by migrating from version 0. With version 1 this runs only
        // from-000-to-001.sql.
        onUpgrade( database, 0, DATABASE_VERSION );
    }

    @SuppressLint( "Override" )
    @Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ){
        // Downgrades reuse onUpgrade, which walks the versions downward. SQLiteOpenHelper's
        // default onDowngrade throws instead.
        onUpgrade( db, oldVersion, newVersion );
    }

    /**
     * This method is automatically called if old database version number is lower than
     * the actual version number.
     * By default it reads and execute the upgrade script and runs it one after one
     * if there's more version jump.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ){

        log.debug( "onUpgrade - oldVersion: " + oldVersion + ", newVersion: " + newVersion );
        // Example: going from 3 to 1 runs from-003-to-002.sql and then from-002-to-001.sql. A
        // failing downgrade step is logged and the next step still runs. A failing upgrade step is
        // rethrown, so SQLiteOpenHelper rolls the whole upgrade back and leaves the old version.
        if ( oldVersion > newVersion ){
            for ( int i = oldVersion; i > newVersion; i-- ){
                try {
                    executeScript( db, String.format( Locale.US, "from-%03d-to-%03d.sql", i, i - 1 ) );
                } catch ( Exception e ){
                    log.error( "Unexpected SQLException while database downgrading from " + oldVersion + " to " + newVersion, e );
                }
            }
        } else {
            for ( int i = oldVersion; i < newVersion; i++ ){
                try {
                    executeScript( db, String.format( Locale.US, "from-%03d-to-%03d.sql", i, i + 1 ) );
                } catch ( Exception e ){
                    log.error( "Unexpected exception while database upgrading from " + i + " to " + (i + 1), e );
                    throw new RuntimeException( e );
                }
            }
        }
    }
}
