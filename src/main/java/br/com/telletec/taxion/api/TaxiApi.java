/*
 * Wraps a JSON-over-HTTP server API for the taxi app: each public request method encodes the
 * caller's JSONObject as a UTF-8 body, posts it through sendRequest to the static apiUrl plus an
 * endpoint name, and parses the reply inside an anonymous JsonHttpResponseHandler. The parsed
 * data, or an error, is packed by buildResponse into an ApiResponse and handed by a private
 * dispatch helper to every Listener registered with addListener, together with the caller's
 * request id and echoed arguments. selectClient picks one of two static clients per call, so all
 * instances share their 120-second timeout and the base URL written by the latest constructor.
 */
package br.com.telletec.taxion.api;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.ApiResponse.Outcome;
import br.com.telletec.taxion.model.ApiResponse.Result;
import br.com.telletec.taxion.model.Category;
import br.com.telletec.taxion.model.ChatMessage;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.Restriction;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.Schedule;
import br.com.telletec.taxion.model.StringPair;
import br.com.telletec.taxion.model.Tier;
import br.com.telletec.taxion.model.TimeSlot;
import br.com.telletec.taxion.model.Waypoint;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.TaxionUtils;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operações com a api do servidor
 */
public class TaxiApi extends AsyncHttpClient
{
    /**
     * Callback contract: an implementer must provide all 23 methods, because every listener is
     * notified of every request kind, not only of the requests it issued. The leading int is the
     * dispatchId the caller passed in, returned unchanged so the listener can match a reply to its
     * request; onFileDownloaded uses the requestName string instead. Middle arguments echo what
     * the caller supplied or carry parsed data, and the trailing ApiResponse holds code, payload,
     * outcome, result and message.
     */
    public interface Listener
    {
        void onRadioList(int requestId, double latitude, double longitude, ApiResponse response);
        /**
         * Called from getRating, which fills ratingId from its own requestId argument while the
         * leading requestId carries its dispatchId.
         */
        void onRating(int requestId, int ratingId, float ratingValue, String ratingMessage, ApiResponse response);
        void onParameters(int requestId, int requestCode, String title, String description, boolean enabled, int mode, ApiResponse response);
        void onCreditCard(int requestId, PaymentCard card, ApiResponse response);
        void onTaxiPost(int requestId, Ride ride, ApiResponse response);
        void onCancelDispatch(int requestId, String dispatchCode, int reasonId, ApiResponse response);
        /**
         * customer, waypoint and schedule are either all filled (errorNumber "1") or all null.
         */
        void onInfoDispatch(int requestId, String dispatchCode, long supportNumber, Customer customer, Waypoint waypoint, Schedule schedule, ApiResponse response);
        void onDispatchMessage(int requestId, String dispatchCode, long timestamp, String messageText, Schedule messages, ApiResponse response);
        /**
         * status is the server's V field from getLastOS, or null on every error path.
         */
        void onLastOS(int requestId, String status, ApiResponse response);
        void onVtrsPerimeter(int requestId, String latitude, String longitude, ApiResponse response);
        void onChangeCreditCard(int requestId, String dispatchCode, String cardIdentifier, String paymentForm, ApiResponse response);
        void onPayment(int requestId, String dispatchCode, String date, String gratuity, String paymentForm, ApiResponse response);
        /**
         * On success businessCode holds the server's parsed C code as text, not the value the
         * caller passed to getBusinessName.
         */
        void onBusinessName(int requestId, String businessCode, String label, String detail, String businessName, ArrayList<ChatMessage> requiredFields, ApiResponse response);
        /**
         * businesses holds the pairs read before any entry with C "0"; it is null on error paths.
         */
        void onListBusinessName(int requestId, String category, String latitude, String longitude, ArrayList<StringPair> businesses, ApiResponse response);
        /**
         * ids is a comma-prefixed list of the ride codes, such as ",10,11"; rides and ids are both
         * null on error.
         */
        void onLastCorrida(int requestId, ArrayList<Customer> rides, String ids, ApiResponse response);
        void onFileDownloaded(String requestName, ApiResponse response);
        void onRemoveCreditCard(int requestId, PaymentCard card, ApiResponse response);
        void onRadio(int requestId, String dispatchCode, int radioId, ApiResponse response);
        void onDispatchStatusRenew(int requestId, String dispatchCode, ApiResponse response);
        void onSendLocationToEmail(int requestId, String dispatchCode, String email, String senderName, ApiResponse response);
        void onCreditCardPayment(int requestId, String dispatchCode, String cardIdentifier, String amount, String note, ApiResponse response);
        void onDispatchTripulado(int requestId, String dispatchCode, ApiResponse response);
        void onRemoveDispatch(int requestId, String dispatchCode, ApiResponse response);
    }

    /**
     * Static, so every TaxiApi instance shares it and each constructor overwrites it with the
     * api_url resource; before the first construction it is null, and the string concatenation in
     * buildUrl would then yield a URL starting with "null".
     */
    private static String apiUrl;
    /**
     * Passed to the HTTP client on each post in sendRequest.
     */
    private Context context;
    /**
     * Listeners in registration order; addListener accepts the same object twice, in which case it
     * is notified twice per reply, and nothing in this class removes entries.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Shared by all instances; chosen for calls from threads without a Looper, where
     * SyncHttpClient runs the request and its callbacks on the calling thread, blocking it until
     * the reply is handled.
     */
    public static AsyncHttpClient syncClient = new SyncHttpClient();
    /**
     * Shared by all instances; chosen on Looper threads, which the library needs to deliver
     * callbacks back to the thread that made the call.
     */
    public static AsyncHttpClient asyncClient = new AsyncHttpClient();

    /**
     * Construtor genérico
     */
    public TaxiApi(Context context)
    {
        this.context = context;
        // Reads the base URL from resources into the static field, so the most recent construction
        // decides the host for all instances.
        apiUrl = this.context.getString(R.string.api_url);

        // The timeout is in milliseconds: 120 * 1000 = 120000, two minutes, applied again to both
        // shared clients on every construction.
        TaxiApi.syncClient.setTimeout(120 * 1000);
        TaxiApi.asyncClient.setTimeout(120 * 1000);
    }

    /**
     * Packs one reply into an ApiResponse. Across this class the code is the server's own code on
     * a parsed reply, 1 for replies the client marks successful itself, 80 (81 in getLastCorrida)
     * when parsing throws, 97 for a failure with a text body, 98 for a failure with a JSON array
     * body, and 99 for one with a JSON object body or a failed download. Outcome.ERROR with
     * Result.SUCCESS marks an exchange that completed but could not be used; Result.FALILURE marks
     * the handlers' onFailure paths.
     */
    private ApiResponse buildResponse(int result, Object response, Outcome outcome, Result status, String message)
    {
        ApiResponse res = new ApiResponse();
        res.setCode(result);
        res.setPayload(response);
        res.setOutcome(outcome);
        res.setResult(status);
        res.setMessage(message);
        return res;
    }

    /**
     * Each dispatch helper calls the matching callback on every listener in list order, on
     * whichever thread runs the response handler. In the success handlers the dispatch call sits
     * inside the try, so an exception thrown by a listener is caught there and the same listeners
     * are called a second time with code 80.
     */
    private void dispatchRadioList(int requestId, double latitude, double longitude, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onRadioList(requestId, latitude, longitude, response);
        }
    }

    /**
     * Forwards to onRating; the two ids arrive in the order getRating passes them, dispatchId
     * first.
     */
    private void dispatchRating(int requestId, int ratingId, float ratingValue, String ratingMessage, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onRating(requestId, ratingId, ratingValue, ratingMessage, response);
        }
    }

    private void dispatchParameters(int requestId, int requestCode, String title, String description, boolean enabled, int mode, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onParameters(requestId, requestCode, title, description, enabled, mode, response);
        }
    }

    private void dispatchCreditCard(int requestId, PaymentCard card, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onCreditCard(requestId, card, response);
        }
    }

    private void dispatchTaxiPost(int requestId, Ride ride, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onTaxiPost(requestId, ride, response);
        }
    }

    /**
     * Forwards to onCancelDispatch with the dispatch code and reason id echoed from
     * cancelDispatch.
     */
    private void dispatchCancel(int requestId, String dispatchCode, int reasonId, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onCancelDispatch(requestId, dispatchCode, reasonId, response);
        }
    }

    /**
     * Forwards to onInfoDispatch; supportNumber is echoed from the caller, never read from the
     * reply.
     */
    private void dispatchClient(int requestId, String dispatchCode, long supportNumber, Customer customer, Waypoint waypoint, Schedule schedule, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onInfoDispatch(requestId, dispatchCode, supportNumber, customer, waypoint, schedule, response);
        }
    }

    /**
     * Forwards to onDispatchMessage; the parsed Schedule travels as its own argument while the
     * ApiResponse payload stays null.
     */
    private void dispatchSchedule(int requestId, String dispatchCode, long timestamp, String messageText, Schedule messages, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onDispatchMessage(requestId, dispatchCode, timestamp, messageText, messages, response);
        }
    }

    /**
     * Forwards to onLastOS, passing the server's V value as status.
     */
    private void dispatchStatus(int requestId, String status, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onLastOS(requestId, status, response);
        }
    }

    /**
     * Forwards to onVtrsPerimeter; the marker list travels in the ApiResponse payload, not as an
     * argument.
     */
    private void dispatchTraffic(int requestId, String latitude, String longitude, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onVtrsPerimeter(requestId, latitude, longitude, response);
        }
    }

    private void dispatchChangeCreditCard(int requestId, String dispatchCode, String cardIdentifier, String paymentForm, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onChangeCreditCard(requestId, dispatchCode, cardIdentifier, paymentForm, response);
        }
    }

    private void dispatchPayment(int requestId, String dispatchCode, String date, String gratuity, String paymentForm, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onPayment(requestId, dispatchCode, date, gratuity, paymentForm, response);
        }
    }

    private void dispatchBusiness(int requestId, String businessCode, String label, String detail, String businessName, ArrayList<ChatMessage> requiredFields, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onBusinessName(requestId, businessCode, label, detail, businessName, requiredFields, response);
        }
    }

    private void dispatchBusinessList(int requestId, String category, String latitude, String longitude, ArrayList<StringPair> results, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onListBusinessName(requestId, category, latitude, longitude, results, response);
        }
    }

    /**
     * Forwards to onLastCorrida with the parsed rides and the comma-joined ids string.
     */
    private void dispatchDispatch(int requestId, ArrayList<Customer> list, String ids, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onLastCorrida(requestId, list, ids, response);
        }
    }

    /**
     * Forwards to onFileDownloaded, keyed by the requestName given to downloadFile rather than by
     * a numeric id.
     */
    private void dispatchFile(String requestName, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onFileDownloaded(requestName, response);
        }
    }

    /**
     * Looper.myLooper() is null on plain background threads; the async client delivers its
     * callbacks through the calling thread's Looper, so such threads get the blocking
     * SyncHttpClient instead. On the main thread or any other Looper thread the post returns at
     * once and the handler runs later.
     */
    private static AsyncHttpClient selectClient()
    {
        // Sem Looper na thread atual usa o cliente síncrono
        Looper looper = Looper.myLooper();
        return looper == null ? TaxiApi.syncClient : TaxiApi.asyncClient;
    }

    /**
     * Appends the endpoint name with no separator, so the api_url resource must already end with
     * whatever separator the server expects; "getLastOS" simply becomes apiUrl followed by
     * getLastOS.
     */
    private String buildUrl(String urlPath)
    {
        return TaxiApi.apiUrl + urlPath;
    }

    private void dispatchRemoveCreditCard(int requestId, PaymentCard card, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onRemoveCreditCard(requestId, card, response);
        }
    }

    private void dispatchRadio(int requestId, String dispatchCode, int radioId, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onRadio(requestId, dispatchCode, radioId, response);
        }
    }

    private void dispatchStatusRenew(int requestId, String dispatchCode, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onDispatchStatusRenew(requestId, dispatchCode, response);
        }
    }

    private void dispatchLocationEmail(int requestId, String dispatchCode, String email, String senderName, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onSendLocationToEmail(requestId, dispatchCode, email, senderName, response);
        }
    }

    private void dispatchCreditCardPayment(int requestId, String dispatchCode, String cardIdentifier, String amount, String note, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onCreditCardPayment(requestId, dispatchCode, cardIdentifier, amount, note, response);
        }
    }

    /**
     * Chave da mensagem de retorno conforme o idioma configurado
     */
    private String getLanguageSuffix()
    {
        try
        {
            if (App.getSettings().getDevice() != null)
            {
                if (App.getSettings().getDevice().getLanguage() != null)
                {
                    switch (App.getSettings().getDevice().getLanguage())
                    {
                        case en:return "D1"; //inglês
                        case es:return "D2"; //espanhol
                        default: return "D";
                    }
                }
            }

            return "D";
        }
        catch (Exception e)
        {
            return "D";
        }
    }

    private void dispatchTripulado(int requestId, String dispatchCode, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onDispatchTripulado(requestId, dispatchCode, response);
        }
    }

    private void dispatchRemoveDispatch(int requestId, String dispatchCode, ApiResponse response)
    {
        for (Listener l : listeners)
        {
            l.onRemoveDispatch(requestId, dispatchCode, response);
        }
    }

    /**
     * Posts to getRadioList and reports a List of Option objects built from the reply's result
     * array, each from its Id, Nome and Numero fields. latitude and longitude are not added to the
     * body by this method; they are only echoed back to listeners, so whatever the server needs
     * must already be in requestParams.
     */
    public void getRadioList(int dispatchId, final double latitude, final double longitude, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            // If requestParams is null or encoding throws, the exception is dropped and entity
            // stays null; the request is still posted with that entity. Every request method below
            // builds its body the same way.
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // The library calls the override matching success or failure and the type the body parsed
        // as: JSON object, JSON array or plain text. Overloads not overridden in a given handler
        // reach the library's defaults, which this class does not route to listeners.
        sendRequest("getRadioList", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    List<Option> radios = new ArrayList<Option>();

                    // getInt and getString throw when a key is missing or of the wrong type, which
                    // sends control to the catch with code 80 and no payload.
                    int responseCode = response.getInt("code");
                    String message = response.getString("message");

                    // getJSONArray throws rather than returning null when the key is absent or not
                    // an array, so a missing result also ends in the code-80 path.
                    JSONArray jsonRadios = response.getJSONArray("result");
                    if (jsonRadios != null)
                    {
                        for (int i = 0; i < jsonRadios.length(); i++)
                        {
                            JSONObject jsonRadio = jsonRadios.getJSONObject(i);
                            radios.add(new Option(jsonRadio.getInt("Id"), jsonRadio.getString("Nome"), jsonRadio.getString("Numero")));
                        }
                    }

                    // A reply that parsed is reported with Outcome.OK whatever its server code;
                    // listeners must inspect the code to tell a server-side refusal from success.
                    ApiResponse apiResponse = buildResponse(responseCode, radios, Outcome.OK, Result.SUCCESS, message);

                    dispatchRadioList(dispatchId, latitude, longitude, apiResponse);
                }
                catch (Exception ex)
                {
                    // The exception message becomes the ApiResponse message; Result.SUCCESS here
                    // records that the HTTP exchange itself completed.
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchRadioList(dispatchId, latitude, longitude, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                // Failure with a text body: only error.getMessage() is kept, while the HTTP status
                // code and body are not forwarded.
                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRadioList(dispatchId, latitude, longitude, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                // Failure whose body parsed as a JSON object; errorResponse is not read, only the
                // throwable's message.
                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRadioList(dispatchId, latitude, longitude, apiResponse);
            }
        });
    }

    /**
     * Posts a rating to the SetAvaliacao endpoint and reports only the server code and localized
     * message. The caller's requestId, ratingValue and ratingMessage are not added to the body
     * here; they must already be in requestParams and are echoed back, requestId arriving as
     * onRating's ratingId.
     */
    public void getRating(int dispatchId, final int requestId, final float ratingValue, final String ratingMessage, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("SetAvaliacao", entity, new JsonHttpResponseHandler()
        {
            // No @Override annotation, but the signature matches the library's JSONObject success
            // callback, so it is still the method invoked.
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    // Short reply layout: C holds the code and the message sits under the language
                    // key from getLanguageSuffix, for example D2 on a Spanish-language device.
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchRating(dispatchId, requestId, ratingValue, ratingMessage, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchRating(dispatchId, requestId, ratingValue, ratingMessage, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRating(dispatchId, requestId, ratingValue, ratingMessage, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRating(dispatchId, requestId, ratingValue, ratingMessage, apiResponse);
            }
        });
    }

    /**
     * Loads terminal configuration and returns it as a TerminalSettings payload. The reply's
     * result object is spread over several lists of the settings object, and the JSON keys do not
     * match the setter names (Bandeirada feeds setTaxRate, for instance), so this method is the
     * record of that mapping. A server code of -1 skips parsing and reports an empty
     * TerminalSettings with Outcome.OK.
     */
    public void getParameters(int dispatchId, final int requestCode, final String title, final String description, final boolean enabled, final int mode, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("getParameters", entity, new JsonHttpResponseHandler()
        {
            /**
             * Chamado na conclusão de uma requisição bem-sucedida.
             *
             * @param response Objeto json de retorno da requisição.
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    TerminalSettings extras = new TerminalSettings();

                    int responseCode = response.getInt("code");
                    // The message key is the lowercased language key, such as "d1" for English,
                    // unlike the uppercase keys read by the C-coded endpoints.
                    String message = response.getString(getLanguageSuffix().toLowerCase());

                    // Only -1 skips the body; any other code, error codes included, needs the full
                    // result structure or parsing throws into the code-80 path.
                    if(responseCode != -1)
                    {
                        JSONObject jsonResult = response.getJSONObject("result");
                        JSONObject jsonValue = jsonResult.getJSONObject("AreaInfo");

                        // The terminal id comes from the result's Parametros string.
                        extras.setTerminalId(jsonResult.getString("Parametros"));

                        // Config sits under AreaInfo and is required, since getJSONObject throws
                        // when it is missing.
                        JSONObject jsonVals = jsonValue.getJSONObject("Config");
                        if (jsonVals != null)
                        {
                            //Valores e adicionais deste tipo
                            extras.setCommission(jsonVals.getDouble("Bandeira1"));
                            extras.setMaxAmount(jsonVals.getDouble("Bandeira2"));
                            extras.setTaxRate(jsonVals.getDouble("Bandeirada"));
                            extras.setInterestRate(jsonVals.getDouble("FormulaKM"));
                            // The surcharge rate is not read from JSON; it copies the tax rate
                            // just set from Bandeirada, so this line must stay after setTaxRate.
                            extras.setSurchargeRate(extras.getTaxRate());
                            extras.setLimit(jsonVals.getDouble("ValorMin"));
                            extras.setMaxValue(jsonVals.getDouble("ValorMinOffType"));
                            extras.setFixedFee(jsonVals.getDouble("ValorHora"));
                            extras.setInstallmentFee(jsonVals.getDouble("ValorMinDiscount"));
                        }

                        // Restrictions go into getRates(), each created from Id and Nome with its
                        // third argument false.
                        JSONArray jsonAccessories = jsonResult.getJSONArray("Restricoes");
                        if (jsonAccessories != null)
                        {
                            for (int i = 0; i < jsonAccessories.length(); i++)
                            {
                                JSONObject jsonAcc = jsonAccessories.getJSONObject(i);

                                extras.getRates().add(new Restriction(jsonAcc.getInt("Id"), jsonAcc.getString("Nome"), false));
                            }
                        }

                        // MinCarYear is stored through setMaxInstallments.
                        extras.setMaxInstallments(jsonResult.getInt("MinCarYear"));

                        // Required fields become TEXT ChatMessage entries in getCommissions(),
                        // built from Id, Nome and Valor in that order.
                        JSONArray jsonFees = jsonResult.getJSONArray("CamposObrigatorios");
                        if (jsonFees != null)
                        {
                            for (int i = 0; i < jsonFees.length(); i++)
                            {
                                JSONObject jsonFee = jsonFees.getJSONObject(i);

                                extras.getCommissions().add(new ChatMessage(jsonFee.getInt("Id"), jsonFee.getString("Nome"), ChatMessage.Kind.TEXT, jsonFee.getString("Valor")));
                            }
                        }

                        // Each payment form becomes a Category in getDiscounts(), its id being the
                        // array index i and its fourth argument fixed at 1, carrying the form's
                        // mode strings, display details and stored cards.
                        JSONArray jsonCatPays = jsonResult.getJSONArray("FormaPgtoList");
                        if (jsonCatPays != null)
                        {
                            for (int i = 0; i < jsonCatPays.length(); i++)
                            {
                                JSONObject jsonCatPay = jsonCatPays.getJSONObject(i);

                                ArrayList<String> types = new ArrayList<String>();
                                JSONArray JSONtypes = jsonCatPay.getJSONArray("offTypeModes");
                                for (int b = 0; b < JSONtypes.length(); b++)
                                {
                                    types.add(JSONtypes.getString(b));
                                }


                                ArrayList<String> details = new ArrayList<String>();
                                JSONArray jsonDetails = jsonCatPay.getJSONArray("offTypeNodesDetails");
                                for (int b = 0; b < jsonDetails.length(); b++)
                                {
                                    // replaceAll takes a regex, here matching the literal text
                                    // space, slash, n, space; "Pay /n later" becomes "Pay", a line
                                    // break, then "later", with the surrounding spaces removed
                                    // along with the marker.
                                    details.add(jsonDetails.getString(b).replaceAll(" /n ", "\n"));
                                }


                                ArrayList<PaymentCard> cards = new ArrayList<PaymentCard>();
                                // paymentList may be JSON null, in which case the form gets an
                                // empty card list; get() throws if the key is absent altogether,
                                // sending the whole reply to the code-80 path.
                                if (!jsonCatPay.get("paymentList").equals(JSONObject.NULL))
                                {
                                    // The cards sit in the CL array inside the paymentList object.
                                    JSONArray jsonCards = jsonCatPay.getJSONObject("paymentList").getJSONArray("CL");
                                    PaymentCard card;
                                    for (int j = 0; j < jsonCards.length(); j++)
                                    {
                                        JSONObject jsonCard = jsonCards.getJSONObject(j);

                                        // The brand is an index into the CardBrand enum, so 2
                                        // selects the third constant; an index outside the enum
                                        // throws and fails the whole reply. Every card of one form
                                        // shares the same types list instance with its Category.
                                        card = new PaymentCard
                                                (
                                                        jsonCard.getString("creditCardName"),
                                                        PaymentCard.CardBrand.values()[jsonCard.getInt("creditCardBrand")],
                                                        jsonCard.getBoolean("isExpiredCreditCard"),
                                                        jsonCard.getString("maskedCreditCardNumber"),
                                                        jsonCard.getString("userCardIDentifier"),
                                                        types
                                                );

                                        cards.add(card);
                                    }
                                }

                                extras.getDiscounts().add(new Category(i, jsonCatPay.getString("sigla"), jsonCatPay.getString("descricao"), 1, types, details, cards));
                            }
                        }

                        // Cancellation reasons become Tier entries in getFees(), from the
                        // lowercase keys id and descricao, unlike the Id and Nome keys used above.
                        JSONArray jsonMotivos = jsonResult.getJSONArray("MotivoCancelamentoList");
                        if (jsonMotivos != null)
                        {
                            for (int i = 0; i < jsonMotivos.length(); i++)
                            {
                                JSONObject jsonMotivo = jsonMotivos.getJSONObject(i);

                                extras.getFees().add(new Tier(jsonMotivo.getInt("id"), jsonMotivo.getString("descricao")));
                            }
                        }
                    }

                    ApiResponse apiResponse = buildResponse(responseCode, extras, Outcome.OK, Result.SUCCESS, message);

                    dispatchParameters(dispatchId, requestCode, title, description, enabled, mode, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchParameters(dispatchId, requestCode, title, description, enabled, mode, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchParameters(dispatchId, requestCode, title, description, enabled, mode, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchParameters(dispatchId, requestCode, title, description, enabled, mode, apiResponse);
            }
        });
    }

    /**
     * Cadastra e atualiza cartões de crédito
     */
    public void setCreditCard(int dispatchId, final PaymentCard card, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Registers or updates a card through setCredicard. On a parsed reply the payload is a
        // PaymentCard built from the eStoneCard object, or an empty PaymentCard when that field is
        // JSON null. The card argument is not added to the body here and is only echoed to
        // listeners.
        sendRequest("setCredicard", entity, new JsonHttpResponseHandler()
        {
            /**
             * Chamado na conclusão de uma requisição bem-sucedida.
             *
             * @param response Objeto json de retorno da requisição.
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("code");
                    String message = response.getString("message");
                    JSONObject jsonCard = null;

                    // Created before the null check, so on this path listeners get a non-null
                    // payload even when the server returns no card.
                    PaymentCard color = new PaymentCard();
                    // The key must exist: get() throws when it is absent, while an explicit JSON
                    // null just leaves the empty card.
                    if (!response.get("eStoneCard").equals(JSONObject.NULL))
                    {
                        jsonCard = response.getJSONObject("eStoneCard");
                        if (jsonCard != null)
                        {
                            color.setBrand(PaymentCard.CardBrand.values()[jsonCard.getInt("creditCardBrand")]);
                            color.setHolderName(jsonCard.getString("creditCardName"));
                            // The masked number from the server is stored through setCvv, and the
                            // card identifier through setToken.
                            color.setCvv(jsonCard.getString("maskedCreditCardNumber"));
                            color.setToken(jsonCard.getString("userCardIDentifier"));
                        }
                    }

                    ApiResponse apiResponse = buildResponse(responseCode, color, Outcome.OK, Result.SUCCESS, message);

                    dispatchCreditCard(dispatchId, card, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchCreditCard(dispatchId, card, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCreditCard(dispatchId, card, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCreditCard(dispatchId, card, apiResponse);
            }
        });
    }

    /**
     * Posts to getTaxiPost and reports the reply's V string as payload with C as code; the ride
     * argument is only echoed to listeners.
     */
    public void getTaxiPost(int dispatchId, final Ride ride, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("getTaxiPost", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    // V is required: if it is missing getString throws, and listeners get code 80
                    // with no payload even though C was already read.
                    ApiResponse apiResponse = buildResponse(responseCode, response.getString("V"), Outcome.OK, Result.SUCCESS, message);

                    dispatchTaxiPost(dispatchId, ride, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchTaxiPost(dispatchId, ride, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTaxiPost(dispatchId, ride, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTaxiPost(dispatchId, ride, apiResponse);
            }
        });
    }

    /**
     * Posts to setCancelDispatch; dispatchCode and reasonId are echoed to listeners, not added to
     * the body, and the reply carries only a code and the localized message.
     */
    public void cancelDispatch(int dispatchId, final String dispatchCode, final int reasonId, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("setCancelDispatch", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchCancel(dispatchId, dispatchCode, reasonId, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchCancel(dispatchId, dispatchCode, reasonId, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCancel(dispatchId, dispatchCode, reasonId, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCancel(dispatchId, dispatchCode, reasonId, apiResponse);
            }
        });
    }

    /**
     * Sends a chat message for a dispatch via setDispatchMessage and returns the conversation from
     * the reply's M array as a Schedule passed as its own listener argument, with a null
     * ApiResponse payload. timestamp and messageText are echoed only.
     */
    public void setDispatchMessage(int dispatchId, final String dispatchCode, final long timestamp, final String messageText, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("setDispatchMessage", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    Schedule schedule = new Schedule();

                    int code = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    // Every element of M becomes a TimeSlot from _mi, _ci, _m, the _dh date parsed
                    // with the pattern dd/MM/yyyy HH:mm:ss, and _mo.
                    JSONArray jsonMessages = response.getJSONArray("M");
                    JSONObject jsonMessage = null;
                    if (jsonMessages != null)
                    {
                        for (int i = 0; i < jsonMessages.length(); i++)
                        {
                            jsonMessage = jsonMessages.getJSONObject(i);

                            TimeSlot item = new TimeSlot
                                    (
                                            jsonMessage.getLong("_mi"),
                                            jsonMessage.getLong("_ci"),
                                            jsonMessage.getString("_m"),
                                            TaxionUtils.parseDate(jsonMessage.getString("_dh"), "dd/MM/yyyy HH:mm:ss"),
                                            jsonMessage.getInt("_mo")
                                    );

                            schedule.getSlots().add(item);
                            // Overwritten on each pass, so the schedule ends with the _mi of the
                            // last array element: for _mi values 10, 11 and 12 in that order it is
                            // 12; an empty array leaves whatever a new Schedule starts with.
                            schedule.setTimestamp(jsonMessage.getLong("_mi"));
                        }
                    }

                    ApiResponse apiResponse = buildResponse(code, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchSchedule(dispatchId, dispatchCode, timestamp, messageText, schedule, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    // Error paths pass a null schedule, so listeners must check it before reading
                    // slots.
                    dispatchSchedule(dispatchId, dispatchCode, timestamp, messageText, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchSchedule(dispatchId, dispatchCode, timestamp, messageText, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchSchedule(dispatchId, dispatchCode, timestamp, messageText, null, apiResponse);
            }
        });
    }

    /**
     * Recupera dados do despacho
     */
    public void getInfoDispatch(int dispatchId,final String dispatchCode,final long supportNumber, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to getInfoDispatch. A reply whose errorNumber is "1" is mapped into a Customer, a
        // Waypoint for the vehicle and a Schedule of messages, reported with code 1, payload
        // dispatchCode and message "OK". Any other errorNumber is reported as an ERROR with that
        // number as code and the erro text as message.
        sendRequest("getInfoDispatch", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    // errorNumber is compared as a string; a missing key throws into the code-80
                    // path, and the else branch reads it again as an int, so a non-numeric value
                    // also ends there.
                    if (response != null && response.getString("errorNumber").equals("1"))
                    {
                        Customer customer = new Customer();
                        Waypoint waypoint = new Waypoint();
                        Schedule schedule = new Schedule();

                        // The Customer setters receive JSON fields that differ from their names,
                        // such as setBirthDate getting businessName and setCpf getting
                        // addressNumber; listeners must read the Customer by this exact mapping,
                        // and every key read here must be present or the whole reply fails with
                        // code 80.
                        customer.setCode(dispatchCode);
                        customer.setNickname(response.getString("numCham"));
                        customer.setBirthDate(response.getString("businessName"));
                        customer.setGender(response.getString("coopName"));
                        customer.setMobile(response.getString("passenger"));
                        customer.setRg(response.getString("address"));
                        customer.setCpf(response.getString("addressNumber"));
                        customer.setNeighborhood(response.getString("addressComplement"));
                        customer.setNumber(response.getString("neighborhood"));
                        customer.setComplementNumber(response.getString("city"));
                        customer.setNote(response.getString("state"));
                        customer.setReference(response.getString("reference"));
                        customer.setCardToken(response.getString("phone_1"));
                        customer.setCardLastDigits(response.getString("phone_2"));
                        customer.setCardDocument(response.getString("cellphone"));
                        customer.setPasswordHash(response.getString("userName"));
                        customer.setToken(response.getString("voucher"));
                        customer.setSessionKey(response.getString("payment"));
                        customer.setSecret(response.getString("cc"));
                        customer.setTag(response.getString("registration"));
                        customer.setLabel(response.getString("flgStatus"));
                        customer.setValue(response.getString("previsionDate"));
                        customer.setWarning(response.getString("solicityDate"));
                        customer.setExtra(response.getString("pA"));
                        customer.setExtra2(response.getString("time"));
                        customer.setExtra3(response.getString("erro"));
                        // setName receives errorNumber, which on this branch is always "1".
                        customer.setName(response.getString("errorNumber"));
                        customer.setDocument(response.getString("titulo"));
                        customer.setAmount(response.getString("lat"));
                        customer.setLimit(response.getString("lng"));
                        customer.setEmail(response.getString("driversName"));
                        customer.setPhone(response.getString("coopPhone"));
                        customer.setStreet(response.getString("m_phone_1"));
                        customer.setCity(response.getString("prog"));
                        customer.setZipCode(response.getString("driverProfile"));
                        customer.setCardNumber(response.getString("price"));
                        // destiny is wrapped in a Labels object rather than stored as a plain
                        // string.
                        customer.setConfig(new Labels(response.getString("destiny")));
                        customer.setCardBrand(response.getString("formapgto"));
                        customer.setCardSecurityCode(response.getString("avaliacaoMedia"));

                        //Recupera dados do waypoint
                        waypoint.setLabel(dispatchCode);
                        // The GPS time uses the same dd/MM/yyyy HH:mm:ss pattern as the message
                        // dates.
                        waypoint.setTime(TaxionUtils.parseDate(response.getString("dataGPS"), "dd/MM/yyyy HH:mm:ss"));
                        // Vehicle coordinates arrive as strings and go through parseDoubleSafe;
                        // the same flgStatus value is stored on both waypoint and customer.
                        waypoint.setLatitude(TaxionUtils.parseDoubleSafe(response.getString("latVtr")));
                        waypoint.setLongitude(TaxionUtils.parseDoubleSafe(response.getString("lngVtr")));
                        waypoint.setNote(response.getString("flgStatus"));

                        //Recupera dados do schedule
                        JSONArray jsonMessages = response.getJSONArray("corridaMensagemList");
                        JSONObject jsonMessage = null;
                        if (jsonMessages != null)
                        {
                            for (int i = 0; i < jsonMessages.length(); i++)
                            {
                                jsonMessage = jsonMessages.getJSONObject(i);

                                TimeSlot item = new TimeSlot
                                        (
                                                jsonMessage.getLong("_mi"),
                                                jsonMessage.getLong("_ci"),
                                                jsonMessage.getString("_m"),
                                                TaxionUtils.parseDate(jsonMessage.getString("_dh"), "dd/MM/yyyy HH:mm:ss"),
                                                jsonMessage.getInt("_mo")
                                        );

                                schedule.getSlots().add(item);
                                // As in setDispatchMessage, the schedule timestamp ends as the _mi
                                // of the last message.
                                schedule.setTimestamp(jsonMessage.getLong("_mi"));
                            }
                        }

                        // carInfo must be an object; its marca, modelo and placa go to
                        // setCardHolder, setCardExpiry and setAddress.
                        JSONObject jsonCar = response.getJSONObject("carInfo");
                        customer.setCardHolder(jsonCar.getString("marca"));
                        customer.setCardExpiry(jsonCar.getString("modelo"));
                        customer.setAddress(jsonCar.getString("placa"));

                        // The destination coordinates latDestiny and lngDestiny are stored via
                        // setDistrict and setComplement.
                        customer.setRegion(response.getString("userCardIDentifier"));
                        customer.setDistrict(response.getString("latDestiny"));
                        customer.setComplement(response.getString("lngDestiny"));

                        ApiResponse apiResponse = buildResponse(1, dispatchCode, Outcome.OK, Result.SUCCESS, "OK");

                        dispatchClient(dispatchId, dispatchCode, supportNumber, customer, waypoint, schedule, apiResponse);
                    }
                    else
                    {
                        // Reported with the server's errorNumber as code, Outcome.ERROR, and null
                        // customer, waypoint and schedule.
                        ApiResponse apiResponse = buildResponse(response.getInt("errorNumber"), null, Outcome.ERROR, Result.SUCCESS, response.getString("erro"));

                        dispatchClient(dispatchId, dispatchCode, supportNumber, null, null, null, apiResponse);
                    }
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchClient(dispatchId, dispatchCode, supportNumber, null, null, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchClient(dispatchId, dispatchCode, supportNumber, null, null, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchClient(dispatchId, dispatchCode, supportNumber, null, null, null, apiResponse);
            }
        });
    }

    public void setPayment(int dispatchId, final String dispatchCode,final String date,final String gratuity,final String paymentForm, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setPayment; date, gratuity and paymentForm are echoed to listeners only, and
        // the reply gives code C and the localized message.
        sendRequest("setPayment", entity, new JsonHttpResponseHandler()
        {
            /**
             * Chamado na conclusão de uma requisição bem-sucedida.
             *
             * @param response Objeto json de retorno da requisição.
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchPayment(dispatchId, dispatchCode, date, gratuity, paymentForm, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchPayment(dispatchId, dispatchCode, date, gratuity, paymentForm, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchPayment(dispatchId, dispatchCode, date, gratuity, paymentForm, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchPayment(dispatchId, dispatchCode, date, gratuity, paymentForm, apiResponse);
            }
        });
    }

    /**
     * Expects a JSON array of objects with C and F. Entries become StringPair items, C as first
     * and F as second, until one has C equal to "0"; a localized name is then reported and the
     * loop stops. With no such entry the payload is null and the pairs are the list argument:
     * [{C:12,F:Bakery},{C:7,F:Pharmacy}] gives (12, Bakery) and (7, Pharmacy).
     */
    public void getListBusinessName(int dispatchId, final String category, final String latitude, final String longitude, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        sendRequest("getListBusinessName", entity, new JsonHttpResponseHandler() {

            // Only the array overloads are overridden in this handler; a body that parses as a
            // JSON object reaches the library's default callbacks and no listener is told.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    ArrayList<StringPair> businesses = new ArrayList<StringPair>();

                    for (int i = 0; i < response.length(); i++)
                    {
                        JSONObject jsonBusiness = response.getJSONObject(i);
                        if (jsonBusiness.getString("C").equals("0"))
                        {
                            JSONObject jsonLocale;

                            // The localized entry is picked by position in the whole reply array,
                            // not from the matching entry: index 1 for en, 2 for es, 0 otherwise;
                            // a reply shorter than the chosen index throws into the code-80 path.
                            if(App.getSettings().getDevice() != null)
                            {
                                if(App.getSettings().getDevice().getLanguage() != null)
                                {
                                    switch (App.getSettings().getDevice().getLanguage())
                                    {
                                        case en:jsonLocale = response.getJSONObject(1); break;
                                        case es:jsonLocale = response.getJSONObject(2); break;
                                        default: jsonLocale = response.getJSONObject(0); break;
                                    }
                                }
                                else
                                {
                                    jsonLocale = response.getJSONObject(0);
                                }
                            }
                            else
                            {
                                jsonLocale = response.getJSONObject(0);
                            }

                            //jsonLocale uma das três idiomas configuradas
                            String businessName = jsonLocale.getString("F");

                            // The localized F value becomes the payload with code 1, alongside any
                            // pairs collected before the marker entry; later entries are never
                            // read because of the return.
                            ApiResponse apiResponse = buildResponse(1, businessName, Outcome.OK, Result.SUCCESS, "OK");
                            dispatchBusinessList(dispatchId, category, latitude, longitude, businesses, apiResponse);
                            return;
                        }

                        StringPair business = new StringPair();
                        business.setSecond(jsonBusiness.getString("F"));
                        business.setFirst(jsonBusiness.getString("C"));
                        businesses.add(business);
                    }

                    // Normal completion: code 1 with a null payload, the pairs being delivered as
                    // the list argument; an empty array yields an empty list.
                    ApiResponse apiResponse = buildResponse(1, null, Outcome.OK, Result.SUCCESS, "OK");
                    dispatchBusinessList(dispatchId, category, latitude, longitude, businesses, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    // On a parse error the list argument is null rather than empty.
                    dispatchBusinessList(dispatchId, category, latitude, longitude, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchBusinessList(dispatchId, category, latitude, longitude, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                // Array-bodied failures get code 98, distinct from the 99 used for object bodies.
                ApiResponse apiResponse = buildResponse(98, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchBusinessList(dispatchId, category, latitude, longitude, null, apiResponse);
            }
        });
    }

    /**
     * Obtém posições dos táxis
     */
    public void getVtrsPerimeter(int dispatchId, final String latitude, final String longitude, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to getVtrsPerimeter and turns the reply array into MapMarker items, one per
        // element, delivered as a List in the payload with code 1 and a null message. latitude and
        // longitude are echoed only.
        sendRequest("getVtrsPerimeter", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    ApiResponse apiResponse;


                    JSONObject element = null;
                    List<MapMarker> trafficList = new ArrayList<MapMarker>();

                    MapMarker traffic = null;
                    for (int i = 0; i < response.length(); i++)
                    {
                        element = response.getJSONObject(i);
                        traffic = new MapMarker();
                        traffic.setTitle(element.getString("CodTit"));

                        // Coordinates may use a comma as decimal separator, replaced before
                        // parsing: "-23,55" becomes -23.55. A value that still does not parse
                        // throws NumberFormatException and the whole list is dropped for code 80.
                        LatLng orig = new LatLng(Double.parseDouble(element.getString("Lat").replaceAll(",", ".")), Double.parseDouble(element.getString("Lng").replaceAll(",", ".")));
                        traffic.setPosition(orig);
                        traffic.setSnippet(element.getString("Status"));

                        // Status "S" selects the busy marker drawable and any other value the
                        // new-taxi marker; the drawable id is kept in the marker's order field.
                        if (traffic.getSnippet().equals("S"))
                        {
                            traffic.setOrder(R.drawable.marker_taxi_busy);
                        }
                        else
                        {
                            traffic.setOrder(R.drawable.marker_taxi_new);
                        }

                        trafficList.add(traffic);
                    }

                    apiResponse = buildResponse(1, trafficList, Outcome.OK, Result.SUCCESS, null);

                    dispatchTraffic(dispatchId, latitude, longitude, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchTraffic(dispatchId, latitude, longitude, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTraffic(dispatchId, latitude, longitude, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(98, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTraffic(dispatchId, latitude, longitude, apiResponse);
            }
        });
    }

    public void setDispatchTripulado(int dispatchId, final String dispatchCode, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setDispatchTripulado; like getTaxiPost it returns the reply's V string as
        // payload and C as code.
        sendRequest("setDispatchTripulado", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, response.getString("V"), Outcome.OK, Result.SUCCESS, message);

                    dispatchTripulado(dispatchId, dispatchCode, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchTripulado(dispatchId, dispatchCode, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTripulado(dispatchId, dispatchCode, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchTripulado(dispatchId, dispatchCode, apiResponse);
            }
        });
    }

    public void getLastOS(int dispatchId, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to getLastOS. The reply's V value is passed to listeners as the status argument
        // rather than in the payload, which stays null; on every error path status is null.
        sendRequest("getLastOS", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());
                    // Read before the ApiResponse is built, so a missing V discards the
                    // already-read code and message and takes the code-80 path.
                    String dispatchCode = response.getString("V");

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchStatus(dispatchId, dispatchCode, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchStatus(dispatchId, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchStatus(dispatchId, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchStatus(dispatchId, null, apiResponse);
            }
        });
    }

    /**
     * Registers a listener for every request kind; it receives only replies handled after this
     * call.
     */
    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    /**
     * Every request method funnels through here: a POST with content type application/json to
     * apiUrl plus urlPath, on the client chosen by selectClient and with the Context given to the
     * constructor. Being public, it also lets callers post to other endpoints with their own
     * handler, bypassing the listener dispatch.
     */
    public void sendRequest(String urlPath, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        selectClient().post(context, buildUrl(urlPath), entity, "application/json", responseHandler);
    }

    /**
     * Fetches base_url, a slash and fileUrl with a GET and reports the downloaded File, or an
     * error, to listeners keyed by requestName. It uses App.getContext() for the resource and the
     * handler rather than the constructor's context, and base_url rather than api_url.
     */
    public void downloadFile(final String requestName, String fileUrl)
    {
        // When base_url is null nothing is sent and no listener is called.
        if(App.getContext().getString(R.string.base_url) != null)
        {
            // FileAsyncHttpResponseHandler writes the response body to a file it creates with the
            // given Context; the File handed to onSuccess is that file.
            selectClient().get(App.getContext().getString(R.string.base_url) + "/" + fileUrl, new FileAsyncHttpResponseHandler(App.getContext())
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file)
                {
                    // Unlike the JSON handlers, success is reported with code 1 whatever the
                    // content, and failure always with 99 and the throwable's message; the file
                    // passed to onFailure is not forwarded.
                    ApiResponse apiResponse = buildResponse(1, file, Outcome.OK, Result.SUCCESS, null);
                    dispatchFile(requestName, apiResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
                {
                    ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage());
                    dispatchFile(requestName, apiResponse);
                }
            });
        }
    }

    public void setRemoveCreditCard(int dispatchId, final PaymentCard card, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setRemoveCredicard and parses the reply like setCreditCard: code and message
        // keys, and an eStoneCard object turned into a PaymentCard payload, empty when that field
        // is JSON null. The card argument is echoed to onRemoveCreditCard.
        sendRequest("setRemoveCredicard", entity, new JsonHttpResponseHandler()
        {
            /**
             * Chamado na conclusão de uma requisição bem-sucedida.
             *
             * @param response Objeto json de retorno da requisição.
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("code");
                    String message = response.getString("message");
                    JSONObject jsonCard = null;

                    PaymentCard color = new PaymentCard();
                    if (!response.get("eStoneCard").equals(JSONObject.NULL))
                    {
                        jsonCard = response.getJSONObject("eStoneCard");
                        if (jsonCard != null)
                        {
                            color.setBrand(PaymentCard.CardBrand.values()[jsonCard.getInt("creditCardBrand")]);
                            color.setHolderName(jsonCard.getString("creditCardName"));
                            color.setCvv(jsonCard.getString("maskedCreditCardNumber"));
                            color.setToken(jsonCard.getString("userCardIDentifier"));
                        }
                    }

                    ApiResponse apiResponse = buildResponse(responseCode, color, Outcome.OK, Result.SUCCESS, message);

                    dispatchRemoveCreditCard(dispatchId, card, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchRemoveCreditCard(dispatchId, card, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRemoveCreditCard(dispatchId, card, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRemoveCreditCard(dispatchId, card, apiResponse);
            }
        });
    }

    public void setRadio(int dispatchId, final String dispatchCode, final int radioId, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setRadio; this endpoint uses the long layout with code and a non-localized
        // message key, and dispatchCode and radioId are echoed only.
        sendRequest("setRadio", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("code");
                    String message = response.getString("message");

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchRadio(dispatchId, dispatchCode, radioId, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchRadio(dispatchId, dispatchCode, radioId, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRadio(dispatchId, dispatchCode, radioId, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRadio(dispatchId, dispatchCode, radioId, apiResponse);
            }
        });
    }

    public void setCreditCardPayment(int dispatchId, final String dispatchCode, final String cardIdentifier, final String amount, final String note, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setCredicardPayment; the reply has the short layout with C and a localized
        // message, and cardIdentifier, amount and note are echoed only.
        sendRequest("setCredicardPayment", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchCreditCardPayment(dispatchId, dispatchCode, cardIdentifier, amount, note, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchCreditCardPayment(dispatchId, dispatchCode, cardIdentifier, amount, note, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCreditCardPayment(dispatchId, dispatchCode, cardIdentifier, amount, note, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchCreditCardPayment(dispatchId, dispatchCode, cardIdentifier, amount, note, apiResponse);
            }
        });
    }

    public void getBusinessName(int dispatchId, final String businessCode, final String label, final String detail, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to getBusinessName and reports the business name F, the required fields as TEXT
        // ChatMessage items and the W string as payload, with the message fixed to "OK".
        sendRequest("getBusinessName", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    ArrayList<ChatMessage> fields = new ArrayList<ChatMessage>();

                    // C is read as a string and parsed, so "0042" gives 42; a non-numeric C throws
                    // NumberFormatException into the code-80 path.
                    int responseCode = Integer.parseInt(response.getString("C"));
                    String businessName = response.getString("F");

                    JSONArray jsonFields = response.getJSONArray("CamposObrigatorios");
                    if (jsonFields != null)
                    {
                        for (int i = 0; i < jsonFields.length(); i++)
                        {
                            JSONObject jsonField = jsonFields.getJSONObject(i);

                            fields.add(new ChatMessage(jsonField.getInt("Id"), jsonField.getString("Nome"), ChatMessage.Kind.TEXT, jsonField.getString("Valor")));
                        }
                    }

                    ApiResponse apiResponse = buildResponse(responseCode, response.getString("W"), Outcome.OK, Result.SUCCESS, "OK");

                    // The listener's businessCode argument is the parsed code rendered back as
                    // text, "42" in the example above, not the caller's businessCode; the error
                    // paths pass the caller's value instead.
                    dispatchBusiness(dispatchId, String.valueOf(responseCode), label, detail, businessName, fields, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchBusiness(dispatchId, businessCode, label, detail, null, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchBusiness(dispatchId, businessCode, label, detail, null, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchBusiness(dispatchId, businessCode, label, detail, null, null, apiResponse);
            }
        });
    }

    public void setDispatchStatusRenew(int dispatchId, final String dispatchCode, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setDispatchStatusRenew and returns V as payload and C as code, like
        // setDispatchTripulado.
        sendRequest("setDispatchStatusRenew", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, response.getString("V"), Outcome.OK, Result.SUCCESS, message);

                    dispatchStatusRenew(dispatchId, dispatchCode, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchStatusRenew(dispatchId, dispatchCode, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchStatusRenew(dispatchId, dispatchCode, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchStatusRenew(dispatchId, dispatchCode, apiResponse);
            }
        });
    }

    public void getLastCorrida(int dispatchId, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to getLastCorrida and expects an array of ride objects. Entries whose errorNumber
        // is "1" become Customer items and the rest are skipped without notice. Listeners get the
        // rides, a string of their codes and an ApiResponse with code 1 and a null payload.
        sendRequest("getLastCorrida", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    StringBuilder ids = new StringBuilder();
                    ArrayList<Customer> rides = new ArrayList<Customer>();

                    for (int i = 0; i < response.length(); i++)
                    {
                        JSONObject jsonRide = response.getJSONObject(i);
                        if (jsonRide != null && jsonRide.getString("errorNumber").equals("1"))
                        {
                            Customer ride = new Customer();
                            // "-1" is the label default, replaced only when the entry has
                            // flgStatus.
                            ride.setLabel("-1");
                            ride.setCode(jsonRide.getString("corridaId"));
                            ride.setRg(jsonRide.getString("address"));
                            ride.setCpf(jsonRide.getString("addressNumber"));
                            ride.setNumber(jsonRide.getString("neighborhood"));
                            ride.setComplementNumber(jsonRide.getString("city"));
                            ride.setReference(jsonRide.getString("reference"));
                            ride.setWarning(jsonRide.getString("solicityDate"));
                            ride.setValue(jsonRide.getString("previsionDate"));
                            ride.setExtra3(jsonRide.getString("erro"));
                            ride.setName(jsonRide.getString("errorNumber"));
                            ride.setCity(jsonRide.getString("prog"));
                            // rating is read as an int into setStatus; a non-integer value throws
                            // and drops the whole list.
                            ride.setStatus(jsonRide.getInt("rating"));
                            ride.setCardBrand(jsonRide.getString("formapgto"));
                            ride.setCardSecurityCode(jsonRide.getString("avaliacaoMedia"));
                            ride.setConfig(new Labels(jsonRide.getString("destiny")));

                            if (jsonRide.has("flgStatus"))
                            {
                                ride.setLabel(jsonRide.getString("flgStatus"));
                            }

                            // lat and lng are treated as a pair: the presence of lat alone
                            // decides, so an entry with lat but no lng throws.
                            if (jsonRide.has("lat"))
                            {
                                ride.setAmount(jsonRide.getString("lat"));
                                ride.setLimit(jsonRide.getString("lng"));
                            }

                            // Each code is prefixed with a comma, so codes 10 and 11 give ",10,11"
                            // and no rides give an empty string; consumers must skip the leading
                            // comma.
                            ids.append("," + ride.getCode());
                            rides.add(ride);
                        }
                    }

                    ApiResponse apiResponse = buildResponse(1, null, Outcome.OK, Result.SUCCESS, "OK");

                    dispatchDispatch(dispatchId, rides, ids.toString(), apiResponse);
                }
                catch (Exception ex)
                {
                    // This method uses 81 for a parsing exception where the other methods use 80.
                    ApiResponse apiResponse = buildResponse(81, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchDispatch(dispatchId, null, null, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchDispatch(dispatchId, null, null, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(98, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchDispatch(dispatchId, null, null, apiResponse);
            }
        });
    }

    public void setChangeCreditCard(int dispatchId, final String dispatchCode, final String cardIdentifier, final String paymentForm, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setChangeCredicard; the reply mixes the layouts, with the code under code and
        // the message under the lowercased language key, as in getParameters.
        sendRequest("setChangeCredicard", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("code");
                    String message = response.getString(getLanguageSuffix().toLowerCase());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchChangeCreditCard(dispatchId, dispatchCode, cardIdentifier, paymentForm, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchChangeCreditCard(dispatchId, dispatchCode, cardIdentifier, paymentForm, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchChangeCreditCard(dispatchId, dispatchCode, cardIdentifier, paymentForm, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchChangeCreditCard(dispatchId, dispatchCode, cardIdentifier, paymentForm, apiResponse);
            }
        });
    }

    public void setRemoveDispatch(int dispatchId, final String dispatchCode, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to setRemoveDispatch; short layout with C and the localized message, and no
        // payload.
        sendRequest("setRemoveDispatch", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("C");
                    String message = response.getString(getLanguageSuffix());

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);

                    dispatchRemoveDispatch(dispatchId, dispatchCode, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchRemoveDispatch(dispatchId, dispatchCode, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRemoveDispatch(dispatchId, dispatchCode, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchRemoveDispatch(dispatchId, dispatchCode, apiResponse);
            }
        });
    }

    public void sendLocationToEmail(int dispatchId, final String dispatchCode, final String email, final String senderName, JSONObject requestParams)
    {
        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(requestParams.toString().getBytes("UTF-8"));
        }
        catch (Exception ex)
        {

        }

        // Posts to SendLocationToEmail; email and senderName are echoed to listeners only, and the
        // reply uses the code and message keys with no localization.
        sendRequest("SendLocationToEmail", entity, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    int responseCode = response.getInt("code");
                    String message = response.getString("message");

                    ApiResponse apiResponse = buildResponse(responseCode, null, Outcome.OK, Result.SUCCESS, message);
                    dispatchLocationEmail(dispatchId, dispatchCode, email, senderName, apiResponse);
                }
                catch (Exception ex)
                {
                    ApiResponse apiResponse = buildResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage());

                    dispatchLocationEmail(dispatchId, dispatchCode, email, senderName, apiResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                ApiResponse apiResponse = buildResponse(97, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchLocationEmail(dispatchId, dispatchCode, email, senderName, apiResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);

                ApiResponse apiResponse = buildResponse(99, null, Outcome.ERROR, Result.FALILURE, error.getMessage());
                dispatchLocationEmail(dispatchId, dispatchCode, email, senderName, apiResponse);
            }
        });
    }
}
