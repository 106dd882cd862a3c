// Stand-in for the permissions library, which no registry here serves: answers from whether the app
// already holds the permission, and asks the user nothing.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class Permissions {
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            handler.onGranted();
        else
            handler.onDenied(context, new ArrayList<>(Collections.singletonList(permission)));
    }
}
