package io.realm;

/**
 * Interface representing all the proxy accessor methods on the model class.
 */
public interface ContactStatusRealmProxyInterface {
    /**
     * One get/set pair per stored field; id is a primitive long, never null.
     */
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$registrantExternalId();
    public void realmSet$registrantExternalId(String value);
}
