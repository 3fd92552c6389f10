/*
 * Ties each policy to an integer. The lookup table is filled once when the enum loads, and fromInt
 * uses it to turn a stored integer back into its constant.
 */
package com.garrero.wecast.models;

import java.util.HashMap;
import java.util.Map;

public enum CleanUpPolicy {
    IMMEDIATELY(0),
    ONE_DAY(1),
    THREE_DAYS(3),
    SEVEN_DAYS(7),
    TWO_WEEKS(14),
    NEVER(999999);

    private static final Map<Integer, CleanUpPolicy> policyMap = new HashMap<Integer, CleanUpPolicy>();

    static {
        for (CleanUpPolicy policy : CleanUpPolicy.values()) {
            policyMap.put(policy.getValue(), policy);
        }
    }

    /**
     * An unknown integer, for example 5, gives SEVEN_DAYS rather than null.
     */
    public static CleanUpPolicy fromInt(int value) {
        CleanUpPolicy policy = policyMap.get(value);
        if (policy == null)
            policy = SEVEN_DAYS;
        return policy;
    }

    private final int value;

    private CleanUpPolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
