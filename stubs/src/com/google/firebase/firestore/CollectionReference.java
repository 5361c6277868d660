// Stand-in for Firebase Firestore's CollectionReference (not served): a named collection of the
// in-memory database.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // Null throws IllegalArgumentException here; Firestore throws NullPointerException for it.
        if (documentPath == null || documentPath.isEmpty()) {
            throw new IllegalArgumentException("Provided document path must not be empty.");
        }
        return firestore.documentAt(path + "/" + documentPath);
    }
}
