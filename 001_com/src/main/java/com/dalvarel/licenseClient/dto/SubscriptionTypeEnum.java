package com.dalvarel.licenseClient.dto;

/**
 * Gives each subscription tier a short code from 0 to 2, read through getVal.
 */
public enum SubscriptionTypeEnum {

    FREE_TRAIL((short) 0),
    PRO((short) 1),
    ENTERPRISE((short) 2);

    private short val;

    public short getVal() {
        return val;
    }

    SubscriptionTypeEnum(short val) {
        this.val = val;
    }

}
