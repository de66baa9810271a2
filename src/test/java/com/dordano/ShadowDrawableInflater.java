/*
 * Robolectric shadow that replaces DrawableInflater's two-argument constructor and runs the real
 * one with a different class loader.
 */
package com.dordano;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host quirk: appcompat 23.2.1's TintResources builds its DrawableInflater with the system class
 * loader, which under Robolectric is not the sandbox's, so drawables named by class (such as
 * AnimationScaleListDrawable in a ProgressBar) fail to cast. This hands the sandbox's loader in.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    /**
     * The framework object being built, which the real constructor initialises.
     */
    @RealObject
    DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // The classLoader argument is dropped in favour of the loader of DrawableInflater itself,
        // the one the sandbox uses.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
