package com.newstand.model;

/**
 * The signed-in user as DbHelper stores it. A guest has an empty user ID.
 */
public class UserDetails {

    /**
     * Holds whatever the caller passes, null included. DbHelper passes null for a NULL column.
     */
    private final String userID;
    private final String usrEmail;
    private final String storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
