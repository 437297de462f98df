/*
 * Holds the app's custom permission name as a string constant.
 */
package com.bridanix.mobile.jgdc;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.bridanix.mobile.jgdc.permission.JPUSH_MESSAGE";
    }
}
