/*
 * Asks for READ_PHONE_STATE on behalf of two kinds of holder, IVS and SERIAL, each with its own
 * request code and stored holder. If the user has not denied it before, a non-cancelable
 * explanation dialog is shown first, and its OK button triggers the system request. Results come
 * back through onPermissionResult, which saves the denial flag and reports to the holder that
 * matches the code. The holder's behaviour chooses the path, and any other behaviour is rejected.
 */
package com.torvibex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.account.ivs.IvsSettings;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class PhoneStatePermission extends PermissionRequest
{

	/**
	 * Each is kept between a request and its result. Each path overwrites only its own holder, so
	 * an IVS request and a serial request can be pending at the same time.
	 */
	private PermissionHolder serialHolder;
	private PermissionHolder ivsHolder;

	public PhoneStatePermission()
	{
		super("denied_by_user_read_phone_state", Manifest.permission.READ_PHONE_STATE);
	}

	private BroadcastReceiver createResultReceiver(final Activity activity, final int requestCode)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent resultIntent)
			{
				if (resultIntent.hasExtra(CommonDialogFragment.EXTRA_BUTTON_TYPE))
				{
					// Only the OK value requests the permission, with the code of the path that
					// showed the dialog; any other button does nothing.
					int intExtra = resultIntent.getIntExtra(CommonDialogFragment.EXTRA_BUTTON_TYPE, 100);
					if (intExtra == Activity.RESULT_OK)
					{
						ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
					}
				}
			}
		};
	}

	private void showExplanation(ActionBarActivity activity, String explanationMessage, int requestCode)
	{
		CommonDialogCharSequence dialogFragment = new CommonDialogCharSequence();

		CommonDialogCharSequence.CharSequenceArgs charSequenceArgs
				= new CommonDialogCharSequence.CharSequenceArgs();

		charSequenceArgs.setCancelable(false);
		charSequenceArgs.setHtmlText(explanationMessage);
		charSequenceArgs.setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});

		dialogFragment.show(activity,
				charSequenceArgs,
				DialogTag.PHONE_STATE_EXPLANATION_TAG,
				createResultReceiver(activity, requestCode));
	}

	private void handleResult(boolean granted, PermissionHolder holder)
	{
		// The denial is saved before the holder check, so the flag is stored even when a missing
		// holder makes the method throw.
		setDeniedByUser(!granted);

		if (holder == null)
		{
			throw new IllegalStateException("Cant find serial dialog after runtime permission request");
		}

		holder.handleResult(PermissionHolder.Result.fromBoolean(granted));
	}

	/**
	 * A stored device id makes the IVS path skip the request.
	 */
	private boolean hasDeviceId()
	{
		IvsSettings ivsSettings = new IvsSettings(LaunchApplication.getInstance().getApplicationContext());
		return ivsSettings.getString("deviceId") != null;
	}

	private void requestIvsPermission(PermissionHolder holder)
	{
		ivsHolder = holder;
		Context context = LaunchApplication.getInstance().getApplicationContext();
		// There are three outcomes. With no stored id, no earlier denial and the permission not
		// held, the explanation is shown. With no stored id and the permission not held after an
		// earlier denial, DENIED is reported without asking. In every other case, including any
		// stored id, ALREADY_GRANTED is reported, even if the permission itself is not held.
		if (!hasDeviceId() && !deniedByUser && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// The %ivs_my% placeholder in the first paragraph is replaced with the brand's text
			// before the two paragraphs are joined by a blank line.
			String explanationText =
					ResourceHelper.getString(R.string.explanation_read_phone_state_for_ivs_1)
							.replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText(context))
							+ "\n\n" +
							ResourceHelper.getString(R.string.explanation_read_phone_state_for_ivs_2);

			showExplanation(ivsHolder.requireActivity(),
					explanationText,
					65521);
		}
		else if (!hasDeviceId() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			ivsHolder.handleResult(PermissionHolder.Result.fromBoolean(false));
		}
		else
		{
			ivsHolder.handleResult(PermissionHolder.Result.ALREADY_GRANTED);
		}
	}

	private void requestSerialPermission(PermissionHolder holder)
	{
		serialHolder = holder;
		Context context = LaunchApplication.getInstance().getApplicationContext();
		// The same three outcomes as the IVS path, but without the device-id shortcut: an earlier
		// denial reports DENIED without a dialog, and a held permission reports ALREADY_GRANTED.
		if (!deniedByUser && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			String explanationText =
					ResourceHelper.getString(R.string.explanation_read_phone_state_for_serial_1)
							+ "\n\n" +
							ResourceHelper.getString(R.string.explanation_read_phone_state_for_serial_2);

			showExplanation(serialHolder.requireActivity(),
					explanationText,
					65520);
		}
		else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			serialHolder.handleResult(PermissionHolder.Result.fromBoolean(false));
		}
		else
		{
			serialHolder.handleResult(PermissionHolder.Result.ALREADY_GRANTED);
		}
	}

	@Override
	public void requestPermission(PermissionHolder holder)
	{
		PermissionHolder.Behaviour behaviour = holder.behaviour();
		if (behaviour == PermissionHolder.Behaviour.IVS)
		{
			requestIvsPermission(holder);
		}
		else if (behaviour == PermissionHolder.Behaviour.SERIAL)
		{
			requestSerialPermission(holder);
		}
		else
		{
			throw new IllegalArgumentException("Undefined behaviour for holder with sender type : " + behaviour);
		}
	}

	@Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean requestCodeAccepted = true;

		// Computed before the code check; for any other code it goes unused and false is returned.
		boolean granted = isPermissionGranted(permissions, grantResults, permission);

		if (65520 == requestCode)
		{
			handleResult(granted, serialHolder);
		}
		else if (65521 == requestCode)
		{
			handleResult(granted, ivsHolder);
		}
		else
		{
			requestCodeAccepted = false;
		}

        return requestCodeAccepted;
    }
}
