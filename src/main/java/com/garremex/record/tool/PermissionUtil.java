/*
 * Requests runtime permissions through RxPermissions from an activity or a fragment and reports a
 * single combined result to an IPermissionListener. Below Android M, both request methods report
 * granted at once without asking. On M and later, a grant from the user dialog is checked again
 * against app ops by hasOpsPermission, so a permission the dialog grants but app ops block still
 * ends in permissionDenied. The static arrays are preset permission groups for callers to pass in.
 */
package com.garremex.record.tool;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.core.app.AppOpsManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionUtil {
    /**
     * Preset permission groups, meant to be passed as the permissions varargs of the request
     * methods.
     */
    public static String[] scan_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] call_phone_permissions = {
            Manifest.permission.CALL_PHONE
    };

    public static String[] home_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Receives the combined result of a request; there is no callback for a single permission
     * within a group.
     */
    public interface IPermissionListener {

        /**
         * 授权
         */
        void permissionGranted();

        /**
         * 拒绝授权
         */
        void permissionDenied();

    }

    /**
     * 【注意】当前功能仅支持简单的模块权限应用，当多个权限申请时，无法进行单独判断拒绝回调
     * activity内申请权限
     *
     * @param toastDetails 权限名称（多个权限中文名称）
     * @param permissions  Manifest中的一个或多个权限
     */
    public static void requestPermissionForActivity(Context context, IPermissionListener iPermissionListener,
                                                    String toastDetails, String... permissions) {
        // Runtime permissions only exist from Android 6.0, so on older versions the install-time
        // grant is taken as given and no dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            iPermissionListener.permissionGranted();
        } else {
            // The cast needs context to be a FragmentActivity; the emitted boolean is true only
            // when the user granted every requested permission.
            new RxPermissions((FragmentActivity) context)
                    .request(permissions)
                    .subscribe(allGranted -> {
                        if (allGranted) {
                            // A dialog grant can still be blocked by app ops, so success is
                            // reported only after this second check passes.
                            if (PermissionUtil.hasOpsPermission(context, permissions)) {
                                iPermissionListener.permissionGranted();
                            } else {
                                iPermissionListener.permissionDenied();
                            }
                        } else {
                            iPermissionListener.permissionDenied();
                        }
                    });

        }
    }

    /**
     * 【注意】当前功能仅支持简单的模块权限应用，当多个权限申请时，无法进行单独判断拒绝回调
     * fragment内申请权限
     *
     * @param toastDetails 权限名称（多个权限中文名称）
     * @param permissions  Manifest中的一个或多个权限
     */
    public static void requestPermissionForFragment(Fragment fragment, IPermissionListener iPermissionListener,
                                                    String toastDetails, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            iPermissionListener.permissionGranted();
        } else {
            // Same flow as the activity version, but RxPermissions is bound to the fragment, and
            // the fragment's context is read when the result arrives.
            new RxPermissions(fragment)
                    .request(permissions)
                    .subscribe(allGranted -> {
                        if (allGranted) {
                            if (PermissionUtil.hasOpsPermission(fragment.getContext(), permissions)) {
                                iPermissionListener.permissionGranted();
                            } else {
                                iPermissionListener.permissionDenied();
                            }
                        } else {
                            iPermissionListener.permissionDenied();
                        }
                    });

        }
    }

    // True only when app ops allow every one of the permissions
    private static boolean hasOpsPermission(Context context, String... permissions) {
        // Stops at the first permission whose op is not MODE_ALLOWED; for example, with write and
        // read storage, a blocked write op returns false before read is checked.
        for (String permission : permissions) {
            if (AppOpsManagerCompat.noteProxyOp(context,
                    AppOpsManagerCompat.permissionToOp(permission), context.getPackageName())
                    != AppOpsManagerCompat.MODE_ALLOWED) {
                return false;
            }
        }
        // An empty permissions array skips the loop, and length 0 returns false, so asking for
        // nothing is reported as denied.
        return permissions.length > 0;
    }

}
