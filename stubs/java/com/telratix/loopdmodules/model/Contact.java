// Stand-in for the Telratix modules library's Contact: a Realm model of one of the user's contacts.
package com.telratix.loopdmodules.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Contact extends RealmObject {
    @PrimaryKey
    private long id;
    private Long externalId;
    private String imageurl;
    private String fullName = "";
    private String fullTitle;
    private String email;
    private String phonenr;
    private String company;
    private String title;
    /** When and where the user met the contact: time in milliseconds, zone as an offset such as "+01:00". */
    private Long metTime;
    private String metTimeZone;
    private Double metLatitude;
    private Double metLongitude;

    public long getId() {
        return id;
    }

    /** The attendee id the contact has in the event (the discovered attendees' id). */
    public Long getExternalId() {
        return externalId;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public String getEmail() {
        return email;
    }

    public String getPhonenr() {
        return phonenr;
    }

    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public Long getMetTime() {
        return metTime;
    }

    public String getMetTimeZone() {
        return metTimeZone;
    }

    public Double getMetLatitude() {
        return metLatitude;
    }

    public Double getMetLongitude() {
        return metLongitude;
    }
}
