/*
 * Wraps the Taxion backend's HTTP endpoints. Each public request method turns a JSONObject into a
 * request body and posts it through postBytes or postEntity to baseUrl plus an endpoint path. The
 * reply is turned into an ApiResponse by createResponse. Results reach callers only through the
 * registered ApiListener objects: each request feeds one notify helper, and that helper loops over
 * the listener list. Callers match a reply to its request by the id and action they passed in, so
 * listeners must be added before a request is sent. The two HTTP clients and baseUrl are static,
 * so all instances share them.
 */
package br.com.telletec.taxion.api;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager.LoginType;
import br.com.telletec.taxion.model.AccountCallback.AccountAction;
import br.com.telletec.taxion.model.Order;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.ApiResponse.Outcome;
import br.com.telletec.taxion.model.ApiResponse.Result;
import br.com.telletec.taxion.model.Session.Status;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.ui.App;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxionApi extends AsyncHttpClient {
    /**
     * Shared by every instance; the static block creates them and each constructor resets their
     * timeout.
     */
    public static AsyncHttpClient syncClient;
    public static AsyncHttpClient asyncClient;
    /**
     * Static, so constructing a second instance overwrites the URL used by all existing instances;
     * it is set from the api_url resource.
     */
    private static String baseUrl;
    /**
     * Notified in insertion order. addListener does no duplicate check, so a listener added twice
     * gets every callback twice, and this class offers no way to remove one.
     */
    private List<ApiListener> listeners;

    /**
     * Passed to every post call; the constructor also uses it once to read api_url.
     */
    private Context context;

    /**
     * Builds the single object every listener callback receives. In the JSON handlers, 97 means
     * the failure came with no JSON object body (for example a timeout or a non-JSON error page),
     * 99 means the error body was a JSON object, and 80 means reading a successful reply threw.
     * Any other code comes from the server's C field or is chosen per request. Result.FALILURE
     * marks that no usable HTTP reply arrived, while a parse error keeps Result.SUCCESS with
     * Outcome.ERROR.
     */
    private ApiResponse createResponse(int code, Object payload, Outcome outcome, Result result, String message) {
        ApiResponse r = new ApiResponse();
        r.setCode(code);
        r.setPayload(payload);
        r.setOutcome(outcome);
        r.setResult(result);
        r.setMessage(message);
        return r;
    }

    /**
     * The notify helpers run on the thread that delivers the HTTP callback, which is the
     * requesting thread for both clients. A listener that throws inside one of the onSuccess try
     * blocks below lands in that block's catch, which notifies every listener again with code 80,
     * so earlier listeners can see two results for one id.
     */
    private void notifyListeners(int id, AccountAction action, LoginType type, User user, ApiResponse response) {
        for (ApiListener l : this.listeners) {
            l.onResultWithLogin(id, action, type, user, response);
        }
    }

    private void notifyListenersWithFacebook(int id, AccountAction action, User user, com.facebook.CallbackManager facebook, ApiResponse response) {
        for (ApiListener l : this.listeners) {
            l.onResultWithFacebook(id, action, user, facebook, response);
        }
    }

    private void notifyListenersSimple(int id, AccountAction action, ApiResponse response) {
        for (ApiListener l : this.listeners) {
            l.onResultSimple(id, action, response);
        }
    }

    private void notifyListenersWithData(int id, AccountAction action, Object data, ApiResponse response) {
        for (ApiListener l : this.listeners) {
            l.onResultWithData(id, action, data, response);
        }
    }

    private void notifyListenersOnly(int id, ApiResponse response) {
        for (ApiListener l : this.listeners) {
            l.onResultOnly(id, response);
        }
    }

    static {
        // Runs once per class load, so both clients exist before any constructor sets their
        // timeout.
        syncClient = new SyncHttpClient();
        asyncClient = new AsyncHttpClient();
    }

    public TaxionApi(Context context) {
        this.listeners = new ArrayList();
        this.context = context;
        TaxionApi.baseUrl = context.getString(R.string.api_url);
        // Timeout in milliseconds (22000 = 22 s), reapplied to the shared clients on every
        // construction.
        TaxionApi.syncClient.setTimeout(22000);
        TaxionApi.asyncClient.setTimeout(22000);
    }

    // Threads without a Looper cannot use the async client
    private static AsyncHttpClient selectClient() {
        // With the sync client, post blocks and the handler's callbacks, and therefore the
        // listeners, run before the request method returns; with the async client, the request
        // method returns first.
        if (Looper.myLooper() == null) {
            return TaxionApi.syncClient;
        }
        return TaxionApi.asyncClient;
    }

    /**
     * Plain concatenation with no separator added, so api_url must already end with whatever joins
     * it to a path such as getToken.
     */
    private String buildUrl(String end) {
        return TaxionApi.baseUrl + end;
    }

    /**
     * Picks which localized description field of a reply to read as the message: language en gives
     * D1, es gives D2, and any other language, or a missing device or language, gives D. If the
     * reply lacks the chosen key, getString throws and the request reports code 80.
     */
    private String getDescriptionKey() {
        if (App.getSettings().getDevice() != null && App.getSettings().getDevice().getLanguage() != null) {
            switch (App.getSettings().getDevice().getLanguage()) {
                case en: {
                    return "D1";
                }
                case es: {
                    return "D2";
                }
                default: {
                    return "D";
                }
            }
        } else {
            return "D";
        }
    }

    /**
     * Asks the getToken endpoint for a token and hands the result, with the caller's user and
     * Facebook CallbackManager, to onResultWithFacebook.
     */
    public void authorize(final int id, final AccountAction action, final User user, final com.facebook.CallbackManager facebook) {
        // Set before sending; nothing in this class moves the status out of AUTHORIZING, so the
        // listener has to do that.
        App.getSettings().setStatus(Status.AUTHORIZING);
        // The entity is null, so the POST carries no body.
        postEntity("getToken", null, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithFacebook(id, action, user, facebook, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithFacebook(id, action, user, facebook, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A V text of "null" or "-1" means no token: the listener gets code -1 with
                    // Outcome.ERROR. Any other V text is passed on as the token payload with code
                    // 0.
                    if (response.getString("V").equals("null") || response.getString("V").equals("-1")) {
                        // The message here is always read from D, not from the language-dependent
                        // key used by the other requests.
                        TaxionApi.this.notifyListenersWithFacebook(id, action, user, facebook, TaxionApi.this.createResponse(-1, null, Outcome.ERROR, Result.SUCCESS, response.getString("D")));
                        return;
                    }
                    TaxionApi.this.notifyListenersWithFacebook(id, action, user, facebook, TaxionApi.this.createResponse(0, response.getString("V"), Outcome.OK, Result.SUCCESS, "OK"));
                } catch (Exception ex) {
                    // Reached when V or D is missing or a listener throws; the result is code 80
                    // with the exception text.
                    TaxionApi.this.notifyListenersWithFacebook(id, action, user, facebook, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Sends a new-user record to newUserPost2 and reports through onResultWithData, with the
     * passed user as the data.
     */
    public void postNewUser(final int id, final AccountAction action, final User user, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            // UTF-8 bytes of the JSON text. Any exception is swallowed and leaves dataObj null, so
            // a null data argument (whose toString call throws) still sends a request, just with
            // no body.
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        postBytes("newUserPost2", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // C is passed through unchanged with Outcome.OK whatever its value, so the
                    // listener must read the code to tell acceptance from rejection.
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(code, null, Outcome.OK, Result.SUCCESS, message));
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Posts to accountValidatePost and echoes the caller's object back as the data of
     * onResultWithData.
     */
    public void validateAccount(final int id, final AccountAction action, final Object object, JSONObject data) {
        StringEntity dataObj = null;
        try {
            // Built from the JSON string without an explicit charset, unlike the UTF-8 byte
            // bodies. Only UnsupportedEncodingException is caught, so a null data argument throws
            // NullPointerException out of this method before any request is made.
            dataObj = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException ex) {
        }
        postEntity("accountValidatePost", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(code, null, Outcome.OK, Result.SUCCESS, message));
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Requests a new access code; the caller's value string is echoed back as the data, and the
     * reply is reduced to C plus the localized description.
     */
    public void getNewAccessCode(final int id, final AccountAction action, final String value, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        postBytes("getNewAccessCode", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(code, null, Outcome.OK, Result.SUCCESS, message));
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Fetches startup parameters as plain text and reports through onResultOnly, which carries no
     * action.
     */
    public void getStartupParameters(final int id, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        postBytes("GetStartupParameters", dataObj, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Every double quote is removed, not only the enclosing pair. For example, a body
                // of "abc" in quotes becomes abc. Success always reports code 1.
                TaxionApi.this.notifyListenersOnly(id, TaxionApi.this.createResponse(1, responseString.replace("\"", ""), Outcome.OK, Result.SUCCESS, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This text handler has a single failure path, so transport failures report code
                // 99 here rather than 97.
                TaxionApi.this.notifyListenersOnly(id, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }
        });
    }

    /**
     * Listeners added after a request is sent still receive its result if they are in place when
     * the reply arrives, because the list is read at notify time.
     */
    public void addListener(ApiListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Both post helpers send with the content type application/json through the client chosen for
     * the current thread; they differ only in the entity type they accept.
     */
    public void postBytes(String path, ByteArrayEntity data, AsyncHttpResponseHandler handler) {
        selectClient().post(this.context, buildUrl(path), data, "application/json", handler);
    }

    public void postEntity(String path, StringEntity data, AsyncHttpResponseHandler handler) {
        selectClient().post(this.context, buildUrl(path), data, "application/json", handler);
    }

    /**
     * Logs in through loginWithName. On C = 1 it builds a fresh User and an Order from the reply
     * and sends both through onResultWithLogin; other codes echo the caller's user back.
     */
    public void login(JSONObject data, final int id, final AccountAction action, final LoginType type, final User user) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        // Unlike authorize, this sets the last status rather than the current one.
        App.getSettings().setLastStatus(Status.AUTHORIZING);
        postBytes("loginWithName", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    // The message is read before the code is checked, so a reply missing the
                    // localized description key fails with code 80 even when C is 1.
                    String message = response.getString(TaxionApi.this.getDescriptionKey());

                    // if login was success
                    if (code == 1) {
                        // Name, email and cellphone come from the reply; password, token and
                        // Facebook id come from the caller's user, so a null user makes this
                        // branch throw and report code 80.
                        User rUser = new User();
                        rUser.setName(response.getString("Name"));
                        rUser.setEmail(response.getString("Email"));
                        // The password, token and Facebook id are not in the response, so they are
                        // copied from the user passed in.
                        rUser.setPassword(user.getPassword());
                        rUser.setCellphone(response.getString("Cellphone"));
                        rUser.setToken(user.getToken());
                        rUser.setFacebookId(user.getFacebookId());

                        Order rOrder = new Order();
                        // The CP object supplies most Order fields. Every key read here must be
                        // present with a compatible type, or the whole login reports code 80 with
                        // no partial result.
                        JSONObject cp = response.getJSONObject("CP");
                        rOrder.setName(cp.getString("apiKey"));
                        rOrder.setCount(cp.getInt("obrigaAtualizacao"));
                        rOrder.setDescription(cp.getString("parametros"));
                        rOrder.setSequence(cp.getInt("tempoViatura"));
                        rOrder.setLatitude(cp.getDouble("valorKm"));
                        rOrder.setLongitude(cp.getDouble("valorKm2"));
                        rOrder.setWeight(cp.getDouble("formulaKM"));
                        rOrder.setHeight(cp.getDouble("bandeirada"));
                        rOrder.setWidth(cp.getDouble("bandeirada2"));
                        rOrder.setDepth(cp.getDouble("valorMin"));
                        rOrder.setNotes(cp.getString("versaoAndroid"));
                        rOrder.setTotal(cp.getDouble("valorHora"));

                        // P is read as a string and parsed. A value of "12" gives 12 pieces, while
                        // a non-numeric value throws NumberFormatException and the login reports
                        // code 80.
                        rOrder.setPieces(Integer.parseInt(response.getString("P")));
                        rOrder.setStock(response.getInt("PP"));
                        rOrder.setPlate(response.getString("B"));

                        rOrder.setPrice(cp.getDouble("bandeiradaExecutivo"));
                        rOrder.setDiscount(cp.getDouble("valorKmExecutivo"));
                        rOrder.setTax(cp.getDouble("offType"));

                        // CL is optional; without it the order's options keep whatever the new
                        // Order starts with.
                        if (response.has("CL")) {
                            JSONArray paymentCards = response.getJSONArray("CL");

                            if (paymentCards != null) {
                                for (int i = 0; i < paymentCards.length(); i++) {
                                    JSONObject card = paymentCards.getJSONObject(i);
                                    PaymentCard pCard = new PaymentCard();
                                    // creditCardBrand is used as an ordinal into
                                    // CardBrand.values(), so a number outside that enum's range
                                    // throws and the whole login reports code 80.
                                    pCard.setBrand(PaymentCard.CardBrand.values()[card.getInt("creditCardBrand")]);
                                    pCard.setHolderName(card.getString("creditCardName"));
                                    pCard.setCvv(card.getString("maskedCreditCardNumber"));
                                    pCard.setToken(card.getString("userCardIDentifier"));
                                    rOrder.getOptions().add(pCard);
                                }
                            }
                        }
                        // The payload is the built Order and the user argument is the rebuilt
                        // User; the message is fixed to OK rather than the server description.
                        TaxionApi.this.notifyListeners(id, action, type, rUser, TaxionApi.this.createResponse(code, rOrder, Outcome.OK, Result.SUCCESS, "OK"));
                    } else if (code == 10) {
                        // Code 10 passes the reply's E string as the payload, still with
                        // Outcome.OK.
                        TaxionApi.this.notifyListeners(id, action, type, user, TaxionApi.this.createResponse(code, response.getString("E"), Outcome.OK, Result.SUCCESS, "OK"));
                    } else {
                        // Any other code is an error carrying the server message. The payload is
                        // Integer 1 only for code 0 with a non-null token on the caller's user;
                        // for example, code 0 with no token, or code 5, gives a null payload.
                        TaxionApi.this.notifyListeners(id, action, type, user, TaxionApi.this.createResponse(code, (code == 0 && user.getToken() != null) ? 1 : null, Outcome.ERROR, Result.SUCCESS, message));
                    }
                } catch (Exception ex) {
                    TaxionApi.this.notifyListeners(id, action, type, user, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListeners(id, action, type, user, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListeners(id, action, type, user, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }
        });
    }

    /**
     * Posts a logout. The JSON handler is used only when waitResponse is true, and it reports
     * through onResultSimple.
     */
    public void logoutSession(JSONObject data, boolean waitResponse, final int id, final AccountAction action) {
        StringEntity dataObj = null;
        try {
            // As in validateAccount, a null data argument throws NullPointerException from this
            // method before any request is made.
            dataObj = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException ex) {
        }
        // With waitResponse false the reply is dropped, so listeners never hear about this
        // logout, success or failure.
        if (!waitResponse) {
            postEntity("logoutSessionPost", dataObj, new BlackholeHttpResponseHandler());
        } else {
            postEntity("logoutSessionPost", dataObj, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    TaxionApi.this.notifyListenersSimple(id, action, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    TaxionApi.this.notifyListenersSimple(id, action, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // The reply body is not inspected: any JSON object reply counts as a
                        // successful logout with code 0.
                        TaxionApi.this.notifyListenersSimple(id, action, TaxionApi.this.createResponse(0, null, Outcome.OK, Result.SUCCESS, "OK"));
                    } catch (Exception ex) {
                        TaxionApi.this.notifyListenersSimple(id, action, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Sends user changes to setUserUpdate; on success the payload is the reply's V string
     * alongside C and the localized message.
     */
    public void updateUser(final int id, final AccountAction action, final User user, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        postBytes("setUserUpdate", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    // V is required: a reply with C and a description but no V reports code 80.
                    TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(code, response.getString("V"), Outcome.OK, Result.SUCCESS, message));
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, user, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Confirms a user update through setValidateUserUpdate and echoes the caller's object back as
     * the data.
     */
    public void validateUserUpdate(final int id, final AccountAction action, final Object object, JSONObject data) {
        StringEntity dataObj = null;
        try {
            dataObj = new StringEntity(data.toString());
        } catch (UnsupportedEncodingException ex) {
        }
        postEntity("setValidateUserUpdate", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(code, null, Outcome.OK, Result.SUCCESS, message));
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, object, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Starts password recovery; the caller's value is echoed back as the data.
     */
    public void recoverPassword(final int id, final AccountAction action, final String value, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        postBytes("recoveryUserPasswordPost", dataObj, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(99, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("C");
                    String message = response.getString(TaxionApi.this.getDescriptionKey());
                    // For C = 1 the message is replaced with OK; any other code keeps the server's
                    // localized description. Both use Outcome.OK.
                    if (code == 1) {
                        TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(1, null, Outcome.OK, Result.SUCCESS, "OK"));
                    } else {
                        TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(code, null, Outcome.OK, Result.SUCCESS, message));
                    }
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, value, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Registers a device token. The handler reads raw bytes because the reply is a bare JSON
     * boolean or string rather than an object; the data argument of every callback is null.
     */
    public void updateDeviceToken(final int id, final AccountAction action, final String token, JSONObject data) {
        ByteArrayEntity dataObj = null;
        try {
            dataObj = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        // This handler has one failure path, so every failure reports code 97.
        postBytes("setUpdateDeviceToken", dataObj, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                TaxionApi.this.notifyListenersWithData(id, action, null, TaxionApi.this.createResponse(97, null, Outcome.ERROR, Result.FALILURE, throwable.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                try {
                    // Decoded with the platform default charset. A null body makes this throw,
                    // which is reported as code 80.
                    String jsonStr = new String(responseBytes);
                    String result = jsonStr.replace("\"", "");
                    // After quotes are stripped, only the exact text true counts as success; then
                    // the payload is the token that was sent. Any other text, such as false or
                    // True, gives code 0 with Outcome.ERROR.
                    if (result.equals("true")) {
                        TaxionApi.this.notifyListenersWithData(id, action, null, TaxionApi.this.createResponse(1, token, Outcome.OK, Result.SUCCESS, "OK"));
                    } else {
                        TaxionApi.this.notifyListenersWithData(id, action, null, TaxionApi.this.createResponse(0, null, Outcome.ERROR, Result.SUCCESS, "Falha"));
                    }
                } catch (Exception ex) {
                    TaxionApi.this.notifyListenersWithData(id, action, null, TaxionApi.this.createResponse(80, null, Outcome.ERROR, Result.SUCCESS, ex.getMessage()));
                }
            }
        });
    }

    /**
     * Each request method uses exactly one callback: onResultWithLogin for login, onResultWithFacebook for
     * authorize, onResultSimple for logout, onResultOnly for startup parameters, and
     * onResultWithData for the rest. Listeners must implement all five.
     */
    public interface ApiListener {
        /**
         * Receives the login result. On code 1 the user is the rebuilt User and the payload an
         * Order; otherwise the user is the one passed to login.
         */
        void onResultWithLogin(int id, AccountAction action, LoginType type, User user, ApiResponse response);

        /**
         * Receives the authorize result; on code 0 the payload is the token text.
         */
        void onResultWithFacebook(int id, AccountAction action, User user, com.facebook.CallbackManager facebook, ApiResponse response);

        /**
         * Called only for logouts sent with waitResponse true.
         */
        void onResultSimple(int id, AccountAction action, ApiResponse response);

        /**
         * The data is the user, object or value that was passed to the request, or null for device
         * token updates.
         */
        void onResultWithData(int id, AccountAction action, Object data, ApiResponse response);

        /**
         * On success the payload is the quote-stripped startup text with code 1.
         */
        void onResultOnly(int id, ApiResponse response);
    }
}
