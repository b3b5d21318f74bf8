/*
 * Base for the runtime permission requests: it keeps the permission name and a flag for an earlier
 * denial by the user. The flag is read from the private "rp" preferences under the subclass's key
 * at construction and written back by setDeniedByUser, so it survives restarts.
 */
package com.torvibex.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.torvibex.dictionary.LaunchApplication;

public abstract class PermissionRequest
{
	private final String prefKey;
	private final SharedPreferences prefs;
	// true when the user has denied the permission
	boolean deniedByUser;
	final String permission;

	PermissionRequest(String prefKey, String permission)
	{
		this.prefKey = prefKey;
		this.prefs = LaunchApplication.getInstance().getSharedPreferences("rp", Context.MODE_PRIVATE);

		this.deniedByUser = prefs.getBoolean(this.prefKey, false);
		this.permission = permission;
	}

	public boolean isDeniedByUser()
	{
		return deniedByUser;
	}


	/**
	 * Returns the result for the first entry that matches whatPermission, or false when the
	 * permission is absent or the arrays are empty. Example: permissions [CAMERA, RECORD_AUDIO]
	 * with results [GRANTED, DENIED] gives false for RECORD_AUDIO. grantResults must be at least
	 * as long as permissions.
	 */
	static boolean isPermissionGranted(String[] permissions, int[] grantResults, String whatPermission)
	{
		boolean granted = false;
		for (int index = 0; index < permissions.length; index++)
		{
			if (whatPermission.equals(permissions[index]))
			{
				granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
				break;
			}

		}

		return granted;
	}

	public boolean matches(PermissionHolder holder)
	{
		return this.permission.equals(holder.name);
	}

	public abstract void requestPermission(PermissionHolder holder);

	public abstract boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults);

	void setDeniedByUser(boolean deniedByUser)
	{
		this.deniedByUser = deniedByUser;
		// apply writes in the background, but the field changes at once, so isDeniedByUser shows
		// the new value immediately.
		prefs.edit().putBoolean(this.prefKey, deniedByUser).apply();
	}
}
