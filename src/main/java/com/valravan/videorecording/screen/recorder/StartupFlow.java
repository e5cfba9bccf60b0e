/*
 * Drives the launch sequence as an ordered list of five steps, with currentStep marking the one in
 * progress. Each step does one of three things: it calls advance to run the next, it asks the host
 * to finish and so ends the flow, or it starts another screen and waits. A waiting flow resumes
 * through resetAndAdvance or a listener. advance increments before running, so index 0 never runs
 * through it; the host starts the flow by calling offerUpdate directly. The host interface
 * supplies the context, finishing and string lookup.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.rom.LaunchStateHandler;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.NotificationPermissionGate;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.RequestNotiAccessPermissionActivity;
import com.valravan.videorecording.screen.recorder.main.update.AppVersionUpdateManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the launch steps in order; each step either advances to the next one or ends the flow.
 */
public class StartupFlow {
    /**
     * Request code for starting WhatIsNewActivity for a result. It is package-private, so other
     * classes in this package can match the returned result against it.
     */
    static final int WHAT_IS_NEW_REQUEST_CODE = 2346;

    /**
     * Steps run in the order they are added: update, what's new, overlay guide, permission prompt,
     * then local videos.
     */
    private List<Runnable> steps = new ArrayList<>();
    private int currentStep = 0;
    private StartupFlowHost host;

    private boolean waitingForResult;

    StartupFlow(StartupFlowHost host) {
        this.host = host;
        steps.add(new Runnable() {
            @Override
            public void run() {
                offerUpdate();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                checkWhatsNew();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                finishIfOverlayGuideOpened();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                handlePermissionPrompt();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                openLocalVideos();
            }
        });
    }

    /**
     * From step 1, advance runs index 2. After index 4 it moves to 5 and runs nothing, so extra
     * calls do no harm.
     */
    private void advance() {
        currentStep++;
        if (currentStep < steps.size()) {
            steps.get(currentStep).run();
        }
    }

    public void offerUpdate() {
        AppVersionUpdateManager mAppVersionUpdateManager
                = AppVersionUpdateManager.getInstance();
        mAppVersionUpdateManager.checkUpdate();
        // When this returns true, the flow pauses until the listener fires. Confirming finishes
        // the host; postponing either finishes or advances, depending on needFinish.
        if (mAppVersionUpdateManager.tryShowUpdate(host.getContext(), 0, true)) {
            mAppVersionUpdateManager.setUpdateListener(new AppVersionUpdateManager.UpdateListener() {
                @Override
                public void onUpdateConfirmed(boolean needFinish) {
                    host.finish();
                }

                @Override
                public void onUpdateLater(boolean needFinish) {
                    if (needFinish) {
                        host.finish();
                    } else {
                        advance();
                    }
                }
            });
        } else {
            advance();
        }
    }

    private void checkWhatsNew() {

        // On a first start, it records the current version code and moves on without showing
        // What's New.
        if (AppPrefs.isShowWindow()) {
            AppPrefs.setSigTag(String.valueOf(PackageUtils.getVersionCode(host.getContext())));
            waitingForResult = true;
            advance();
        } else if (WhatIsNewActivity.isEnabled(host.getContext())) {
            // No advance here: the flow stays on this step until resetAndAdvance is called.
            WhatIsNewActivity.start(host.getContext(), WHAT_IS_NEW_REQUEST_CODE);
        } else {
            // Sends the quit broadcast tagged "welcome", the same string WelcomeActivity returns
            // from getQuitAffinity.
            QuitBroadcastActivity.sendQuitIncludeBroadcast("welcome");
            waitingForResult = false;
            advance();
        }
    }

    /**
     * Clears the waiting flag and runs the next step; this is the resume point after a screen
     * started by checkWhatsNew returns.
     */
    public void resetAndAdvance() {
        waitingForResult = false;
        advance();
    }

    private boolean openOverlayGuideIfNeeded(Context context) {
        // The guide is considered only when its pref is on. The channel's LaunchStateHandler then
        // decides whether to open it, and true means it was opened.
        if (!AppPrefs.isAddFloatWindowPageGuide()) return false;
        LaunchStateHandler launchHandler = ChannelManager.getHandler();
        if (launchHandler.needsOverlayGuide(context)) {
            launchHandler.openOverlayGuide(context);
            return true;
        }
        return false;
    }

    private void finishIfOverlayGuideOpened() {
        if (openOverlayGuideIfNeeded(host.getContext())) {
            host.finish();
        } else {
            advance();
        }
    }

    private void handlePermissionPrompt() {
        // No prompt while a live session is running, preparing or paused.
        if (LiveStatus.living || LiveStatus.isLivePreparing
                || LiveStatus.isLivePaused) {
            advance();
            return;
        }
        // On a first start this step is skipped; WelcomeActivity.finish starts the floating window
        // instead.
        if (AppPrefs.isShowWindow()) {
            advance();
            return;
        }
        // On success it starts the floating window and finishes the host, so openLocalVideos does
        // not run on this path.
        if (hasPermission(host.getContext())) {
            DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
            app.startFloatingWindow(true, "launcher");
            host.finish();
        } else if (!ChannelManager.getHandler().checkOverlayOp(host.getContext())) {
            // advance runs the remaining steps, including openLocalVideos and its host.finish,
            // before the notification manager is started.
            waitingForResult = true;
            advance();
            GlobalNotificationManager.getInstance(DuRecorderApplication.getAppContext()).start();
        } else {
            advance();
        }
    }

    private boolean needsNotificationAccess(Context context) {
        if (LiveStatus.living || LiveStatus.isLivePreparing
                || LiveStatus.isLivePaused) {
            return false;
        }
        // Both the shown flag and the gate's prompted state must be set; openNotificationAccess
        // clears the flag, so the screen opens only once until the flag is set again.
        if (!AppPrefs.isRequestNotifyPermissionShown()
                || !NotificationPermissionGate.isPrompted()) {
            return false;
        }
        if (DuNotificationListenerService.NotificationAccess.isListenerEnabled(context)) {
            return false;
        }

        // On the ROMs SystemUtils checks for here, the plain prompt opens without a memory check.
        if (SystemUtils.isMiui() || SystemUtils.isOppoRom()
                || SystemUtils.isFlyme() || SystemUtils.isVivoRom()) {
            openNotificationAccess(false);
            return true;
        }

        if (AppPrefs.isNotiAccessDeviceMatched()) {
            openNotificationAccess(false);
            return true;
        } else if (SystemUtils.getTotalMemory() < 1073741824L) {
            openNotificationAccess(true);
            return true;
        }
        return false;
    }

    private static boolean hasPermission(Context context) {
        // The boolean from checkAndPrompt chooses between launching the floating window and the
        // overlay check in handlePermissionPrompt.
        return NotificationPermissionGate.checkAndPrompt(context);
    }

    private boolean isFloatingWindowShowing() {
        // The non-short-circuit | evaluates every operand; the result is true if any of them is.
        return FloatingWindowManager.getInstance(host.getContext()).isCenterVisible()
                | LiveStatus.living
                | LiveStatus.isLivePaused
                | LiveStatus.isLivePreparing;
    }

    /**
     * Open local videos UI before close welcome view: on a first start the welcome opens over it.
     */
    private void openLocalVideos() {
        AppMixActivity.start(host.getContext(), "localVideos");
        if (AppPrefs.isShowWindow()) {
            WelcomeActivity.start(host.getContext());
        }
        // The report flag is set only after a successful report, so a ReflectiveOperationException
        // leaves it false and a later launch tries again.
        if (!AppPrefs.isStorageAppOpReported()) {
            Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        ReportUtils.reportKeyValue("record_details",
                                "write_external_storage", SystemUtils.checkAppOp(DuRecorderApplication.getAppContext(), 60) + "");
                        AppPrefs.setStorageAppOpReported(true);
                    } catch (ReflectiveOperationException e) {
                    }
                }
            };
            // The app-op check runs off the calling thread through ThreadUtils.
            ThreadUtils.execute(checkTask);
        }
        // This may open the notification access screen; either way the host finishes, because this
        // is the last step.
        needsNotificationAccess(host.getContext());
        host.finish();
    }

    private void openNotificationAccess(boolean guide) {
        String message = guide
                ? host.getString(R.string.durec_guide_open_notification_access)
                : host.getString(R.string.durec_open_notification_access_prompt);
        // guide selects both the message text and the mode passed to
        // RequestNotiAccessPermissionActivity.
        RequestNotiAccessPermissionActivity.start(host.getContext(), message, guide);
        AppPrefs.setRequestNotifyPermissionShown(false);
    }

    public interface StartupFlowHost {
        Context getContext();

        void finish();

        String getString(int resId);
    }
}
