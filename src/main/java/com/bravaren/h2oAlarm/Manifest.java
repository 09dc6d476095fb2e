package com.bravaren.h2oAlarm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name formed from the application package plus the C2D_MESSAGE suffix.
         */
        public static final String C2D_MESSAGE="com.bravaren.h2oAlarm.permission.C2D_MESSAGE";
    }
}
