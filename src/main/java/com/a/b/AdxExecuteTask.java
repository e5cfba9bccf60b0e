package com.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.messaging.MessagePayload;
import io.reactivex.android.messaging.task.Task;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;
import java.util.concurrent.Callable;

public class AdxExecuteTask extends Task {
    private Handler handler;

    public AdxExecuteTask(Context context, MessagePayload baseMessage) {
        super(context, baseMessage);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute() {
        // Reads the cipher payload on an io thread and delivers it to an empty consumer on the
        // main thread; errors are passed to an empty error consumer.
        Observable.fromCallable(new Callable<MessagePayload.CipherPayload>() {
            @Override
            public MessagePayload.CipherPayload call() throws Exception {
                return messagePayload.getCipherPayload();
            }
        })
        // Run on a background thread
        .subscribeOn(Schedulers.io())
        // Be notified on the main thread
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<MessagePayload.CipherPayload>() {
            @Override
            public void accept(MessagePayload.CipherPayload cipherPayload) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * Run Task on Service, Run on MainThread or not
     * @return task run on Service
     */
    @Override
    public boolean runOnService() {
        // Returning true asks the messaging layer to run this task on its service.
        return true;
    }

    /**
     * Picks one entry at random from a comma-separated list and trims it; "a, b" returns "a" or
     * "b" with equal chance, empty input returns "".
     */
    private String getAdId(String lstId) {
        if (TextUtils.isEmpty(lstId))
            return "";
        String[] listIds = lstId.split(",");

        int index = new Random().nextInt(listIds.length);
        String adId = listIds[index];
        return adId.trim();
    }
}
