/*
 * Checks under Robolectric what PlayupNotification posts. The first test creates a channel, builds
 * one notification in each style through its chained setters, and posts them under ids 1 and 2. It
 * then reads each one back from the shadow NotificationManager by id and compares its layout,
 * small icon and colour. The second test inflates the CTA style's RemoteViews to read the button's
 * real background.
 */
package playup.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications in the call-to-action and video styles, with their own layouts and colours. */
@RunWith(RobolectricTestRunner.class)
public class PlayupNotificationTest {

    @Test
    public void ctaAndVideoStylesPostTheirLayouts() {
        Application app = RuntimeEnvironment.getApplication();
        // Both builders below use the id news, so the channel is created under it first.
        PlayupNotification.createNotificationChannel(app, "news", "News", "New videos",
                NotificationManager.IMPORTANCE_HIGH);

        Notification cta = new PlayupNotification.CtaStyle(app, "news").setTitle("Clip saved")
                .setContent("Share it").setCtaText("Share").getBuilder().build();
        Notification video = new PlayupNotification.YoutubeStyle(app, "news").setTitle("New video")
                .setBigPicture(R.drawable.ic_launcher).getBuilder().build();
        PlayupNotification.notify(app, 1, cta);
        PlayupNotification.notify(app, 2, video);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under the same id replaces the notification, so the two ids must stay
        // distinct for both to be read back.
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals(R.layout.layout_playup_noti_cta_style, posted.contentView.getLayoutId());
        // Without a colour of its own, a notification takes the app's primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), posted.color);
        posted = shadowOf(manager).getNotification(2);
        assertEquals(R.layout.layout_playup_noti_youtube_style, posted.contentView.getLayoutId());
        // The video style is expected to set this icon itself and to colour itself red, instead of
        // taking the app's primary colour.
        assertEquals(R.drawable.playup_notification_ic_youtube_white, posted.getSmallIcon().getResId());
        assertEquals(Color.RED, posted.color);
    }

    @Test
    public void ctaButtonWithoutABackgroundKeepsTheLayoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        Notification cta = new PlayupNotification.CtaStyle(app, "news").setTitle("Clip saved")
                .setCtaText("Share").getBuilder().build();
        // Inflating the RemoteViews shows the background the view would really have, not just what
        // the builder stored.
        View view = cta.contentView.apply(app, new FrameLayout(app));
        // With no background set for the button, layout_cta keeps the colour its layout gives,
        // which here is durec_colorPrimary and not colorPrimary.
        assertEquals(ContextCompat.getColor(app, R.color.durec_colorPrimary),
                ((ColorDrawable) view.findViewById(R.id.layout_cta).getBackground()).getColor());
    }
}
