package com.ixreVio.bean;

/**
 * One entry of a selectable list: a country (name, code, dialling code), a language (name, code)
 * or a sentiment (name only).
 */
public class CountryBean {

    private String countryName;
    private String countryCode;
    private String phoneCode;
    private boolean countrySelected;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public boolean isCountrySelected() {
        return countrySelected;
    }

    public void setCountrySelected(boolean countrySelected) {
        this.countrySelected = countrySelected;
    }
}
