/*
 * Holds a successfully logged-in IVS account and its login dialog while the activity requests
 * READ_PHONE_STATE. Whatever the permission result, handleResult continues the login through
 * IvsLoginDialog.startLogin.
 */
package com.torvibex.container.account.ivs.dialog;

import com.torvibex.ActionBarActivity;
import com.torvibex.permission.PermissionHolder;

import shdd.android.components.ivs.account.IvsAccount;

class LoginPermissionTask extends PermissionHolder {
    /**
     * Account returned by IvsAccount.login; startLogin passes it to LoginTask.
     */
    final IvsAccount result;

    final IvsLoginDialog loginDialog;

    LoginPermissionTask(ActionBarActivity activity, IvsAccount result, IvsLoginDialog loginDialog) {
        super(activity, "android.permission.READ_PHONE_STATE");
        this.result = result;
        this.loginDialog = loginDialog;
    }

    @Override
    public Behaviour behaviour() {
        return Behaviour.IVS;
    }

    @Override
    public void handleResult(Result result) {
        // The permission outcome is ignored, so the login task starts whether the permission was
        // granted or not.
        IvsLoginDialog.startLogin(requireActivity(), this);
    }
}
