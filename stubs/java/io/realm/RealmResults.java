// Stand-in for Realm Java's io.realm.RealmResults: the objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<E> rows;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> rows) {
        this.realm = realm;
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** The last object, or defaultValue when nothing was found. */
    public E last(E defaultValue) {
        return rows.isEmpty() ? defaultValue : rows.get(rows.size() - 1);
    }

    /** These results now, and again whenever a committed transaction has changed them (added, replaced, removed objects). */
    public Observable<RealmResults<E>> asObservable() {
        return Realm.changes.startWith(realm).map(changed -> query.findAll()).distinctUntilChanged(RealmResults::sameObjects);
    }

    private static boolean sameObjects(RealmResults<?> a, RealmResults<?> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    /** Removes the found objects from the Realm (inside a write transaction). */
    public boolean deleteAllFromRealm() {
        for (E row : new ArrayList<>(rows)) {
            realm.delete(row);
        }
        boolean removed = !rows.isEmpty();
        rows.clear();
        return removed;
    }
}
