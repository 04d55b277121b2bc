package com.ValraDex.Humood_Al_Khudher;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.IBinder;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part in bindService: a bind to one of the app's services connects to that service's
 * one live instance (AndroidHost.service), as Android does; Robolectric alone would hand every
 * bind the same preset binder. Registered in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        IBinder binder = intent.getComponent() == null ? null : AndroidHost.bind(intent);
        return binder == null ? super.getServiceConnectionDataWrapper(intent)
                : new ServiceConnectionDataWrapper(intent.getComponent(), binder);
    }
}
