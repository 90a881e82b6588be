/*
 * Names the two in-app products, each mapped to a lowercase string id.
 */
package com.brivevo.ctplib.enums;

public enum InAppProductEnum {

    TRIP("trip"), CITY_INFORMATION("city_information");

    private String id;

    private InAppProductEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
