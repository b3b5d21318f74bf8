/*
 * Wraps the GET_ACCOUNTS permission, with static checks that work without an instance. Callers ask
 * through requestPermission(Activity) with request code 61680 and must pass the results to
 * onPermissionResult. That method only stores whether the user denied the permission and notifies
 * no holder, so callers read the outcome themselves, for example with isGrantedResult.
 */
package com.torvibex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torvibex.dictionary.LaunchApplication;

public class GetAccountsPermission extends PermissionRequest
{

	public GetAccountsPermission()
	{
		super("denied_by_user_get_account", Manifest.permission.GET_ACCOUNTS);
	}

	public static boolean isGranted(Context context)
	{
		return ContextCompat.checkSelfPermission(context,
				Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Looks the permission up by name in the result arrays, so its position among other requested
	 * permissions does not matter.
	 */
	public static boolean isGrantedResult(String[] permissions, int[] grantResults)
	{
		return isPermissionGranted(permissions, grantResults, Manifest.permission.GET_ACCOUNTS);
	}

	public void requestPermission(Activity activity)
	{
		ActivityCompat.requestPermissions(activity,
				new String[]{ permission },
				61680);
	}

	@Override
	public void requestPermission(PermissionHolder holder)
	{

	}

	public boolean checkPermission() {
		return isGranted(LaunchApplication.getInstance().getApplicationContext());
	}

	@Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean requestCodeAccepted = true;

		// Any other request code returns false, so the caller can offer the result to another
		// request object.
		if (61680 == requestCode)
		{

			boolean denied = !isPermissionGranted(permissions, grantResults, permission);
			setDeniedByUser(denied);

		}
		else
		{
			requestCodeAccepted = false;
		}


		return requestCodeAccepted;
    }
}
