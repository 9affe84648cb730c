// Stand-in for Cloud Firestore (not served): an in-memory document store seeded from a JSON file.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    /** Documents keyed by "collection/document". */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore() {
        String seed = System.getProperty("firestore.seed");
        // With no seed property, or no file at that path, the store starts empty and makes no
        // network call; the real client reads from its backend.
        if (seed == null || !Files.isRegularFile(Path.of(seed))) return;
        try (Reader reader = Files.newBufferedReader(Path.of(seed))) {
            // Whole numbers come back as Long, as Firestore gives them.
            Map<String, Map<String, Object>> seeded = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(reader,
                    new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
            if (seeded != null) documents.putAll(seeded);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read Firestore seed " + seed, e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /**
     * Accepts new settings at any time and nothing reads them, unlike Cloud Firestore, which
     * throws IllegalStateException once the instance has been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(data == null ? null : new LinkedHashMap<>(data));
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, new LinkedHashMap<>(data));
        for (EventListener<DocumentSnapshot> listener : listeners.getOrDefault(path, List.of())) {
            deliver(path, listener);
        }
    }

    synchronized void addListener(String path, EventListener<DocumentSnapshot> listener) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        deliver(path, listener);
    }

    synchronized void removeListener(String path, EventListener<DocumentSnapshot> listener) {
        listeners.get(path).remove(listener);
    }

    /** Posts the current state of the document to the listener, unless it is removed before then. */
    private void deliver(String path, EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = snapshot(path);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isListening(path, listener)) {
                listener.onEvent(snapshot, null);
            }
        });
    }

    private synchronized boolean isListening(String path, EventListener<DocumentSnapshot> listener) {
        return listeners.getOrDefault(path, List.of()).contains(listener);
    }
}
