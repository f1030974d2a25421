/*
 * Every launch() creates a fresh AudioService and AudioCacheService, overwrites the static fields
 * with them and registers their binders for the screen's bind intents; only then does it build the
 * activity through setup, so the bindings exist before the screen binds. Tests read Host.audio and
 * Host.cache after launch to drive the same instances.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric binds a service only to a binder it is handed: this creates the screen's two services
 * and hands their binders to the screen's bind intents, as Android would, then launches the screen.
 */
final class Host {
    // Held here, as the binders hold their services weakly.
    static AudioService audio;
    static AudioCacheService cache;

    static ActivityController<Audio218382> launch() {
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The shadow matches on the intent, so action and component must equal those of the
        // screen's bind intents.
        bind(app, "com.bellaro.elephantsoundsringtones.audio.action.START", AudioService.class, audio);
        bind(app, "com.bellaro.elephantsoundsringtones.AudioCache.action.START", AudioCacheService.class, cache);
        return Robolectric.buildActivity(Audio218382.class).setup();
    }

    private static void bind(Application app, String action, Class<?> c, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, c),
                new ComponentName(app, c), service.onBind(null));
    }
}
