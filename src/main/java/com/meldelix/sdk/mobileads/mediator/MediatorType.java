/*
 * Lists the supported mediation networks and maps their string names back to the constants.
 */
package com.meldelix.sdk.mobileads.mediator;

/**
 * The mediation networks the SDK can run with, named as EOS assignments and Unity name them
 * ("GAM", "HELIUM").
 */
public enum MediatorType {
    GAM,
    HELIUM;

    /**
     * The type with exactly this name, or null when there is none.
     */
    public static MediatorType findByStringValue(String value) {
        // The match is case-sensitive and a null value matches nothing, so "helium" returns null.
        for (MediatorType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public boolean isHelium() {
        return this == HELIUM;
    }
}
