package com.dalvarel.licenseClient.dto;

/**
 * Gives each payment type a short code, 0 or 1, read through getVal.
 */
public enum PaymentTypeEnum {

    PAY_AS_YOU_GO((short) 0),
    CHOOSE_YOUR_OWN_PLAN((short) 1);

    private short val;

    public short getVal() {
        return val;
    }

    PaymentTypeEnum(short val) {
        this.val = val;
    }

}
