package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class of service of a distribution user.
 */
public class DistributionUserCOS {

    /**
     * Whether the user sees a configuration field and may change it. The order matters: the codes
     * "0", "1" and "2" stand for the constants in this order.
     */
    public enum FieldVisibilityStatus {
        READ_ONLY, READ_ONLY_HIDDEN, READ_WRITE
    }
}
