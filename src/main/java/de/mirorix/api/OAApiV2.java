package de.mirorix.api;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;

/**
 * Entry point that combines the database cache and the web helper. Both come from their own
 * instance methods and are shared with every other user.
 */
public class OAApiV2 {

    private DatabaseHelper databaseHelper;
    private WebHelper webHelper;

    private static OAApiV2 instance = null;

    private OAApiV2() {
        // The first DatabaseHelper.instance() call runs the one-time copy of the asset database,
        // so building the first OAApiV2 may touch storage.
        databaseHelper = DatabaseHelper.instance();
        webHelper = WebHelper.instance();
    }

    public static OAApiV2 instance() {
        // Created lazily on the first call and reused afterwards.
        if (instance == null) {
            instance = new OAApiV2();
        }
        return instance;
    }

    /*
     * CACHING METHODS
     */

    /**
     * Stores a DetailedTourOrPoi element in the database.
     * 
     * @param dTOP - DetailedTourOrPoi-object.
     * @return true or false, if the operation was successful.
     * @see {@link DetailedTourOrPoi}
     */
    public boolean storeDetailedTOP(DetailedTourOrPoi dTOP) {
        // TODO: implement
        return false;
    }

    /**
     * Stores a list of TourOrPoi elements in the database.
     * 
     * @param listTOPs - list of TourOrPoi objects.
     * @return integer value, depending on the success of the query.
     * @see {@link TourOrPoi}
     */
    public int storeTOPs(ArrayList<TourOrPoi> listTOPs) {
        // TODO: implement
        return 0;
    }

    /**
     * Stores a list of DetailedTourOrPoi elements in the database.
     * 
     * @param listDTOPs - list of DetailedTourOrPoi elements.
     * @return integer value, depending on the success of the query.
     * @see {@link DetailedTourOrPoi}
     */
    public int storeDetailedTOPs(ArrayList<DetailedTourOrPoi> listDTOPs) {
        // TODO: implement
        return 0;
    }

    /*
     * LOADING METHODS
     */

    public DetailedTourOrPoi loadDetailedTOP() {
        // TODO: implement
        return null;
    }

    public ArrayList<DetailedTourOrPoi> loadDetailedTOPs() {
        
        return null;
    }

    public ArrayList<TourOrPoi> loadTOPs() {
        // TODO: implement
        return null;
    }
}
