/*
 * Checks that MediatorFactory.create returns null for GAM when that module is absent.
 */
package com.meldelix.sdk.mobileads.mediator;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MediatorFactoryTest {

    @Test
    public void theAbsentGamModuleGivesNoMediator() {
        assertNull(MediatorFactory.create(MediatorType.GAM));
    }
}
