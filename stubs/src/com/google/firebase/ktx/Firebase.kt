// Stand-in for the Firebase Kotlin extensions' entry object (com.google.firebase:firebase-common-ktx,
// not served): the receiver of the per-product extension properties such as Firebase.firestore.
package com.google.firebase.ktx

object Firebase
