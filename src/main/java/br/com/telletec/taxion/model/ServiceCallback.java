/*
 * Broad callback contract for service requests. ServiceResult gives the outcome category and
 * ServiceOperation names the kind of request. Of the 24 callbacks, all but onError take a
 * ServiceResult first and differ only in what follows, from nothing to codes, text, lists, map
 * markers, flags or untyped objects. An implementer must supply every method, even those it never
 * receives.
 */
package br.com.telletec.taxion.model;

import java.util.ArrayList;
import java.util.List;

public interface ServiceCallback {

    /**
     * Outcome categories used by every callback except onError; several, such as SESSION_EXPIRED
     * and NEW_FIND, also have dedicated callbacks below.
     */
    public enum ServiceResult {

        FAILURE, SUCCESS, CANCELED, OS_NOT_FOUND, SESSION_EXPIRED, NEW_FIND, CONTACT_PLAYTAXI, OTHERS
    }

    /**
     * Names each request kind the service side can report on; no callback here takes it as a
     * parameter.
     */
    public enum ServiceOperation {
        FAILURE,
        GET_TAXI_POST,
        SET_CANCEL_DISPATCH,
        GET_INFO_DISPATCH,
        GET_LAST_OS,
        GET_INFO_LAST_DISPATCH,
        SET_DISPATCH_STATUS_RENEW,
        SET_DISPATCH_TRIPULADO,
        GET_LAST_CORRIDA,
        GET_LIST_BUSINESS,
        SET_REMOVE_DISPATCH,
        SET_RATING,
        SET_DISPATCH_MESSAGE,
        SET_PAYMENT,
        LST_RADIO,
        SET_RADIO,
        INFO_AREA,
        SET_CREDICARD,
        SET_CREDICARD_REMOVE,
        SET_CREDICARD_PAYMENT,
        SET_CREDICARD_CHANGE,
        SEND_LOCATION_EMAIL

    }

    public void onResultStatus(ServiceResult result);

    public void onResultCode(ServiceResult result, int resultCode);

    public void onResultData(ServiceResult result, Object data);

    public void onResultMessage(ServiceResult result, String message);

    public void onResultMessages(ServiceResult result, String title, String message);

    public void onResultList(ServiceResult result, ArrayList<Option> itemsP);

    public void onResultItems(ServiceResult result, List<MapMarker> items);

    public void onResultFlag(ServiceResult result, boolean isOn);

    /**
     * The only callback without a ServiceResult, carrying just the error text.
     */
    public void onError(String errorMessage);

    public void onResultCancel(ServiceResult result);

    public void onResultPayload(ServiceResult result, Object payload);

    public void onResultText(ServiceResult result, String text);

    public void onResultTextPair(ServiceResult result, String text1, String text2);

    public void onResultOk(ServiceResult result);

    public void onResultValue(ServiceResult result, Object value);

    public void onResultNotFound(ServiceResult result);

    public void onResultDetail(ServiceResult result, Object detail);

    public void onResultExpired(ServiceResult result);

    public void onResultExpiredDetail(ServiceResult result, Object detail);

    public void onResultNew(ServiceResult result);

    public void onResultNewDetail(ServiceResult result, Object detail);

    public void onResultOther(ServiceResult result);

    public void onResultOtherDetail(ServiceResult result, Object detail);

    public void onResultExtra(ServiceResult result, Object extra);


}
