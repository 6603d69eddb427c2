/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): one in-memory JSON
 * tree per process. Writes store beans by their getters (numbers as Long/Double, maps as child nodes, null removes);
 * value listeners get the current value when attached and again on every change at or below their path, on the main
 * thread. DatabaseRestServer serves the same tree over the REST API.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /**
     * No FirebaseApp is needed here, while the library's getInstance throws IllegalStateException
     * when the default app is not initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /**
     * Any key is accepted here, while the library rejects paths containing '.', '#', '$', '[' or
     * ']'.
     */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    synchronized Object get(List<String> path) {
        return get(root, path);
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, toTree(value));
        raiseEvents(old);
    }

    /** Writes each child under path and keeps the other children: the REST API's PATCH. */
    synchronized void update(List<String> path, Map<String, Object> children) {
        Object old = root;
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            root = put(root, concat(path, entry.getKey()), 0, toTree(entry.getValue()));
        }
        raiseEvents(old);
    }

    private void raiseEvents(Object old) {
        for (Registration registration : registrations) {
            Object value = get(root, registration.path);
            if (!Objects.equals(get(old, registration.path), value)) {
                post(registration, value);
            }
        }
    }

    /** Copy-on-write: the nodes along the path are new maps, so earlier snapshots keep their values. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A written value as a tree node: String, Boolean, Long, Double, or a map of child nodes built from a bean's getters. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            // Keys are turned into strings here, whereas the library refuses maps whose keys are
            // not strings.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            // Only public getters are read here. Unlike the library, public fields and annotations
            // such as @Exclude or @PropertyName are ignored, and a List, array or enum goes
            // through this branch as a bean instead of being stored as indexed children or by its
            // name.
            for (Method method : value.getClass().getMethods()) {
                String property = propertyName(method);
                if (property != null) {
                    Object child;
                    try {
                        child = toTree(method.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Cannot read " + method, e);
                    }
                    if (child != null) {
                        map.put(property, child);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static String propertyName(Method method) {
        if (method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers())
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        String property = null;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            property = name.substring(2);
        }
        return property == null ? null : Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        post(registration, get(root, path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registrations.remove(registration);
            }
        }
    }

    private void post(final Registration registration, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    static List<String> concat(List<String> path, String child) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(split(child));
        return keys;
    }
}
