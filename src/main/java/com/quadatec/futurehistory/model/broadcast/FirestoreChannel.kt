/*
 * Mirrors one Firestore document in the "tours" collection, named by channelName, whose "guides"
 * map ties guide id strings to active flags. On construction a snapshot listener turns each
 * existing snapshot into ACTIVE when any flag is true, else INACTIVE, and passes it to whatever
 * listener is assigned at that moment. Writes either merge one guide's flag into the map or
 * replace the whole document with an empty map. fetchAvailableId reads the document once and
 * reports the lowest id from 1 to size whose flag is missing or false.
 */
package com.quadatec.futurehistory.model.broadcast

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import timber.log.Timber

class FirestoreChannel(val channelName: String, db: FirebaseFirestore) {

    private val guidesCollection = db.collection("tours")
    private val channelDocument = guidesCollection.document(channelName)

    interface GuidesListener {
        fun onStatusChanged(status: BroadcasterStatus)
    }

    /**
     * Read on every snapshot callback; statuses that arrive while it is null are dropped, not
     * queued.
     */
    var listener: GuidesListener? = null

    init {
        channelDocument.addSnapshotListener { snapshot: DocumentSnapshot?, e: FirebaseFirestoreException? ->
            if (e != null) {
                Timber.w(e, "Listen failed.")
                return@addSnapshotListener
            }
            // A deleted or never-written document reports nothing, rather than INACTIVE.
            if (snapshot != null && snapshot.exists()) {
                listener?.onStatusChanged(parseStatus(snapshot.data))
            }
        }
    }

    fun activateGuide(guideId: Int) {
        val guides = GuideUpdates.activeGuideMap(guideId)
        // Merging touches only this guide's key inside "guides", so other guides' flags stay as
        // they were.
        channelDocument.set(guides, SetOptions.merge())
    }

    fun updateGuide(guideId: Int?) {
        if (guideId == null) {
            val emptyGuides = GuideUpdates.emptyGuideMap()
            // Without merge this overwrites the whole document, clearing every guide at once.
            channelDocument.set(emptyGuides)
        } else {
            val guides = GuideUpdates.inactiveGuideMap(guideId)
            channelDocument.set(guides, SetOptions.merge())
        }
    }

    fun fetchAvailableId(size: Int, onNextBroadcasterIdAvailable: (Int?) -> Unit) {
        channelDocument.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    Timber.e("DocumentSnapshot data: ${document.data}")
                    // A missing document has null data, which guidesOf turns into an empty map, so
                    // the answer is 1 whenever size is at least 1.
                    onNextBroadcasterIdAvailable(searchFreeId(guidesOf(document.data), size))
                } else {
                    Timber.d("No such document.")
                    onNextBroadcasterIdAvailable(null)
                }
            }
            .addOnFailureListener { exception ->
                // A failed read (e.g. offline) answers too, as no free id.
                FailureLogger.onFailure(exception)
                onNextBroadcasterIdAvailable(null)
            }
    }

    private fun searchFreeId(guides: Map<String, Boolean>, size: Int): Int? {
        // Example: size 3 with guides {"1": true, "2": false} returns 2; all three true returns
        // null, and size 0 returns null because the range is empty.
        for (i in 1..size) {
            if (guides[i.toString()] == null || guides[i.toString()] == false) {
                return i
            }
        }
        return null
    }

    private fun parseStatus(data: Map<String, Any>?): BroadcasterStatus {
        return BroadcasterStatus.fromGuides(guidesOf(data))
    }

    @Suppress("UNCHECKED_CAST")
    private fun guidesOf(document: Map<String, Any>?) =
            document?.let {
                // A missing or non-map "guides" field yields an empty map; the value type is cast
                // unchecked.
                it["guides"] as? Map<String, Boolean>
            } ?: emptyMap()

    enum class BroadcasterStatus {
        ACTIVE,
        INACTIVE;

        companion object {
            fun fromGuides(guides: Map<String, Boolean>): BroadcasterStatus {
                // An empty map, as from a document without guides, gives INACTIVE.
                return if (guides.values.contains(true)) ACTIVE else INACTIVE
            }
        }
    }

    private object GuideUpdates {

        fun activeGuideMap(guideId: Int) = buildGuideMap(guideId, true)

        fun inactiveGuideMap(guideId: Int) = buildGuideMap(guideId, false)

        private fun buildGuideMap(guideId: Int, value: Boolean): Map<String, Map<String, Boolean>> {
            return mapOf("guides" to mapOf(guideId.toString() to value))
        }

        fun emptyGuideMap(): Map<String, Map<String, Boolean>> {
            return mapOf("guides" to mapOf())
        }
    }

    private object FailureLogger: OnFailureListener {
        override fun onFailure(exception: Exception) {
            Timber.i(exception)
        }
    }
}
