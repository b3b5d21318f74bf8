/*
 * Callback told when a password reset starts and how it ended.
 */
package com.torvibex.container.eac;

public interface ResetPasswordCallback {

    void onStart();

    void onSuccess(ResetPasswordResult result);

    void onFailure(ResetPasswordResult result);

}
