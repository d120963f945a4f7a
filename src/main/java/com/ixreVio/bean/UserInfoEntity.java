/*
 * Mutable holder for one country's user counts and map position. Every value stays the String it
 * was set to, so callers must parse counts and coordinates themselves and handle null or
 * non-numeric text.
 */
package com.ixreVio.bean;

/**
 * Users per country for the map: counts and the country's position, all as the server sends them.
 */
public class UserInfoEntity {

    /**
     * Counts stay as text, so they must be parsed before any arithmetic: joining "12" and "5" as
     * strings gives "125", not 17.
     */
    private String activeUsers;
    private String country;
    private String inactiveUsers;
    private String latitude;
    private String longitude;

    public String getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(String activeUsers) {
        this.activeUsers = activeUsers;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getInactiveUsers() {
        return inactiveUsers;
    }

    public void setInactiveUsers(String inactiveUsers) {
        this.inactiveUsers = inactiveUsers;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
