package com.talrono;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Custom permission name for cloud-to-device messaging, used to limit who can deliver push
     * messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="ru.drivepixels.thelove.permission.C2D_MESSAGE";
    }
}
