// Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore, not served): one in-memory
// database for the whole process. Collections hold documents (maps of fields); writes are applied at
// once and snapshot listeners hear of them on the main looper, as the real client delivers them.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents by path ("collection/document"); guarded by this object. */
    final Map<String, DocumentReference> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here; Firestore throws IllegalStateException without an
        // initialized default app.
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // Null throws IllegalArgumentException; Firestore throws NullPointerException.
        if (collectionPath == null || collectionPath.isEmpty()) {
            throw new IllegalArgumentException("Provided collection path must not be empty.");
        }
        return new CollectionReference(this, collectionPath);
    }

    /** The one reference object for a path, so every listener on a document sees every write. */
    synchronized DocumentReference documentAt(String path) {
        DocumentReference reference = documents.get(path);
        if (reference == null) {
            reference = new DocumentReference(this, path);
            documents.put(path, reference);
        }
        return reference;
    }
}
