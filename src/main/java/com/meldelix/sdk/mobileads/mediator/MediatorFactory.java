/*
 * Picks the mediator class name for a MediatorType and builds that class through its public
 * no-argument constructor by reflection, so neither mediator module is needed at compile time.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;

/**
 * Builds the mediator of a type by class name, so a mediator module may be left out of the app.
 */
public final class MediatorFactory {

    private static final String HELIUM_MEDIATOR_CLASS_NAME =
        "com.meldelix.sdk.mobileads.heliumintegration.HeliumMediator";
    private static final String GAM_MEDIATOR_CLASS_NAME =
        "com.meldelix.sdk.mobileads.gamintegration.GAMMediator";

    private MediatorFactory() {
    }

    /**
     * Returns null when the type's mediator class is absent.
     */
    public static Mediator create(MediatorType type) {
        String className;
        switch (type) {
            case HELIUM:
                className = HELIUM_MEDIATOR_CLASS_NAME;
                break;
            case GAM:
            // Any type other than HELIUM, GAM included, builds the GAM mediator; a null type
            // throws NullPointerException at the switch.
            default:
                className = GAM_MEDIATOR_CLASS_NAME;
                break;
        }

        // A missing class makes load return null, and ReflectionConstructor then returns null from
        // invoke instead of throwing.
        return (Mediator) new ReflectionConstructor(ReflectionClass.load(className)).invoke();
    }
}
