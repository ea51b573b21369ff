package de.elbevia.ccuser2;

/**
 * Listener for events of the user management.
 */
public interface ICcUser2Listener {

    /**
     * Called when a stored file no longer matches its hash.
     */
    void onDataBaseIntegrityError();

}
