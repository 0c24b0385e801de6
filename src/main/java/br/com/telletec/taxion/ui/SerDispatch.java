/*
 * Polls a ride's status through TaxiRequestManager and passes the results to one bound client.
 * onStartCommand reads the token, the ride id and messageId from the "SerDisp" preferences, stops
 * and discards earlier workers, and starts a DispatchWorker. The worker's listener forwards
 * status, messages and stop notices to the listener set with setListener. The worker's first
 * request asks for the stored ride, or for the last one when no id is stored. Each reply either
 * stops the service or waits 5 or 10 seconds and sends the next request. Polling is therefore a
 * request/reply chain that ends on a final label, an error status or stopWorker.
 */
package br.com.telletec.taxion.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.ServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Serviço que consulta periodicamente o status de uma corrida
 */
public class SerDispatch extends Service {

    //region Tipos
    public enum MessageType {MESSAGE};
    //endregion

    //region Constantes
    public static final String
            sendAction = "br.com.telletec.taxion."+AppContextHolder.getContext().getString(R.string.code_business)+".send";
    private final String tag = SerDispatch.class.getSimpleName();
    //endregion

    //region Eventos
    public interface StatusListener {
        /**
         * onStopped comes from a successful onResultOther reply, onStatus carries each polled
         * ride, and onMessage carries a server text with a flag marking it as a warning.
         */
        void onStopped();
        void onStatus(Customer ride);
        void onMessage(String message, boolean warning);
    }
    //endregion

    //region Ferramentas
    private List<StatusListener> listeners = new ArrayList<StatusListener>();
    //endregion

    //region Binder
    public class LocalBinder extends Binder {
        /**
         * Returns the running service so a bound client can call setListener on it directly.
         */
        SerDispatch getService() {
            return SerDispatch.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    //endregion

    //region Estado
    private boolean running = false;
    /**
     * Clears the list first, so at most one client receives events.
     */
    public void setListener(StatusListener l) {
        this.listeners.clear();
        this.listeners.add(l);
    }
    public boolean isRunning() {
        return running;
    }
    //endregion

    //region Parâmetros
    private String token, corridaId;
    /**
     * Reread from preferences on every onStartCommand and handed to the new worker.
     */
    private long messageId;
    //endregion

    //region Workers
    class DispatchWorker extends Thread {
        //region Parâmetros
        private String
                corridaId;
        private long messageId;
        /**
         * lastStatus is the label from the previous successful reply, or "" when that reply had no
         * ride. It stays null until the first success, so the first reply never raises the alert.
         * lastSignature holds the previous ride's document for change detection.
         */
        private String lastStatus,lastSignature;
        private List<StatusListener> listeners = new ArrayList<StatusListener>();
        /**
         * active is cleared by stopWorker. saved records that the first storeValue rule below has
         * run.
         */
        private boolean active = true, saved;
        //endregion

        //region Ferramentas
        private TaxiRequestManager repository;
        //endregion

        //region Construtor
        public DispatchWorker(Context context, String token, String corridaId, long messageId) {
            // The thread is named after the ride id. The constructor only installs the reply
            // callback through startPolling; the first request waits until run.
            super("WorkerDispatch-" + corridaId);
            this.corridaId = corridaId;
            this.messageId = messageId;
            this.saved = false;
            repository = new TaxiRequestManager(context);
            repository.setToken(token);
            startPolling();
        }
        //endregion

        //region Broadcasters
        private void broadcastStatus(Customer ride) {
            for (StatusListener l: listeners)
                l.onStatus(ride);
        }

        private void broadcastMessage(String text, boolean warning) {
            for (StatusListener l: listeners)
                l.onMessage(text, warning);
        }
        //endregion

        //region Listeners
        private void startPolling() {
            repository.setListener(new ServiceCallback() {
                @Override
                public void onResultStatus(ServiceResult status) {

                }

                @Override
                public void onResultCode(ServiceResult status, int code) {

                }

                @Override
                public void onResultData(ServiceResult status, Object data) {
                }

                @Override
                public void onResultMessage(ServiceResult status, String message) {
                    Log.i(tag, "onGetInfoDispatch: " + message + "|" + status);
                    Customer ride=null;
                    try{
                        // Once stopWorker has run, the next reply that arrives ends here
                        // instead of polling again.
                        if (!active) {
                            return;
                        }
                        switch (status) {
                            case SUCCESS:
                                ride = repository.loadRide(message);
                                Log.i(tag, "onGetInfoDispatch: " + (ride!=null?ride.getLabel():null)+"|"+lastStatus);
                                broadcastStatus(ride);
                                // The alert fires only on a transition into "T". For example,
                                // previous "A" and current "T" sends ALERT_DISPATCH to this
                                // package; a previous "T" or null sends nothing.
                                if(ride!=null&&ride.getLabel().equals("T")&&lastStatus!=null&&!lastStatus.equals("T")){
                                    sendBroadcast(new Intent("ALERT_DISPATCH").setPackage(getPackageName()));
                                }
                                lastStatus=ride!=null?ride.getLabel():"";
                                // After a first store, a non-empty document that differs from the
                                // previous reply's triggers another storeValue with the ride code
                                // and zip code.
                                if(saved&&ride!=null&&ride.getDocument()!=null&&!ride.getDocument().equals("")&&!ride.getDocument().equals(lastSignature)){
                                    repository.storeValue(ride.getCode(),ride.getZipCode());
                                }
                                // The first store needs a configured reference and a zip code
                                // other than the text "null". While the ride's photo is null, this
                                // store repeats on every reply.
                                if(ride!=null&&App.getSettings().getSettings().getReference()!=null&&!ride.getZipCode().equals("null")&&(!saved||ride.getPhoto()==null)){
                                    saved=true;
                                    repository.storeValue(ride.getCode(),ride.getZipCode());
                                }
                                if(ride!=null){
                                    lastSignature=ride.getDocument();
                                }
                                // Labels Q, C and Z ask the service to stop, and returning here
                                // skips the next request.
                                if(ride!=null&&(ride.getLabel().equals("Q")||ride.getLabel().equals("C")||ride.getLabel().equals("Z"))){
                                    stopSelf();
                                    return;
                                }
                                break;
                            case SESSION_EXPIRED:
                                stopSelf();
                                return;
                            case OS_NOT_FOUND:
                                stopSelf();
                                return;
                            case NEW_FIND:
                                // NEW_FIND sends a new request at once, without the delay, using
                                // the id read from this reply.
                                messageId = repository.getDispatchId(message);
                                repository.getInfoDispatch(-1,message,messageId,false);
                                return;
                            default:
                                stopSelf();
                                return;
                        }
                        try {
                            // Delay before the next poll: 5 s while there is no ride or the label
                            // is A or T, and 10 s for any other label. The sleep blocks the thread
                            // delivering this reply. The reply message itself is then passed as
                            // the ride argument of the next request.
                            if(ride==null||ride.getLabel().equals("A")||ride.getLabel().equals("T")){
                                Thread.sleep(5000);
                            }else {
                                Thread.sleep(10000);
                            }
                            messageId = repository.getDispatchId(message);
                            repository.getInfoDispatch(-1,message,messageId,false);
                        } catch (Exception ex) {}
                    }catch (Exception ex){
                        // An exception while handling a reply is logged, and no further request is
                        // sent, so polling stops.
                        Log.i(tag, "onGetInfoDispatch - Exception: " + ex.getMessage());
                    }
                }

                @Override
                public void onResultMessages(ServiceResult status, String message, String message2) {
                    Log.i(tag, "onGetLastOS: " + message + "|" + status);
                    if (!active) {
                        return;
                    }

                    // On SUCCESS it switches to polling the ride identified by the reply. Every
                    // other status passes message2, when present, to the client, flagged as a
                    // warning for SESSION_EXPIRED and OS_NOT_FOUND, and then stops the service.
                    switch (status) {
                        case SUCCESS:
                            messageId = repository.getDispatchId(message);
                            repository.getInfoDispatch(-1,message,messageId,false);
                            break;
                        case SESSION_EXPIRED:
                            if(message2!=null) {
                                broadcastMessage(message2, true);
                            }
                            stopSelf();
                            break;
                        case OS_NOT_FOUND:
                            if(message2!=null) {
                                broadcastMessage(message2, true);
                            }
                            stopSelf();
                            break;
                        default:
                            if(message2!=null) {
                                broadcastMessage(message2, false);
                            }
                            stopSelf();
                            break;
                    }
                }

                @Override
                public void onResultList(ServiceResult status, ArrayList<Option> items) {

                }

                @Override
                public void onResultItems(ServiceResult status, List<MapMarker> items) {
                }

                @Override
                public void onResultFlag(ServiceResult status, boolean ok) {
                    // Obtém a seqüência do dispatch
                    messageId = repository.getDispatchId(corridaId);
                    // The broadcast carries type MESSAGE. Unlike ALERT_DISPATCH, it is not limited
                    // to this package.
                    sendMessageBroadcast();
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onResultCancel(ServiceResult status) {

                }

                @Override
                public void onResultPayload(ServiceResult status, Object payload) {

                }

                @Override
                public void onResultText(ServiceResult status, String text) {

                }

                @Override
                public void onResultTextPair(ServiceResult status, String primary, String secondary) {

                }

                @Override
                public void onResultOk(ServiceResult status) {

                }

                @Override
                public void onResultValue(ServiceResult status, Object obj) {

                }

                @Override
                public void onResultNotFound(ServiceResult status) {

                }

                @Override
                public void onResultDetail(ServiceResult status, Object obj) {

                }

                @Override
                public void onResultExpired(ServiceResult status) {

                }

                @Override
                public void onResultExpiredDetail(ServiceResult status, Object obj) {

                }

                @Override
                public void onResultNew(ServiceResult status) {

                }

                @Override
                public void onResultNewDetail(ServiceResult status, Object obj) {

                }

                @Override
                public void onResultOther(ServiceResult status) {
                    // notifyStopped resolves to the service's method, so it reaches the service
                    // listener directly rather than going through the worker's list.
                    if (status == ServiceResult.SUCCESS)
                        notifyStopped();
                }

                @Override
                public void onResultOtherDetail(ServiceResult status, Object obj) {

                }

                @Override
                public void onResultExtra(ServiceResult status, Object extra) {

                }
            });
        }
        //endregion

        //region Notificadores
        private void sendMessageBroadcast() {
            Intent intent = new Intent(sendAction);
            intent.putExtra("type", MessageType.MESSAGE);
            sendBroadcast(intent);
        }
        //endregion

        //region Métodos públicos
        public void stopWorker() {
            // A request already in flight still gets its reply. That reply sees active as false
            // and ends without polling again.
            repository.setCancelled(true);
            active = false;
        }

        public void setListener(StatusListener l) {
            // Replaces any earlier listener, so each worker forwards to one target, the one set by
            // startWorker.
            this.listeners.clear();
            this.listeners.add(l);
        }
        //endregion

        //region Running
        @Override
        public void run() {
            // The first request uses the stored ride id and messageId; the replies to it continue
            // the loop in the callbacks above.
            if (corridaId != null) {
                repository.getInfoDispatch(-1,corridaId, messageId,false);
            } else {
                // Se não receber o ID, obtém as informações a partir do último dispatch do usuário
                // logado
                repository.getLastOS(-1,false);
            }
        }
        //endregion
    }
    //endregion

    //region Workers
    private List<DispatchWorker> workers = new ArrayList<DispatchWorker>();
    //endregion

    //region Métodos privados
    private void broadcastStatus(Customer ride) {
        for (StatusListener l: listeners)
            l.onStatus(ride);
    }

    private void broadcastMessage(String text, boolean warning) {
        for (StatusListener l: listeners)
            l.onMessage(text, warning);
    }

    private void startWorker() {
        // Takes the last element, so it must follow workers.add. It wires that worker's events
        // through to the service's own listener.
        DispatchWorker w = workers.get(workers.size() - 1);
        w.setListener(new StatusListener() {
            @Override
            public void onStopped() {
                notifyStopped();
            }

            @Override
            public void onStatus(Customer ride) {
                broadcastStatus(ride);
            }

            @Override
            public void onMessage(String text, boolean warning) {
                broadcastMessage(text, warning);
            }
        });
    }

    private void stopWorkers() {
        // Marks every worker inactive and then forgets them. The threads are not joined; a reply
        // already in flight ends on its own when it sees active is false.
        for (DispatchWorker worker: workers)
            worker.stopWorker();
        workers.clear();
    }

    private void notifyStopped() {
        for (StatusListener l: listeners)
            l.onStopped();
    }
    //endregion

    //region Serviço
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Log.i(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");
        // Workers are stopped before running is cleared.
        stopWorkers();
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, "onStartCommand");
        SharedPreferences pref = getSharedPreferences("SerDisp", MODE_PRIVATE);
        // Recupera o token do usuário
        token = pref.getString("token", null);

        // Recupera o id do dispatchService
        corridaId = pref.getString("corridaId", null);

        // Read as an int and widened to long for the worker.
        messageId = pref.getInt("messageId", 0);
        // A repeated start stops the previous loop and replaces it instead of adding a second one.
        stopWorkers();
        workers.add(new DispatchWorker(getApplicationContext(), token, corridaId, messageId));
        workers.get(workers.size() - 1).start();
        startWorker();
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion
}
