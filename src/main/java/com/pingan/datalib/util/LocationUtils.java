/*
 * Keeps one process-wide holder of the device's latest location. Building it checks fine and
 * coarse location permission, picks the network provider if enabled or else GPS, stores the last
 * known fix and registers locationListener. The first update stores the new fix and unregisters
 * the listener, so each registration yields at most one live update. One OnLocationChangeListener
 * is told of each stored fix, showLocation returns the latest or null, and
 * removeLocationUpdatesListener unregisters and clears the singleton so the next getInstance
 * probes again.
 */
package com.pingan.datalib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pingan.datalib.permissionutil.EasyPermission;

import java.util.List;

/**
 * @description 位置信息工具类
 */
public class LocationUtils {
    /**
     * Volatile so the unlocked read in getInstance's double-checked locking sees a fully built
     * instance.
     */
    private static volatile LocationUtils uniqueInstance;
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * 86,400,000 ms, passed as the minimum time between updates.
     */
    private static final int ONE_DAYS = 1000 * 60 * 60 * 24;
    private Location location;
    private OnLocationChangeListener mOnLocationChangeListener;
    private Context mContext;

    private LocationUtils(Context mContext){
        this.mContext = mContext;
        // Runs before any listener can be added, so the initial last-known fix is stored but
        // reported to no OnLocationChangeListener.
        getLocation();
    }

    /**
     * 单例模式获取实例
     */
    public static LocationUtils getInstance(Context mContext){
        // Only the first caller's Context is kept; later calls get the existing instance and their
        // Context is ignored.
        if (uniqueInstance == null) {
            synchronized (LocationUtils.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new LocationUtils(mContext);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * 获取设备经纬数据
     * 使用location的前提是检查权限
     */
    @SuppressLint("MissingPermission")
    private void getLocation(){
        //检查是否有权限
        boolean isGrantFine = EasyPermission.isPermissionGrant(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions must be granted; if either is missing nothing is registered and
        // showLocation returns null.
        if (!isGrantFine){
            return;
        }
        boolean isGrantCoarse = EasyPermission.isPermissionGrant(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!isGrantCoarse){
            return;
        }

        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        // The network provider wins over GPS when both are enabled; with neither, the method
        // returns after setting locationManager but before registering.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 如果是网络定位
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 如果是GPS定位
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            return;
        }

        // 获取当前的位置信息
        Location currLocation = locationManager.getLastKnownLocation(locationProvider);
        if (currLocation != null) {
            setLocation(currLocation);
        }

        // This overload delivers callbacks on the calling thread's Looper, so the first
        // getInstance call needs a thread that has one.
        locationManager.requestLocationUpdates(locationProvider, ONE_DAYS, 0, locationListener);
    }

    /**
     * 设置位置
     */
    private void setLocation(Location location){
        this.location = location;
        // Only one listener is held; addLocationChangeListener replaces it, and null stops
        // notification.
        if (mOnLocationChangeListener != null){
            mOnLocationChangeListener.onChange(location);
        }
    }

    /**
     * 显示获取到的位置信息
     */
    public Location showLocation(){
        return location;
    }

    /**
     * 创建位置监听器
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            setLocation(location);
            if (locationManager != null){
                // Unregistering here limits each registration to a single live update.
                locationManager.removeUpdates(locationListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /**
     * 位置变化监听器
     */
    public interface OnLocationChangeListener{
        void onChange(Location location);
    }

    public void addLocationChangeListener(OnLocationChangeListener listener){
        mOnLocationChangeListener = listener;
    }

    /**
     * 释放资源
     */
    public void removeLocationUpdatesListener(){
        //检查是否有权限
        boolean isGrantFine = EasyPermission.isPermissionGrant(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!isGrantFine){
            return;
        }
        boolean isGrantCoarse = EasyPermission.isPermissionGrant(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!isGrantCoarse){
            return;
        }
        // The singleton is cleared only on this path; if either permission is now missing, or none
        // was granted when the instance was built, the old instance stays cached.
        if (locationManager != null){
            // Cleared before unregistering; callers still holding the old instance can keep
            // reading its last fix.
            uniqueInstance = null;
            locationManager.removeUpdates(locationListener);
        }
    }
}
