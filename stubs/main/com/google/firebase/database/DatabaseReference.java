package com.google.firebase.database;

/** Stand-in for Firebase's DatabaseReference: a path in the in-memory tree of FirebaseDatabase. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        if (value == null) database.values.remove(path);
        else database.values.put(path, value);
    }
}
