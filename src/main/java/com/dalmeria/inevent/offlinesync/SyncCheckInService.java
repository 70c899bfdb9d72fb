/*
 * Uploads locally stored pending requests whose sended flag is false, one at a time through
 * EventBus. onHandleIntent registers the service as a subscriber, loads the unsent rows, shows an
 * ongoing notification and hands the first row to sendPendingRequest. Each row becomes an
 * OfflineRequest by reflection and is posted; a success or failure event carrying the iterator and
 * row then comes back, the outcome is written to the database, and the next row is sent. When the
 * iterator runs out the service unregisters, shows a done notice, arms the repeating upload alarm
 * and releases the wakeful intent.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.OfflineRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service destinado à sincronizar checkins offline.
 */
public class SyncCheckInService extends IntentService {

    /**
     * Serves both as the worker thread name passed to IntentService and as the action that
     * UploadIntentHelper sets on its intents.
     */
    public static final String ACTION = "com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE";
    /**
     * The upload notice, the done notice and the cancel all use this id, so each one replaces or
     * removes the previous one.
     */
    public static final int NOTIFICATION_REQ_CODE = 98113;
    private Iterator<PendingRequest> pendingRequestIterator;
    /**
     * Kept so a subscriber thread can release the wake lock after onHandleIntent has returned; it
     * is nulled after release so this instance releases it at most once.
     */
    private Intent intent;

    public SyncCheckInService() {
        super(ACTION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        // Must come before any request is posted, or the result events would find no subscriber
        // and the loop would stall.
        EventBusHelper.register(EventBus.getDefault(), this);

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(this.getApplicationContext());
        Log.d("SCIS", "onHandleIntent");

        try {
            Dao<PendingRequest, Integer> pendingRequestDao = dbHelper.getPendingRequestDao();
            QueryBuilder<PendingRequest, Integer> qb = pendingRequestDao.queryBuilder();
            // Failed rows are saved with sended false, so they match this query and are retried on
            // the next run.
            List<PendingRequest> pendingRequests = qb.where().eq("sended", false).query();

            // With nothing pending, no notification is shown, the subscriber is unregistered and
            // the wake lock is released.
            if (!pendingRequests.isEmpty()) {
                Log.d("SCIS", "notEmpty");
                OffineSyncNotificationHelper offineSyncNotificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), this.getApplicationContext());
                NotificationCompat.Builder notificationBuilder = offineSyncNotificationHelper.getNotificationBuilderUpload();
                notificationBuilder.setContentText(getString(R.string.checkin_background_upload_started));
                offineSyncNotificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilder.build());

                pendingRequestIterator = pendingRequests.iterator();

                // Only the first row is sent from this thread; every later row is driven by the
                // event callbacks.
                sendPendingRequest(pendingRequestIterator);
            } else {
                EventBusHelper.unregister(EventBus.getDefault(), this);
                // completeWakefulIntent releases the wake lock taken by startWakefulService; for
                // an intent started without one, such as the alarm's, it finds no lock and returns
                // false.
                if (this.intent != null)
                    UploadActionsBroadcastReceiver.completeWakefulIntent(this.intent);
                this.intent = null;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles exactly one row: parses its stored JSON, loads the class named in its module column,
     * which needs a public no-arg constructor, and posts the filled request. An empty iterator
     * does nothing here, so callers check hasNext first.
     */
    private void sendPendingRequest(Iterator<PendingRequest> pendingRequestIterator) {
        JsonParser parser = new JsonParser();
        Log.d("SCIS", "sendPendingRequest");
        try {

            if (pendingRequestIterator.hasNext()) {
                //Pegando o próximo pedido pendente da iteração.
                PendingRequest targetPendingRequest = pendingRequestIterator.next();
                //Criando o Json do pedido pendente.
                JsonObject jsonObject = parser.parse(targetPendingRequest.getJsonEvent()).getAsJsonObject();
                //Obtendo o módulo responsável pelo tratamento do pedido pendente.
                Class<?> module = Class.forName(targetPendingRequest.getModule());
                //Instanciando o módulo e mandando o json para ser processado pelo modulo.
                OfflineRequest request = ((OfflineRequest) module.newInstance()).fromJson(jsonObject);
                //configurando informações para recomeçar thread caso exista sucesso.
                request.setIterator(pendingRequestIterator);
                // The iterator and row travel with the request so the result event can hand them
                // back; the service itself keeps no position in the queue.
                request.setTargetPendingRequest(targetPendingRequest);
                //Processando o pedido offline.
                EventBus.getDefault().post(request);

            }
        } catch (ClassNotFoundException e) {
            // A reflection error, or a stored JSON value that is not an object, cancels the upload
            // notice and moves on with failed set. The row is not updated, so it stays unsent and
            // is retried next run.
            closeNotificationOnError();
            e.printStackTrace();
            tryNextPendingRequest(pendingRequestIterator, true);
        } catch (InstantiationException e) {
            closeNotificationOnError();
            e.printStackTrace();
            tryNextPendingRequest(pendingRequestIterator, true);
        } catch (IllegalAccessException e) {
            closeNotificationOnError();
            e.printStackTrace();
            tryNextPendingRequest(pendingRequestIterator, true);
        } catch (IllegalStateException e) {
            closeNotificationOnError();
            e.printStackTrace();
            tryNextPendingRequest(pendingRequestIterator, true);
        }
    }


    /**
     * ASYNC runs this on an EventBus background thread rather than the poster's, so the database
     * write and the next post happen off the main thread, possibly on a different thread for each
     * row.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestSuccessEvent(ApplicationSubscribers.OnRequestSuccessEvent onRequestSuccessEvent) {
        Log.d("SCIS", "onRequestSuccessEvent");
        // Writing sended true removes the row from future queries.
        this.updateLocalModal(onRequestSuccessEvent, true);
        // Only an event that carries an iterator advances the loop.
        if (onRequestSuccessEvent.iterator != null) {
            tryNextPendingRequest(onRequestSuccessEvent.iterator, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailedEvent(ApplicationSubscribers.OnRequestFailedEvent onRequestFailedEvent) {
        Log.d("SCIS", "onRequestFailedEvent");
        // Writing sended false keeps the row eligible for the next run.
        this.updateLocalModal(onRequestFailedEvent, false);
        if (onRequestFailedEvent.iterator != null) {
            tryNextPendingRequest(onRequestFailedEvent.iterator, true);
        }
    }

    /**
     * Método de atualização no banco local dos pedidos já enviados.
     *
     * @param onRequestFailedEvent Objeto que possui a informação que controla qual linha será atualizada
     */
    private void updateLocalModal(ApplicationSubscribers.OnRequestFailedEvent onRequestFailedEvent, boolean isRequestSuccess) {
        // Both event overloads only unwrap targetPendingRequest and pass it to the PendingRequest
        // version.
        this.updateLocalModal(onRequestFailedEvent.targetPendingRequest, isRequestSuccess);
    }

    /**
     * Método de atualização no banco local dos pedidos já enviados.
     *
     * @param onRequestSuccessEvent Objeto que possui a informação que controla qual linha será atualizada
     */
    private void updateLocalModal(ApplicationSubscribers.OnRequestSuccessEvent onRequestSuccessEvent, boolean isRequestSuccess) {

        this.updateLocalModal(onRequestSuccessEvent.targetPendingRequest, isRequestSuccess);
    }

    /**
     * Grava no DB se o pedido pendente foi processado com sucesso.
     *
     * @param targetPendingRequest o PendingRequest a ser atualizado no DB.
     * @param isRequestSuccess     boolean que informa se foi feito com sucesso.
     */
    private void updateLocalModal(PendingRequest targetPendingRequest, boolean isRequestSuccess) {
        Log.d("SCIS", "updateLocalModal");
        // A null row skips the database write, and the caller still advances the loop.
        if (targetPendingRequest != null) {

            DatabaseHelper dbHelper = ContentHelper.getDbHelper(this.getApplicationContext());
            try {
                Dao<PendingRequest, Integer> pendingRequestDao = dbHelper.getPendingRequestDao();
                //Updating pending requests.
                targetPendingRequest.setSended(isRequestSuccess);
                // Dao.update rewrites the whole row matched by its id.
                pendingRequestDao.update(targetPendingRequest);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void tryNextPendingRequest(Iterator<PendingRequest> iterator, boolean isRequestFailed) {
        Log.d("SCIS", "tryNextPendingRequest");
        // Ends the run. The text chosen below reflects only the last row's outcome: a failed first
        // row followed by a successful second one shows the plain done text.
        if (iterator == null || !iterator.hasNext()) {
            EventBusHelper.unregister(EventBus.getDefault(), this);
            //Fim da thread de processamento.
            OffineSyncNotificationHelper offineSyncNotificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), this.getApplicationContext());
            NotificationCompat.Builder notificationBuilder = offineSyncNotificationHelper.getNotificationBuilderUploadDone();

            if (isRequestFailed) {
                notificationBuilder.setContentText(getString(R.string.checkin_background_upload_done_with_errors));
            } else {
                notificationBuilder.setContentText(getString(R.string.checkin_background_upload_done));
            }
            offineSyncNotificationHelper.getNotificationManager().notify(NOTIFICATION_REQ_CODE, notificationBuilder.build());
            //AlarmManagerHelper setUpload.
            AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            UploadIntentHelper uploadIntentHelper = new UploadIntentHelper(alarmManager, this.getApplicationContext());
            uploadIntentHelper.schedulleUpload();

            if (intent != null)
                UploadActionsBroadcastReceiver.completeWakefulIntent(intent);

            //must be completed.
            intent = null;


        } else {
            // Consecutive bad rows recurse through sendPendingRequest and back here, adding stack
            // frames for each one until a row posts successfully or the iterator ends.
            sendPendingRequest(iterator);
        }
    }

    /**
     * Fecha a notificação que controla essa sync.
     */
    private void closeNotificationOnError() {
        // Only removes the upload notice; a done notice posted later under the same id still
        // appears.
        OffineSyncNotificationHelper offineSyncNotificationHelper = new OffineSyncNotificationHelper(getString(R.string.sync_checkins_title), this.getApplicationContext());
        offineSyncNotificationHelper.getNotificationManager().cancel(NOTIFICATION_REQ_CODE);
    }

}
