/*
 * Gson model whose two string fields take the snake_case JSON keys area_code and region_code.
 */
package com.calteren.jm.areacode.model;

import com.google.gson.annotations.SerializedName;

/**
 * {@code /sdk/init} 返回的 data：地区码与区域码（缺失时为 null）。
 */
public class AreaCodeData {

    @SerializedName("area_code")
    public String areaCode;

    @SerializedName("region_code")
    public String regionCode;
}
