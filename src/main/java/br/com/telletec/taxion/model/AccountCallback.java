/*
 * Callback contract for account work: four enums name the outcomes and actions, and implementers
 * receive an auth result with its action and two strings, a session result, an operation with an
 * untyped payload, and connectivity changes.
 */
package br.com.telletec.taxion.model;

public interface AccountCallback {

    public enum AuthResult {

        SUCESS, FAILURE, INVALID_USER, CONFIRM_SMS, PASSWORD_CHANGED, OTHER, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, CANCELED_FACEBOOK
    }

    public enum SessionResult {

        SUCESS, FAILURE, FORCE_LOGOUT
    }

    public enum AccountAction {

        NONE, LOGIN, PERFIL, FAVORITE, DISPATCH, SOLICITATION, LOGOUT_SESSION, FORGOT_PASSWORD, CREATE_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, SAVE_FAVORITE, TOKEN_DEVICE, UPDATE_USER, VALIDATE_UPDATE_USER, CONFIG, SOLICITATION_OFF, CARDS
    }

    /**
     * As an interface member this enum is public and static like the other three, even without the
     * modifiers.
     */
    enum AccountOperation {
        FAILURE, RECOVERY_PASSWORD, NEW_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, INVALID_USER, AVATAR, NEW_VERSION_APP, UPDATE_ACCOUNT, VALIDATE_UPDATE_USER, PASSWORD_INVALID, LOAD_CONFIG
    }

    void onAccountResult(AuthResult result, AccountAction action, String description, String validation);

    void onSessionResult(SessionResult result);

    void onAccountOperation(AccountOperation accountOperation, Object data);

    void onConnectionChanged(boolean isOnline);
}
