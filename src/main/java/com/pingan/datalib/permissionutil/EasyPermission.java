/*
 * Requests a set of runtime permissions in one system dialog and reports every permission's
 * outcome in a single map. Permissions already granted are recorded as GRANT. Each missing
 * permission first goes through its rationale handler, if it has one, which decides whether to
 * request it, skip it or abort the whole call. The remaining permissions are requested through a
 * headless ResultFragment, which holds the partial results and the listener, adds the system's
 * answers and then removes itself.
 */
package com.pingan.datalib.permissionutil;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限申请：未授予的权限先交给各自的申请理由回调（NEXT 申请、IGNORE 跳过、STOP 取消），
 * 其余一次向系统申请，结果经一个无界面的 Fragment 收回后交给 PermissionRequestListener.onGrant
 */
public class EasyPermission {
    private static final int REQUEST_CODE = 0x2a;

    private final Activity activity;
    /**
     * An insertion-ordered set: a duplicate permission is asked only once, and results keep the
     * order in which permissions were added.
     */
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Map<String, RequestPermissionRationalListener> rationalListeners = new HashMap<>();

    public static boolean isPermissionGrant(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    private EasyPermission(Activity activity) {
        this.activity = activity;
    }

    public EasyPermission addPermissions(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public EasyPermission addRequestPermissionRationaleHandler(String permission, RequestPermissionRationalListener listener) {
        // A second handler for the same permission replaces the first.
        rationalListeners.put(permission, listener);
        return this;
    }

    public void request(final PermissionRequestListener listener) {
        final Map<String, GrantResult> results = new LinkedHashMap<>();
        final List<String> toRequest = new ArrayList<>();
        for (final String permission : permissions) {
            if (isPermissionGrant(activity, permission)) {
                results.put(permission, GrantResult.GRANT);
                continue;
            }
            RequestPermissionRationalListener rational = rationalListeners.get(permission);
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            // The choice defaults to NEXT. The handler must call next() before it returns, because
            // the choice is read right afterwards and a later call has no effect.
            final NextActionType[] chosen = {NextActionType.NEXT};
            if (rational != null) {
                rational.onRequestPermissionRational(permission, show, new NextAction() {
                    @Override
                    public void next(NextActionType actionType) {
                        chosen[0] = actionType;
                    }
                });
            }
            if (chosen[0] == NextActionType.STOP) {
                listener.onCancel(permission);
                // STOP ends the request immediately: onGrant is not called, and no permission is
                // requested, including those handled earlier.
                return;
            }
            if (chosen[0] == NextActionType.IGNORE) {
                results.put(permission, GrantResult.IGNORE);
            } else {
                toRequest.add(permission);
            }
        }
        // When nothing is left to ask, the listener gets the map immediately, with no system
        // dialog.
        if (toRequest.isEmpty()) {
            listener.onGrant(results);
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.results = results;
        fragment.listener = listener;
        // Retaining the fragment keeps its fields, which are not saved in any state, across
        // configuration changes while the dialog is open.
        fragment.setRetainInstance(true);
        // commitNow attaches the fragment synchronously, so requestPermissions below runs on an
        // attached fragment.
        activity.getFragmentManager().beginTransaction().add(fragment, "EasyPermission").commitNow();
        fragment.requestPermissions(toRequest.toArray(new String[0]), REQUEST_CODE);
    }

    /** 接收系统权限申请结果 */
    public static class ResultFragment extends Fragment {
        Map<String, GrantResult> results;
        PermissionRequestListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED
                        ? GrantResult.GRANT : GrantResult.DENIED);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            listener.onGrant(results);
        }
    }
}
