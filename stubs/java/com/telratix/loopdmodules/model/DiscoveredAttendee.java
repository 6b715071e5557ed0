// Stand-in for the Telratix modules library's DiscoveredAttendee: a Realm model of an attendee found by Discover.
package com.telratix.loopdmodules.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DiscoveredAttendee extends RealmObject {
    @PrimaryKey
    private long id;
    private String fullName;
    private String title;
    private String company;
    private String avatar;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
