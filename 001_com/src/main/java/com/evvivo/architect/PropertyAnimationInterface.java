/*
 * Binds one native call that creates a property animation on a target handle from a property name,
 * String values, a duration, an easing function name and running and starting flags, and returns a
 * long handle.
 */
package com.evvivo.architect;

import android.content.Context;

final class PropertyAnimationInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "propertyAnimationInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public PropertyAnimationInterface(final Context context) {
        super(context);
    }

    public native long createPropertyAnimation(final long target, final String property, final String value, final String additiveValue,
                                        final long duration, final String easingFunction, final boolean running, final boolean starting);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
