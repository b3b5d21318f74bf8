/*
 * Receives permission outcomes and holds its activity only weakly. Subclasses choose a behaviour
 * and implement handleResult; PermissionRequest.matches compares the name with a request's
 * permission string.
 */
package com.torvibex.permission;

import com.torvibex.ActionBarActivity;

import java.lang.ref.WeakReference;

public abstract class PermissionHolder
{
	public enum Result
	{
		ALREADY_GRANTED,
		GRANTED,
		DENIED;

		public static Result fromBoolean(boolean granted)
		{
			return granted ? GRANTED : DENIED;
		}
	}

	public enum Behaviour
	{
		DEFAULT,
		IVS,
		SERIAL
	}

	/**
	 * PhoneStatePermission accepts only IVS or SERIAL and throws for this default.
	 */
	public Behaviour behaviour()
	{
		return Behaviour.DEFAULT;
	}

	public final String name;

	protected PermissionHolder(ActionBarActivity activity, String name)
	{
		this.activityRef = new WeakReference<>(activity);
		this.name = name;
	}

	public abstract void handleResult(Result result);

	/**
	 * Throws instead of returning null once the activity has been collected, so callers never get
	 * a null activity.
	 */
	protected ActionBarActivity requireActivity()
	{
		ActionBarActivity holder = activityRef.get();
		if (holder == null)
		{
			throw new RuntimeException("GC clear activity reference");
		}
		return holder;
	}


	private final WeakReference<ActionBarActivity> activityRef;
}
