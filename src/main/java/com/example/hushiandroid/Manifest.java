/*
 * Declares one constant holding a platform permission name.
 */
package com.example.hushiandroid;

public final class Manifest {
    public static final class permission {
        public static final String SET_ANIMATION_SCALE="android.permission.SET_ANIMATION_SCALE";
    }
}
