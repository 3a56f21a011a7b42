package com.meldelix.sdk.mobileads;

import java.util.Arrays;
import java.util.List;

/**
 * clientId enum
 * <p/>
 * each platform is associated with one or more integer client ids
 */
public enum ClientId {

    /**
     * -1 holds no real platform id. findByIntValue also returns Unknown for any id that is not
     * listed.
     */
    Unknown(-1),
    AndroidPhone(3, 489),
    AndroidTablet(13, 490);

    // private members
    private final List<Integer> values;

    ClientId(final Integer... values) {
        this.values = Arrays.asList(values);
    }

    /**
     * Returns the first constant whose list contains the value. For example, 489 gives
     * AndroidPhone and 7 gives Unknown.
     */
    public static ClientId findByIntValue(final int value) {
        for (final ClientId code : ClientId.values()) {

            if (code.getValues().contains(value)) {
                return code;
            }
        }

        return Unknown;
    }

    public List<Integer> getValues() {
        return this.values;
    }
}
