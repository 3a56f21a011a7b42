package com.meldelix.sdk.mobileads.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.heliumintegration.HeliumMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediatorFactoryTest {

    @Test
    public void findsTypeByNameAndNoneForUnknownName() {
        assertEquals(MediatorType.HELIUM, MediatorType.findByStringValue("HELIUM"));
        assertNull(MediatorType.findByStringValue("MOPUB"));
    }

    @Test
    public void buildsHeliumMediatorAndNothingForAbsentGamModule() {
        assertTrue(MediatorFactory.create(MediatorType.HELIUM) instanceof HeliumMediator);
        assertNull(MediatorFactory.create(MediatorType.GAM));
    }
}
