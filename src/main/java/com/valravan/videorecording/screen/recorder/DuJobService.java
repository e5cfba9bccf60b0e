/*
 * Combines a foreground-keeping service with a periodic job. Every start command first schedules
 * an hourly persisted job with id 1 for this class. It then handles the start or stop action the
 * same way DaemonService does. When the job fires, onStartJob calls HalfDayReporter.reportAsync
 * and reports the run as finished, and onStopJob schedules the job again. The static start helper
 * only launches on O and later when GlobalNotificationManager is running, since
 * startForegroundService needs a prompt startForeground call.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NotificationUtils;

public class DuJobService extends JobService {
    public static void start(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!GlobalNotificationManager.isRunning()) {
                return;
            }
            intent = new Intent(context, DuJobService.class);
            intent.setAction(ACTION_START_FOREGROUND);
            context.startForegroundService(intent);
        } else {
            intent = new Intent(context, DuJobService.class);
            intent.setAction(ACTION_START_FOREGROUND);
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, DuJobService.class);
        intent.setAction(ACTION_STOP_FOREGROUND);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Scheduling runs on every start command, before the action is inspected and even for a
        // null intent. The JobScheduler result (RESULT_SUCCESS or RESULT_FAILURE) is only logged.
        // Scheduling again with the same id 1 replaces the earlier job instead of adding a second
        // one.
        Logger.info(TAG, "finish to schedule job,return value:" + scheduleJob(buildJobInfo()));
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_START_FOREGROUND)) {
                Pair<Integer, Notification> notificationPair = GlobalNotificationManager
                        .getInstance(getApplicationContext()).getNotificationPair();
                if (notificationPair != null) {
                    // From N on, startForegroundCompat catches an AndroidRuntimeException from the
                    // notification and reports it instead of crashing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startForegroundCompat(notificationPair.first, notificationPair.second);
                    } else {
                        startForeground(notificationPair.first, notificationPair.second);
                    }
                }
            } else if (TextUtils.equals(action, ACTION_STOP_FOREGROUND)) {
                stopForeground(true);
                stopSelf();
            }
        }
        // START_NOT_STICKY means the system does not recreate this service after its process is
        // killed. Only the scheduled job runs again on its own.
        return START_NOT_STICKY;
    }

    private void startForegroundCompat(int id,Notification notification){
        try {
            startForeground(id,notification);
        }catch (AndroidRuntimeException e){
            NotificationUtils.reportNotificationError(id,notification,e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (null != params) {
            Logger.info(TAG, "Wake up app ,jobId:" + params.getJobId());
        }
        HalfDayReporter.reportAsync();
        // Returning false tells JobScheduler the run is finished when this method returns, so no
        // later jobFinished call is expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (null != params) {
            Logger.info(TAG, "stop job, id:" + params.getJobId());
        }
        // Scheduling again before returning keeps a periodic job under id 1 registered. Returning
        // false means this interrupted run is not retried.
        scheduleJob(buildJobInfo());
        return false;
    }

    private JobInfo buildJobInfo() {
        // The job targets this same class, so onStartJob and onStopJob run in this service.
        ComponentName mServiceName = new ComponentName(getPackageName(), DuJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(1, mServiceName);
        // setPersisted(true) keeps the job across reboots, which the platform allows only when the
        // app holds RECEIVE_BOOT_COMPLETED. The period is AlarmManager.INTERVAL_HOUR, 3,600,000
        // ms.
        builder.setPersisted(true).setPeriodic(AlarmManager.INTERVAL_HOUR);
        return builder.build();
    }

    private int scheduleJob(JobInfo jobInfo) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        return jobScheduler.schedule(jobInfo);
    }

    private static final String TAG = "DuJobService";
    private static final String ACTION_START_FOREGROUND = "start_foreground";
    private static final String ACTION_STOP_FOREGROUND = "stop_foreground";

}
