// Stand-in for Firebase Firestore's DocumentReference (not served): one in-memory document. set
// replaces its fields, set with SetOptions.merge() merges them (nested maps field by field), get
// answers a snapshot of the current fields, and snapshot listeners get the current state once when
// added and again after every write, on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final List<EventListener<DocumentSnapshot>> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Null while the document does not exist. Guarded by firestore. */
    private Map<String, Object> fields;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<Void> set(Object data) {
        write(data, false);
        // The task is already complete; Firestore's set task completes only once the server has
        // accepted the write.
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        write(data, options != null && options.merge);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        synchronized (firestore) {
            listeners.add(listener);
        }
        final DocumentSnapshot current = snapshot();
        mainHandler.post(() -> {
            if (isRegistered(listener)) {
                listener.onEvent(current, null);
            }
        });
        return () -> {
            synchronized (firestore) {
                listeners.remove(listener);
            }
        };
    }

    private boolean isRegistered(EventListener<DocumentSnapshot> listener) {
        synchronized (firestore) {
            return listeners.contains(listener);
        }
    }

    private void write(Object data, boolean merge) {
        // Firestore also accepts custom objects and throws NullPointerException for null; here
        // anything but a Map, null included, throws IllegalArgumentException.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps of fields can be written to a document, got " + data);
        }
        Map<String, Object> incoming = copyFields((Map<?, ?>) data);
        DocumentSnapshot after;
        List<EventListener<DocumentSnapshot>> toNotify;
        synchronized (firestore) {
            if (merge && fields != null) {
                mergeInto(fields, incoming);
            } else {
                fields = incoming;
            }
            after = new DocumentSnapshot(path, copyFields(fields));
            toNotify = new ArrayList<>(listeners);
        }
        for (final EventListener<DocumentSnapshot> listener : toNotify) {
            final DocumentSnapshot snapshot = after;
            mainHandler.post(() -> {
                if (isRegistered(listener)) {
                    listener.onEvent(snapshot, null);
                }
            });
        }
    }

    private DocumentSnapshot snapshot() {
        synchronized (firestore) {
            return new DocumentSnapshot(path, fields == null ? null : copyFields(fields));
        }
    }

    /** Nested maps merge key by key; any other value replaces what was there. */
    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            Object value = entry.getValue();
            if (existing instanceof Map && value instanceof Map) {
                mergeInto((Map<String, Object>) existing, (Map<String, Object>) value);
            } else {
                target.put(entry.getKey(), value);
            }
        }
    }

    /** Deep copy, so later changes by the caller or the store never show through. */
    static Map<String, Object> copyFields(Map<?, ?> source) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object value = entry.getValue();
            // Values are kept as given, so an Integer stays an Integer; Firestore reads whole
            // numbers back as Long.
            copy.put(String.valueOf(entry.getKey()), value instanceof Map ? copyFields((Map<?, ?>) value) : value);
        }
        return copy;
    }
}
