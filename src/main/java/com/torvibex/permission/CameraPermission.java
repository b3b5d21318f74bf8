/*
 * Requests the camera permission for a holder and reports the outcome back to it.
 * requestPermission stores the holder and either answers ALREADY_GRANTED at once or asks the
 * system with request code 61938. The activity's results must then be passed to
 * onPermissionResult, which saves whether the user denied the permission and forwards GRANTED or
 * DENIED to the holder.
 */
package com.torvibex.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.torvibex.dictionary.LaunchApplication;

public class CameraPermission extends PermissionRequest
{
	/**
	 * Set by requestPermission and needed by onPermissionResult, which throws if a result arrives
	 * before any request.
	 */
	private PermissionHolder holder;

	public CameraPermission()
	{
		super("denied_by_user_camera", Manifest.permission.CAMERA);
	}

	private static boolean isGranted(Context context)
	{
		boolean readStorage = false;

		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// For apps targeting M or later checkSelfPermission reflects the runtime grant; older
			// targets go through PermissionChecker.checkSelfPermission. If the package lookup fails the result is
			// false.
			if (pinfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
			{
				readStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
			}
			else
			{
				readStorage = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
			}
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			ex.printStackTrace();
		}

		return readStorage;
	}

	@Override
	public void requestPermission(PermissionHolder holder)
	{
		this.holder = holder;
		if (!checkPermission())
		{
			ActivityCompat.requestPermissions(this.holder.requireActivity(),
					new String[]{ permission },
					61938);
		}
		else
		{
			holder.handleResult(PermissionHolder.Result.ALREADY_GRANTED);
		}
	}

    /**
     * Checks against the application context rather than the holder's activity, so it works
     * without a live activity.
     */
    public boolean checkPermission() {
		return isGranted(LaunchApplication.getInstance().getApplicationContext());
    }

	@Override
	public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean requestCodeAccepted = true;

		if (61938 == requestCode)
		{
			// The denial is saved before the holder check, so it is stored even when a missing
			// holder makes the method throw.
			boolean denied = !isPermissionGranted(permissions, grantResults, permission);
			setDeniedByUser(denied);

			if (holder == null)
			{
				throw new IllegalStateException("Cant find launch button QR scanner after runtime permission request");
			}

			if (isPermissionGranted(permissions, grantResults, permission))
			{
				holder.handleResult(PermissionHolder.Result.GRANTED);
			}
			else
			{
				holder.handleResult(PermissionHolder.Result.DENIED);
			}
		}
		else
		{
			requestCodeAccepted = false;
		}


		return requestCodeAccepted;
	}
}
