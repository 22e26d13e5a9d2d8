/*
 * Carries five text values that are set and read back unchanged, with no checks or conversion.
 * Position stays as text, so ResultMapViewActivity can splice it straight into a geo URI.
 */
package com.dratavel.edu;

/**
 * A place shown by ResultMapViewActivity: a name, an address and, for a map link, its position.
 */
public class ContactDetails {
    private String mCompany;
    private String mAddress;
    private String mCity;
    /**
     * Used only together with mLongitude: ResultMapViewActivity falls back to the address when
     * either one is empty.
     */
    private String mLatitude;
    private String mLongitude;

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        this.mCompany = company;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        this.mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        this.mLongitude = longitude;
    }
}
