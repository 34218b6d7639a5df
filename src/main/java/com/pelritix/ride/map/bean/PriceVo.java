/*
 * Carries one pricing record as sixteen String fields, covering counts, hold limits, pause times
 * and several prices, each behind a plain getter and setter. Nothing is parsed, checked or
 * defaulted, so any field left unset reads back as null. Turning the values into numbers is left
 * to whoever reads them. TypeVo holds the same fields except outAreaPrice.
 */
package com.pelritix.ride.map.bean;

import java.io.Serializable;

/**
 * Serializable works here because every field is a String; adding a field of a non-serializable
 * type would make serializing the whole object fail.
 */
public class PriceVo implements Serializable {

    /**
     * Ids, counts, durations and prices are all kept as text, so a caller doing arithmetic must
     * parse them and handle null or non-numeric values itself.
     */
    private String city_id;
    private String count;
    private String holdCount;
    private String holdMaxCount;
    /**
     * The Seconds suffix is only in the name; the setter stores whatever string it receives, with
     * no unit conversion.
     */
    private String holdPeriodDurationSeconds;
    private String holdUnitType;
    private String id;
    private String lock_type;
    private String maxHoldDurationSeconds;
    private String normalPauseTime;
    private String outareaPauseTime;
    private String price;
    private String typeAndValue;
    private String unit_type;

    public String getCity_id() {
        return city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getHoldCount() {
        return holdCount;
    }

    public void setHoldCount(String holdCount) {
        this.holdCount = holdCount;
    }

    public String getHoldMaxCount() {
        return holdMaxCount;
    }

    public void setHoldMaxCount(String holdMaxCount) {
        this.holdMaxCount = holdMaxCount;
    }

    public String getHoldPeriodDurationSeconds() {
        return holdPeriodDurationSeconds;
    }

    public void setHoldPeriodDurationSeconds(String holdPeriodDurationSeconds) {
        this.holdPeriodDurationSeconds = holdPeriodDurationSeconds;
    }

    public String getHoldUnitType() {
        return holdUnitType;
    }

    public void setHoldUnitType(String holdUnitType) {
        this.holdUnitType = holdUnitType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLock_type() {
        return lock_type;
    }

    public void setLock_type(String lock_type) {
        this.lock_type = lock_type;
    }

    public String getMaxHoldDurationSeconds() {
        return maxHoldDurationSeconds;
    }

    public void setMaxHoldDurationSeconds(String maxHoldDurationSeconds) {
        this.maxHoldDurationSeconds = maxHoldDurationSeconds;
    }

    public String getNormalPauseTime() {
        return normalPauseTime;
    }

    public void setNormalPauseTime(String normalPauseTime) {
        this.normalPauseTime = normalPauseTime;
    }

    public String getOutareaPauseTime() {
        return outareaPauseTime;
    }

    public void setOutareaPauseTime(String outareaPauseTime) {
        this.outareaPauseTime = outareaPauseTime;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTypeAndValue() {
        return typeAndValue;
    }

    public void setTypeAndValue(String typeAndValue) {
        this.typeAndValue = typeAndValue;
    }

    public String getUnit_type() {
        return unit_type;
    }

    public void setUnit_type(String unit_type) {
        this.unit_type = unit_type;
    }

    /**
     * Of the two price fields declared below the main block, only unlockPrice also exists in
     * TypeVo, so filling a PriceVo from a TypeVo would leave outAreaPrice null.
     */
    private String unlockPrice;

    public String getUnlockPrice() {
        return unlockPrice;
    }

    public void setUnlockPrice(String unlockPrice) {
        this.unlockPrice = unlockPrice;
    }

    private String outAreaPrice;

    public String getOutAreaPrice() {
        return outAreaPrice;
    }

    public void setOutAreaPrice(String outAreaPrice) {
        this.outAreaPrice = outAreaPrice;
    }
}
