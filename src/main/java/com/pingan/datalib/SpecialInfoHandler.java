/*
 * Requests runtime permissions through the EasyPermission builder: the location group plus
 * CALL_PHONE. It registers a rationale listener for fine location and one for CALL_PHONE, then a
 * listener for the grant or cancel result. findActivity supplies the Activity the builder takes by
 * unwinding ContextWrapper layers around the given context.
 */
package com.pingan.datalib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import com.pingan.datalib.permissionutil.EasyPermission;
import com.pingan.datalib.permissionutil.GrantResult;
import com.pingan.datalib.permissionutil.NextAction;
import com.pingan.datalib.permissionutil.Permission;
import com.pingan.datalib.permissionutil.PermissionRequestListener;
import com.pingan.datalib.permissionutil.RequestPermissionRationalListener;

import java.util.Map;

public class SpecialInfoHandler {
    public static boolean isSpecialInfoOpen = false;

    public static void getContacts(Context context) {
        // The chain order is permissions first, then one rationale handler per dangerous
        // permission, and request() as the final call carrying the result listener.
        EasyPermission.with(findActivity(context))
                .addPermissions(Permission.Group.LOCATION)
                .addPermissions(Manifest.permission.CALL_PHONE)
                //每个危险权限分别注册一个权限申请理由回调接口
                .addRequestPermissionRationaleHandler(Manifest.permission.ACCESS_FINE_LOCATION, new RequestPermissionRationalListener() {
                    @Override
                    public void onRequestPermissionRational(String permission, boolean request, NextAction nextAction) {
                    }
                })
                .addRequestPermissionRationaleHandler(Manifest.permission.CALL_PHONE, new RequestPermissionRationalListener() {
                    @Override
                    public void onRequestPermissionRational(String permission, boolean request, NextAction nextAction) {
                    }
                })
                .request(new PermissionRequestListener() {
                    @Override
                    public void onGrant(Map<String, GrantResult> map) {
                    }

                    @Override
                    public void onCancel(String permission) {
                    }

                });
    }

    @Nullable
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Recurses through getBaseContext until an Activity turns up. A ContextThemeWrapper
            // around an Activity yields that Activity after one step. The application context
            // unwinds to a base that is neither, which ends in null.
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        // Also reached for a null context, since instanceof is false for null.
        return null;
    }
}
