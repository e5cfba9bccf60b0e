package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerActivityTest {

    /**
     * Custom RTMP servers: a bad address is refused, a good one is saved and listed; a tap
     * chooses it, the edit icon changes it in place and the delete icon removes it.
     */
    @Test
    public void serversAreAddedChosenEditedAndDeleted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("http://127.0.0.1/live");
        edit.findViewById(R.id.tv_save).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_rtmp_url_error).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((EditText) edit.findViewById(R.id.et_rtmp_custom_name)).setText("home");
        edit.findViewById(R.id.tv_save).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerManagerActivity.class.getName(), next.getComponent().getClassName());

        ServerManagerActivity manager = Robolectric.buildActivity(ServerManagerActivity.class, next).setup().get();
        RecyclerView list = manager.findViewById(R.id.recycler_view);
        awaitRows(list, 1);
        list.getChildAt(0).performClick();
        String chosen = app.getSharedPreferences("sp_rtmp_live", Context.MODE_PRIVATE).getString("k_rcsu", "");
        assertTrue(chosen, chosen.contains("rtmp://127.0.0.1/live"));

        list.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        Intent editIntent = shadowOf(app).getNextStartedActivity();
        EditServerActivity rename = Robolectric.buildActivity(EditServerActivity.class, editIntent).setup().get();
        EditText name = rename.findViewById(R.id.et_rtmp_custom_name);
        assertEquals("home", name.getText().toString());
        name.setText("studio");
        rename.findViewById(R.id.tv_save).performClick();
        await(() -> {
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 1
                    && "studio".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText());
        });

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        awaitRows(list, 0);
    }

    private static void awaitRows(RecyclerView list, int rows) throws InterruptedException {
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
    }

    /** Room writes on a worker thread and posts the new list to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
