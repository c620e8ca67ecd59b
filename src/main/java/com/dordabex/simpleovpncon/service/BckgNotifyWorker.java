/*
 * Schedules periodic background jobs that post a text notification, configured from a JSON list
 * kept in default shared preferences. sheduleAll reads that list through getSourcesConfig, keeps
 * the entries that apply to this install, and hands each one to sheduleWorker. sheduleWorker
 * cancels any live work under the entry's tag and then enqueues a unique periodic request that
 * carries the entry's text. When WorkManager later runs the job, doWork passes that text on to
 * NotificationService, which shows it.
 */
package com.dordabex.simpleovpncon.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dordabex.simpleovpncon.ads.InstallReffersLogic;
import com.dordabex.simpleovpncon.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BckgNotifyWorker extends Worker {

    private static final String TAG = BckgNotifyWorker.class.getSimpleName();

    private static final String WORKER_TAG = "periodicBckgWorkerRequest";

    /**
     * Gson target for the stored JSON; the top-level object is expected to hold its entries in a
     * sources array.
     */
    public static class NotifyWorkerParamsList{
        public ArrayList<NotifyWorkerParams> sources;
    }

    /**
     * One scheduling entry; the class has an implicit no-argument constructor, so fields left out
     * of the JSON keep the initial values given here.
     */
    public static class NotifyWorkerParams{
        public String name;
        public boolean isForce = false;
        /**
         * Appended to the base tag to form both the work tag and the unique work name, so entries
         * with different suffixes are scheduled side by side; a null suffix becomes the text null
         * in the tag.
         */
        public String idSuf;

        /**
         * With the defaults, the first run comes after 60 minutes and the job then repeats every
         * 24*60 = 1440 minutes, once a day.
         */
        public int initalDelay = 60; //min
        public int repeatInterval = 24*60; //min

        public String text = "";
    }

    /**
     * Blocks the calling thread until WorkManager returns the work infos for the tag. Gives true
     * when any of them is running or enqueued; false on failure or when no work carries the tag.
     */
    private static boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance();
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        try {
            boolean running = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // A single running or enqueued item is enough to make the result true; finished,
                // failed, blocked or cancelled items leave it unchanged.
                running |= (state == WorkInfo.State.RUNNING) | (state == WorkInfo.State.ENQUEUED);
            }
            return running;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public BckgNotifyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns every entry with isForce set, plus each entry whose name equals the install source
     * ignoring case; an absent or empty preference gives an empty list, so nothing gets scheduled.
     */
    private static ArrayList<NotifyWorkerParams> getSourcesConfig(Context context){
        ArrayList<NotifyWorkerParams> sources = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPreferences.getString(Constants.RC_SOURCES_PUSH, "");
        if(!TextUtils.isEmpty(json)) {
            String installSource = InstallReffersLogic.getInstallSource(context).toLowerCase();

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            NotifyWorkerParamsList list = gson.fromJson(json, NotifyWorkerParamsList.class);
            if (list != null && list.sources.size() > 0) {
                for (NotifyWorkerParams params : list.sources) {
                    // For example, with install source store, an entry named Store passes, while
                    // an entry named web passes only if its isForce is true.
                    if (params.isForce || TextUtils.equals(params.name.toLowerCase(), installSource)) {
                        sources.add(params);
                    }
                }
            }
        }
        return sources;
    }

    public static void sheduleAll(Context context){
        for (NotifyWorkerParams params : getSourcesConfig(context)) {
            sheduleWorker(context, params);
        }
    }

    /**
     * Cancels live work under the tag first and then enqueues under the same name, so doWork runs
     * every repeatInterval minutes after initalDelay.
     */
    protected static void sheduleWorker(Context context, NotifyWorkerParams params) {
        Log.d(TAG, "PeriodicWork in BackGround");
        String workerTag = WORKER_TAG + params.idSuf;

        WorkManager workManager = WorkManager.getInstance(context);

        if(isWorkScheduled(workerTag)){
            workManager.cancelAllWorkByTag(workerTag);
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiresBatteryNotLow(false)
                .build();

        Data.Builder builder = new Data.Builder();
        // The text reaches doWork as input data under the key notifyText, which doWork reads back.
        builder.putString("notifyText", params.text);

        PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(BckgNotifyWorker.class,
                params.repeatInterval, TimeUnit.MINUTES
        );

        requestBuilder.addTag(workerTag);

        // A delay of zero or less leaves the initial delay unset, so the first run may come right
        // away.
        if (params.initalDelay > 0) {
            requestBuilder.setInitialDelay(params.initalDelay, TimeUnit.MINUTES);
        }

        requestBuilder.setConstraints(constraints);
        requestBuilder.setInputData(builder.build());

        PeriodicWorkRequest periodicWorkRequest = requestBuilder.build();

        // KEEP leaves any unfinished work with this name in place instead of replacing it.
        workManager.enqueueUniquePeriodicWork(workerTag, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "PeriodicWork in BackGround");

        Data input = getInputData();
        String notifyText = input.getString("notifyText");

        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.putExtra("notifyText", notifyText);
        getApplicationContext().startService(serviceIntent);

        return Result.success();
    }
}
