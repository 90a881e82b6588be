/*
 * Immutable pair of a type id and an integer weight, set in the constructor and only read
 * afterwards.
 */
package com.brivevo.ctplib.model;

/**
 * The weight the user gives to a type when a trip is planned.
 */
public class TypeWeight {

    private long typeId;
    private int weight;

    public TypeWeight(long typeId, int weight) {
        this.typeId = typeId;
        this.weight = weight;
    }

    public long getTypeId() {
        return typeId;
    }

    public int getWeight() {
        return weight;
    }
}
