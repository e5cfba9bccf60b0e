package com.valravan.videorecording.screenrecorder.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogHelperTest {

    /** An app with one activity that takes ACTION_SEND of the given type. */
    private static void installSender(Activity context, String pkg, String label, String type)
            throws Exception {
        // The component's class name is pkg + ".Share"; the last-use times are keyed by this name.
        ComponentName name = new ComponentName(pkg, pkg + ".Share");
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * Polls for up to two seconds, about 200 rounds of 10 ms, while idling the main looper,
     * because the dialog appears only after the list is built. The dialog is handed back through
     * the one-slot array.
     */
    private static void waitFor(Dialog[] holder) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        holder[0] = ShadowDialog.getLatestDialog();
    }

    @Test
    public void videoShareListsRankedTargetsAndHandsTheFileToTheChosenOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        installSender(activity, "org.mail", "Mail", "video/*");
        installSender(activity, "org.chat", "Chat", "video/*");
        installSender(activity, "com.whatsapp", "WhatsApp", "video/*");
        // Unlisted apps share one rank and the one used last comes first.
        UseTimeStore.setLastUseTime("org.chat.Share", 0, 1000L);
        // A recording that the media scanner has seen, as the recorder leaves it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "rec.mp4");
        // The insert gives a content Uri, and its DATA column gives the path where the file must
        // exist.
        Uri row = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File video;
        try (Cursor cursor = activity.getContentResolver().query(row,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            video = new File(cursor.getString(0));
        }
        video.getParentFile().mkdirs();
        // The file is written after its parent folder is created, so the path from MediaStore
        // points at a real file.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        List<String> shared = new ArrayList<>();

        ShareDialogHelper helper = new ShareDialogHelper(activity);
        helper.share(0, video.getAbsolutePath(), new ShareDialogHelper.ShareListener() {
            @Override
            public void onShared(String channel, String extra, String targetPackageName) {
                shared.add(targetPackageName);
            }

            @Override
            public void onCancel() {
            }
        });
        helper.show();
        Dialog[] dialog = new Dialog[1];
        waitFor(dialog);

        RecyclerView list = dialog[0].findViewById(R.id.durec_share_list_recycle_view);
        // Measuring and laying out at 1000 by 1000 makes the RecyclerView create its three child
        // rows, so they can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = ((TextView) list.getChildAt(i).findViewById(R.id.durec_share_label))
                    .getText().toString();
        }
        // WhatsApp ranks first. Chat comes second because its last use is 1000 and Mail has none.
        assertEquals("WhatsApp", labels[0]);
        assertEquals("Chat", labels[1]);
        assertEquals("Mail", labels[2]);

        // Clicking the third row picks Mail.
        list.getChildAt(2).findViewById(R.id.durec_share_item_layout).performClick();

        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.mail.Share", sent.getComponent().getClassName());
        // The shared stream is the MediaStore content Uri, not the file path.
        assertEquals(row, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("org.mail"), shared);
        // The chosen app's last-use time is recorded, so it will rank higher next time.
        assertTrue(UseTimeStore.getLastUseTime("org.mail.Share", 0) > 0);
    }
}
