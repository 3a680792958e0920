package com.belvotor.laguexolengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens by their index in R.array.activity_000_classes: the screen's label, else
 * its class name, and "" for an index out of range.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // Names in the array are relative to the package, so the component name is the package
            // plus "." plus the entry.
            return pm.getActivityInfo(new ComponentName(packageName,
                    packageName + "." + classNames[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class the package manager does not know falls back to the bare entry from the
            // array.
            return classNames[index];
        }
    }
}
