/*
 * A mutable result: a validator sets errorMessage on the first rule that is broken and leaves it
 * null otherwise.
 */
package com.meldelix.sdk.mobileads;

/**
 * The outcome of validating a line item or an adapter: valid while errorMessage is null.
 */
public class AdValidation {

    public String errorMessage;

    public boolean isValid() {
        return errorMessage == null;
    }
}
