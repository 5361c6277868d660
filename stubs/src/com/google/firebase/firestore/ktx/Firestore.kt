// Stand-in for the Firestore Kotlin extensions (com.google.firebase:firebase-firestore-ktx, not
// served): Firebase.firestore is the process's in-memory FirebaseFirestore.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
