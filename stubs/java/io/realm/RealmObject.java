// Stand-in for Realm Java's io.realm.RealmObject: the base class of the objects a Realm stores.
package io.realm;

/**
 * A stored object is a copy made by {@link Realm#copyToRealmOrUpdate}; its fields are its columns. The class
 * needs a no-argument constructor so the store can copy it.
 */
public abstract class RealmObject {
}
