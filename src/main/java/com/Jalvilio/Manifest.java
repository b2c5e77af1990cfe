/*
 * Holds the location service permission name as a nested string constant.
 */
package com.jalvilio;

public final class Manifest {
    public static final class permission {
        /** Allow an application to access Baidu Location services
        */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
