/*
 * Groups dangerous permissions that are requested together; LOCATION holds the fine and coarse
 * location permissions.
 */
package com.pingan.datalib.permissionutil;

import android.Manifest;

/**
 * 危险权限分组
 */
public class Permission {
    public static class Group {
        public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
