/*
 * Holds a country-list reply decoded by Gson: a success flag, a message and a list of Country
 * entries, each with a name, country code, ISO code and number length. Apart from the list
 * returned by getCountries, which is the stored list itself, nothing here can be changed through
 * its accessors after decoding.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CountryList implements Serializable {
    @Expose
    @SerializedName("Success")
    private Boolean success;
    @Expose
    @SerializedName("Message")
    private String message;
    @Expose
    @SerializedName("Countries")
    private List<CountryList.Country> countries = new ArrayList<CountryList.Country>();
    /**
     * Typed as Object, so Gson fills it with generic maps, strings, doubles or booleans instead of
     * Country records.
     */
    @Expose
    @SerializedName("OffSetCountries")
    private List<Object> offSetCountries = new ArrayList<Object>();

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<CountryList.Country> getCountries() {
        return countries;
    }

    public class Country implements Serializable {

        @Expose
        @SerializedName("CountryName")
        private String countryName;
        @Expose
        @SerializedName("CountryCode")
        private String countryCode;
        /**
         * Null when NumberLength is absent, so unboxing it to compare against a length would
         * throw.
         */
        @Expose
        @SerializedName("NumberLength")
        private Integer numberLength;
        @Expose
        @SerializedName("ISOCode")
        private String isoCode;

        public String getCountryName() {
            return countryName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public Integer getNumberLength() {
            return numberLength;
        }

        public String getIsoCode() {
            return isoCode;
        }
    }
}
