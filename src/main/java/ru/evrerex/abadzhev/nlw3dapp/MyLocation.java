/*
 * Holds the place and is written only through setData, which replaces all four fields together.
 * UnityBridge serialises it with Gson, so lat, lon, address and fullAddress become the JSON keys
 * the scene receives.
 */
package ru.evrerex.abadzhev.nlw3dapp;

/**
 * The place the weather is shown for: its coordinates, short address and full address.
 */
public class MyLocation {
    private double lat;
    private double lon;
    private String address;
    private String fullAddress;

    public void setData(double lat, double lon, String address, String fullAddress) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.fullAddress = fullAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getAddress() {
        return address;
    }

    public String getFullAddress() {
        return fullAddress;
    }
}
