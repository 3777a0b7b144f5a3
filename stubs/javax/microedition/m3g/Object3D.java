/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

/** Base of every scene object: holds the user ID that find() looks up. */
public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Returns this object or one that it holds with the given user ID, or null. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
