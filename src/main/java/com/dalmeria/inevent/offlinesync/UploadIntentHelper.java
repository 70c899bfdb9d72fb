package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules and fires the upload service through a PendingIntent with one fixed request code.
 */
public class UploadIntentHelper {


    private AlarmManager alarmManager;
    private Context context;

    public UploadIntentHelper(AlarmManager alarmManager, Context context) {
        this.alarmManager = alarmManager;
        this.context = context;
    }

    public void schedulleUpload() {
        Intent intentServiceUpload = getIntentServiceUpload();
        // The FLAG_NO_CREATE lookup keeps the repeating alarm from being set twice.
        if (!existsIntent(intentServiceUpload)) {
            PendingIntent pendingIntent = this.getPendingIntentServiceUpload(intentServiceUpload, PendingIntent.FLAG_UPDATE_CURRENT);
            // repeats every 5 minutes
            this.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300000L, pendingIntent);
        }
    }

    public void forceUpload() {
        try {
            Intent intentServiceSync = getIntentServiceUpload();
            // FLAG_UPDATE_CURRENT reuses the old PendingIntent, so the repeating alarm keeps it
            // and the next existsIntent still finds one.
            PendingIntent pendingIntent = this.getPendingIntentServiceUpload(intentServiceSync, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Intent que será passada ao Pending Intent do serviço de atualização.
     * @return Intent Faz com que o serviço de atualização seja disparado por uma agenda.
     */
    public Intent getIntentServiceUpload() {
        Intent intent = new Intent(context.getApplicationContext(), SyncCheckInService.class);
        //sets the same value as the service name.
        intent.setAction(SyncCheckInService.ACTION);
        return intent;
    }

    /**
     * Pending Intent que prepara o intent para ser disparado de tempos em tempos pelo AlarmManager.
     *
     * @param intent A intent que será usada para preparar o Pending Itent.
     * @param flags as flags alternativas a serem consideradas.
     * @return O mesmo valor de PendingIntent.getService(Context, int, Intent, int).
     */
    public PendingIntent getPendingIntentServiceUpload(Intent intent, int flags) {
        // The request code must match existsIntent, or the check would never see this
        // PendingIntent.
        return PendingIntent.getService(context.getApplicationContext(), 91890, intent, flags);
    }

    /**
     * Método que testa se a Intent já existe.
     *
     * @param intent Intent alvo para verificar se existe.
     * @return Intent existe ou não existe?
     */
    public boolean existsIntent(Intent intent) {
        return PendingIntent.getService(context.getApplicationContext(), 91890, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

}
