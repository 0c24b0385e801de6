/*
 * Callback for avatar work: a loaded bitmap, plus account-action notices that carry nothing, a
 * User or a message.
 */
package br.com.telletec.taxion.model;

import android.graphics.Bitmap;

public interface AvatarCallback {

    public void onImageLoaded(Bitmap bitmap);

    void onAccountAction(AccountCallback.AccountAction action);

    void onAccountActionData(AccountCallback.AccountAction action, User user);

    void onAccountActionMessage(AccountCallback.AccountAction action, String message);
}
