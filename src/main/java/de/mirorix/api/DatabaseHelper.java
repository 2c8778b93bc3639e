package de.mirorix.api;

import android.database.sqlite.SQLiteDatabase;

import de.mirorix.alpregio.Ferienland.MyApplication;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * This class is responsible for storing and retrieving data from/to
 * the database - an SQLite database used for caching tours and POIs.
 * 
 * On first use the complete database is copied from assets to
 * /data/data/<package>/databases.
 * 
 */
public class DatabaseHelper {

    /**
     * The asset and the file in internal storage share this name, so the copy keeps the same file
     * name.
     */
    private static final String DB_FILENAME = "ApiCache.sqlite";
    /**
     * databaseExists reads and copyDatabaseToInternalStorage writes this directory plus
     * DB_FILENAME, so the two must change together.
     */
    private static final String DB_INTERNAL_PATH = "/data/data/de.mirorix.alpregio.Ferienland/databases/";
    private SQLiteDatabase database;
    private static DatabaseHelper unique = null; // singleton pattern

    /* private constructor - use instance() */
    private DatabaseHelper() {
        /**
         * When the app is used for the first time, we have to copy the
         * whole database from assets to /data/data/<pkg>/databases.
         */
        if (!databaseExists()) {
            // The copy runs only when the file is absent, so an existing database is never
            // overwritten. On IOException the helper is still created and the failure is only
            // logged.
            try {
                copyDatabaseToInternalStorage();
                Log.v(getClass(),
                        "database successfully copied from assets to internal storage");
            } catch (IOException e) {
                Log.e(getClass(),
                        "ERROR: could not copy assets database to internal storage)");
                e.printStackTrace();
            }
        } else {
            Log.v(getClass(),
                    "no need to copy from assets, database already present in internal storage");
        }
    }

    /** singleton pattern */
    protected static DatabaseHelper instance() {
        // Created lazily. The first call also performs the asset copy in the constructor.
        if (unique == null) {
            unique = new DatabaseHelper();
        }
        return unique;
    }

    /**
     * Checks, if the database already exists in application storage.
     * 
     * @return true, if database exists - else false.
     */
    private boolean databaseExists() {
        return new File(DB_INTERNAL_PATH + DB_FILENAME).exists();
    }

    private boolean databaseExistsAtDatabasePath() {
        return MyApplication.getAppContext().getDatabasePath(DB_FILENAME)
                .exists();
    }

    /**
     * Copies the (whole) database from assets to the regular internal storage
     * directory.
     * 
     * @throws IOException
     */
    private void copyDatabaseToInternalStorage() throws IOException {
        // TODO throw exceptions in a proper manner
        InputStream in = MyApplication.getAppContext().getAssets()
                .open(DB_FILENAME);

        String outFileName = DB_INTERNAL_PATH + DB_FILENAME;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFileName);

            /** transfer bytes */
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
            // actually read, so a final chunk shorter than 1024 bytes is copied exactly.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            // Both streams are closed also when the copy fails.
            if (out != null) {
                out.close();
            }
            in.close();
        }
    }

    /**
     * Serializes a Java object into a byte array.
     * 
     * @param toSerialize - an object, which implements Serializable.
     * @return the serialized bytes of the object.
     */
    private byte[] serializeObject(Object toSerialize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Every object reachable from toSerialize must be Serializable. Otherwise writeObject
        // throws NotSerializableException, which is an IOException.
        oos.writeObject(toSerialize);
        // Closing the object stream flushes its buffered data into baos. Reading the bytes before
        // this could return an incomplete stream.
        oos.close();
        byte[] array = baos.toByteArray();
        baos.close();
        return array;
    }

    /*
     * PUBLIC CACHING METHODS
     */

    /**
     * Stores a list of tourorpoi-elements in the database.
     * 
     * @param key - key for storing the elements.
     * @param listElements - list of TourOrPoi-elements.
     * @return true or false, if the operation was successful.
     **/
    protected boolean storeListElements(String key,
            ArrayList<TourOrPoi> listElements) {
        byte[] dataBytes = null;
        // TODO: better exception handling (maybe diverse try and catch blocks)
        try {
            // A serialization failure is printed and not passed on to the caller.
            dataBytes = serializeObject(listElements);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
