/*
 * One shared list of action codes, from NONE through login, account and ride calls, nested in an
 * interface so any class can name ActionCode constants.
 */
package br.com.telletec.taxion.model;

public interface ActionCodes {

    public enum ActionCode {

        NONE,
        AUTHENTICATION,
        CALL_LOGIN,
        LOGIN,
        LOGOUT,
        NEW_ACCOUNT,
        ACCOUNT_VALIDATE,
        CALL_SOLICITATION,
        CALL_DISPATCH,
        CALL_SMSFORWARDING,
        CALL_CANCEL_TAXI,
        CALL_LAST_OS,
        CALL_TRIPULADO,
        CALL_RIDE,
        CALL_RECOVERY_PASSWORD,
        CALL_FAVORITE,
        CALL_DISPATCH_RENEW,
        CALL_GET_LAST_CORRIDA

    }
}
