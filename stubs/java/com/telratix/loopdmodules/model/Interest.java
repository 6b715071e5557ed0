// Stand-in for the Telratix modules library's Interest: a Realm model of one interest of a registrant.
package com.telratix.loopdmodules.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Interest extends RealmObject {
    @PrimaryKey
    private long id;
    private String name = "";
    private String registrantExternalId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegistrantExternalId() {
        return registrantExternalId;
    }

    /** The registrant's external id as a number, or null when it is not one. */
    public Long getRegistrantExternalIdInLong() {
        try {
            return registrantExternalId == null ? null : Long.valueOf(registrantExternalId);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
