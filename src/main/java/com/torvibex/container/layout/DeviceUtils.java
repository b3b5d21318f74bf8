package com.torvibex.container.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Pattern;

public class DeviceUtils {
    /**
     * Matches any hardware name that starts with "mt", in any case.
     */
    private static final Pattern mtHardwarePattern = Pattern.compile("^mt.*", Pattern.CASE_INSENSITIVE);

    public DeviceUtils() {
    }

    /**
     * Forces the overflow menu to be shown by clearing the cached hardware menu key flag.
     */
    public static void disablePermanentMenuKey(Context context) {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            // This private framework field is reached by reflection. If it does not exist, the
            // exception is logged and the menu key state is left unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(configuration, false);
            }
        } catch (Exception e) {
            Log.d("HASNOTHARDKEY", e.getLocalizedMessage());
        }

    }

    public static boolean isLgP920Device() {
        return "LG-P920".equals(Build.MODEL);
    }

    /**
     * True for the listed models and for hardware whose name starts with "mt".
     */
    public static boolean hasNoHardwareKeys() {
        return isLgP920Device() || isMediaTekHardware() ||
                Arrays.asList(new String[]{"ASUS_T00I", "ASUS_T00J", "Nexus S"}).contains(Build.MODEL);
    }

    private static boolean isMediaTekHardware() {
        String hardware = Build.HARDWARE;
        return !TextUtils.isEmpty(hardware) && mtHardwarePattern.matcher(hardware).matches();
    }
}
