/*
 * Checks that the shared ZadeAppLoadId singleton keeps only positive ids. null and 0 are refused
 * with their own result codes and leave get returning null, while 42 is kept. Setting 0 after 42
 * also clears the stored id.
 */
package com.meldelix.sdk.mobileads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldelix.sdk.mobileads.util.ZadeAppLoadId.ValidationResult;

import org.junit.Test;

public class ZadeAppLoadIdTest {

    @Test
    public void keepsOnlyPositiveIds() {
        assertEquals(ValidationResult.INVALID_NULL, ZadeAppLoadId.INSTANCE.set(null));
        assertNull(ZadeAppLoadId.INSTANCE.get());

        assertEquals(ValidationResult.VALID, ZadeAppLoadId.INSTANCE.set(42L));
        assertEquals(Long.valueOf(42L), ZadeAppLoadId.INSTANCE.get());

        assertEquals(ValidationResult.INVALID_NOT_POSITIVE, ZadeAppLoadId.INSTANCE.set(0L));
        assertNull(ZadeAppLoadId.INSTANCE.get());
    }
}
