/*
 * Gson model of region lists, a full list and a hot_list, each Region pairing a country code with
 * a phone country code.
 */
package com.calteren.jm.calteren.account.global.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 受支持地区列表（国家/区号）。
 */
public class SupportedRegions {

    @SerializedName("list")
    public List<Region> list;

    @SerializedName("hot_list")
    public List<Region> hotList;

    public static class Region {
        @SerializedName("country_code")
        public String countryCode;

        @SerializedName("phone_country_code")
        public String phoneCountryCode;
    }
}
