package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase's Realtime Database client, which no registry serves: an in-memory tree
 * of values kept by path ("Devices/ID/gps"), with only the members the app calls.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** The value last written at a path, or null: how a run reads the tree back. */
    public Object getValue(String path) {
        return values.get(path);
    }
}
