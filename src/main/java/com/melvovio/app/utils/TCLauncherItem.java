package com.melvovio.app.utils;

/**
 * One cell of the launcher grid: the launcher row's id, title, icon url, module type and the badge
 * text (null shows no badge).
 */
public class TCLauncherItem {

    private String id;
    private String text;
    private String iconurl;
    private String badge;
    private String moduleTypeId;

    public TCLauncherItem(String id, String text, String iconurl, String badge, String moduleTypeId) {
        this.id = id;
        this.text = text;
        this.iconurl = iconurl;
        this.badge = badge;
        this.moduleTypeId = moduleTypeId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getModuleTypeId() {
        return moduleTypeId;
    }
}
