// Stand-in for the Telratix modules library's SentRequest: a Realm model of a contact request the user sent.
package com.telratix.loopdmodules.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SentRequest extends RealmObject {
    @PrimaryKey
    private long id;
    private long etouchesAttendeeIdTo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The attendee the request went to. */
    public long getEtouchesAttendeeIdTo() {
        return etouchesAttendeeIdTo;
    }

    public void setEtouchesAttendeeIdTo(long etouchesAttendeeIdTo) {
        this.etouchesAttendeeIdTo = etouchesAttendeeIdTo;
    }
}
