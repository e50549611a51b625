package com.gardafen.members.sdk.utils;

/**
 *  This class holds configuration constants related to NewRelic
 */
public final class NewRelic {
    
    /**
     *  These values are used as labels for interactions as marked in the NewRelic platform
     */
    public final class Interactions {
        /**
         * Label strings must match the names used for interactions on the NewRelic platform.
         */
        public static final String BACKGROUND_PROCESSING = "Background Processing";
        public static final String RENDERING             = "Rendering";
    }
}
