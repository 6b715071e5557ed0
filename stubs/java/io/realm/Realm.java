// Stand-in for Realm Java's io.realm.Realm (its native library can't load on the JVM): an in-memory object store.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per process, shared by every instance. Writes happen inside a write transaction, one thread at a time;
 * a transaction that throws leaves the tables as they were when it began.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Objects are kept only in these static in-memory lists and are lost when the process ends;
     * real Realm writes them to a file on disk, where they persist between runs.
     */
    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> beforeTransaction;
    private static Context context;
    /** Told of every committed transaction; live results query again when it fires. */
    static final Subject<Object, Object> changes = new SerializedSubject<>(PublishSubject.create());
    private boolean closed;

    private Realm() {
    }

    /** The objects live with the application: a new application (a fresh install) starts with none. */
    public static synchronized void init(Context context) {
        // Passing a different application context drops all stored objects here; real Realm.init
        // only sets up the library and leaves stored data in place.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != Realm.context) {
            synchronized (tables) {
                tables.clear();
            }
        }
        Realm.context = application;
    }

    public static synchronized Realm getDefaultInstance() {
        if (context == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call returns a new instance that no thread owns; real Realm returns a
        // reference-counted instance cached per thread and throws when it is used from another
        // thread.
        return new Realm();
    }

    private void beginTransaction() {
        checkOpen();
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (tables) {
            beforeTransaction = copyOfTables();
        }
    }

    private void commitTransaction() {
        beforeTransaction = null;
        writeLock.unlock();
        changes.onNext(this);
    }

    private void cancelTransaction() {
        synchronized (tables) {
            tables.clear();
            tables.putAll(beforeTransaction);
        }
        beforeTransaction = null;
        writeLock.unlock();
    }

    /** Runs the transaction and commits it; if it throws, nothing it wrote is kept. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Stores a copy of the object, replacing the stored one with the same primary key; returns the stored copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Field key = primaryKey(object.getClass());
        // The stored object is this plain copy, so setters called on it later change the stored
        // data even outside a transaction; real Realm returns a managed object that throws when it
        // is written outside one.
        E copy = copy(object);
        Object id = value(copy, key.getName());
        synchronized (tables) {
            List<RealmObject> rows = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (int i = 0; i < rows.size(); i++) {
                Object rowId = value(rows.get(i), key.getName());
                if (rowId == null ? id == null : rowId.equals(id)) {
                    rows.set(i, copy);
                    return copy;
                }
            }
            rows.add(copy);
        }
        return copy;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Ends the use of this instance; the stored objects stay for the other instances. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Removes the stored object (the very instance a query returned). */
    void delete(RealmObject row) {
        checkInTransaction();
        synchronized (tables) {
            List<RealmObject> rows = tables.get(row.getClass());
            if (rows != null) {
                rows.removeIf(stored -> stored == row);
            }
        }
    }

    List<RealmObject> rows(Class<?> clazz) {
        synchronized (tables) {
            List<RealmObject> rows = tables.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static Map<Class<?>, List<RealmObject>> copyOfTables() {
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            copy.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
        return copy;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(copy, f.get(object));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass() + ": it needs a no-argument constructor", e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // looked up in the superclass next
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz);
    }

    static Object value(RealmObject row, String name) {
        try {
            return field(row.getClass(), name).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
