// Stand-in for Firebase Firestore's FirebaseFirestoreException (not served). The in-memory store
// never fails, so nothing raises it; listeners name it in their signature.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
