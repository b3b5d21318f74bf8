/*
 * Requests microphone access for a holder with request code 64160. If the permission is already
 * held, the holder gets ALREADY_GRANTED at once; otherwise the system dialog is shown and
 * onPermissionResult forwards GRANTED to the stored holder. For a denial the matching code returns
 * true without calling the holder or updating the stored denial flag.
 */
package com.torvibex.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torvibex.dictionary.LaunchApplication;

public class RecordAudioPermission extends PermissionRequest {

    /**
     * Set on each request and read when the result arrives.
     */
    private PermissionHolder holder;

    public RecordAudioPermission()
    {
        super("denied_by_user_record_audio", Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isGranted(Context context)
    {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermission(PermissionHolder holder)
    {
        this.holder = holder;
        if (!isGranted(LaunchApplication.getInstance().getApplicationContext())) {
			ActivityCompat.requestPermissions(this.holder.requireActivity(),
                    new String[]{ permission },
					64160);
        } else {
            holder.handleResult(PermissionHolder.Result.ALREADY_GRANTED);
        }
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean requestCodeAccepted = true;

        if (64160 == requestCode)
        {

            // The holder is only checked on the grant path, so a missing holder throws only when
            // access was granted.
            if (isPermissionGranted(permissions, grantResults, permission))
            {
                if (holder == null)
                {
					throw new IllegalStateException("Cant find 'translate' instance after runtime permission request");
				}
				holder.handleResult(PermissionHolder.Result.GRANTED);
            }
        }
        else
        {
            requestCodeAccepted = false;
        }


        return requestCodeAccepted;
    }
}
