package com.ixtenix.mytalkinghank.settings;

import com.ixtenix.unity.store.settings.BaseStoreSettings;

/**
 * The settings that this app's stores share; each store's settings override what differs.
 */
public abstract class CommonAppSettings extends BaseStoreSettings {

    public CommonAppSettings() {
        super();
    }
}
