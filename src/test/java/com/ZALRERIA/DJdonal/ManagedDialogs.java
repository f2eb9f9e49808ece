/*
 * Shadows Activity's showDialog and removeDialog by calling the real framework methods, so
 * Android's dialog management runs unchanged; the rest of ShadowActivity's behaviour is inherited.
 */
package com.ZALRERIA.DJdonal;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs, for every test (robolectric.properties names it). Robolectric's
 * removeDialog leaves the dialog showing, and its showDialog keeps the dialog out of the state
 * that a recreated screen restores.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
