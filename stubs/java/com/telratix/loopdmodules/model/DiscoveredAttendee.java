// Stand-in for the Telratix modules library's DiscoveredAttendee: a Realm model of an attendee found by Discover, with their interests.
package com.telratix.loopdmodules.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class DiscoveredAttendee extends RealmObject {
    @PrimaryKey
    private long id;
    private String fullName;
    private String title;
    private String company;
    private String avatar;
    private List<Interest> interests;

    public long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getAvatar() {
        return avatar;
    }

    public List<Interest> getInterests() {
        return interests;
    }
}
