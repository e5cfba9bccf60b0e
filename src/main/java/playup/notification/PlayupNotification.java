/*
 * Builds Android notifications from fluent style objects: a caller configures a BasicStyle,
 * BigTextStyle, BigPictureStyle, CtaStyle or YoutubeStyle, then calls getBuilder, which passes the
 * style to a private PlayupNotification constructor. That constructor resolves icons and the
 * default color into the style and creates a NotificationCompat.Builder from the shared fields.
 * The overload for the richer style then adds an expanded style or a custom RemoteViews layout.
 * The caller builds the Notification and posts it with notify; static helpers also create channels
 * and cancel posted notifications. The constructors write resolved values back into the style, so
 * later builds from the same style object see them.
 */
package playup.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Instances exist only inside the styles' getBuilder calls, because every constructor is private;
 * each one lives just long enough to hand back its builder.
 */
public class PlayupNotification {

    /**
     * Created once, by the BaseStyle constructor. The overloads for richer styles call that
     * constructor first and then add to this same builder, so their setStyle and custom view calls
     * layer on top of the base fields.
     */
    private NotificationCompat.Builder builder;
    /**
     * The caller's style object, modified in place. Icons, color and fallback texts resolved here
     * stay in it after the build.
     */
    private BaseStyle style;
    private Context context;

    /**
     * Runs first for every style. It resolves the color and large icon, writes them back into the
     * style, then copies the BaseStyle fields into a new builder. The builder is tied to
     * channelId; on Android O and later a channel with that id must already exist, see
     * createNotificationChannel, or the notification is not shown.
     */
    private PlayupNotification(BaseStyle style) {
        this.context = style.context;
        this.style = style;

        // If the notification's color isn't set, fall back to the default color: colorPrimary
        if (this.style.color == 0) {
            // color holds a color resource id, not an ARGB value, because it is later resolved
            // through ContextCompat.getColor; 0 is taken to mean unset.
            this.style.color = ResourceUtils.getColorId(context, "colorPrimary");
        }

        // A resource id wins over a URL: with both set, only the resource is loaded. With neither,
        // largeIcon keeps what the style already holds. That is a Bitmap given to setLargeIcon,
        // the default bitmap loaded by BigPictureStyle, or null.
        if (this.style.largeIconResourceId != 0) {
            this.style.largeIcon = BitmapUtils.fromResource(context, this.style.largeIconResourceId);
        } else {
            if (!TextUtils.isEmpty(this.style.largeIconUrl)) {
                this.style.largeIcon = BitmapUtils.fromUrl(this.style.largeIconUrl);
            }
        }

        // setColor receives the color value resolved from the resource id. With the default this
        // is the app's colorPrimary.
        this.builder = new NotificationCompat.Builder(this.style.context, this.style.channelId)
                .setSmallIcon(this.style.smallIcon)
                .setLargeIcon(this.style.largeIcon)
                .setContentTitle(this.style.title)
                .setContentText(this.style.content)
                .setPriority(this.style.priority)
                .setCategory(this.style.category)
                .setVisibility(this.style.visibility)
                .setOnlyAlertOnce(this.style.isOnlyAlertOnce)
                .setOngoing(this.style.isOngoing)
                .setAutoCancel(this.style.isAutoCancel)
                .setColor(ContextCompat.getColor(context.getApplicationContext(), this.style.color))
                .setContentIntent(this.style.contentIntent);
    }

    /**
     * The cast picks the BaseStyle overload, so the base builder exists before setStyle is called.
     * Empty big text and big title fall back to content and title. For example, with title "Sale"
     * and no big title, the expanded header reads "Sale". The fallbacks are written into the
     * style, so a later setContent on the same object no longer changes bigText.
     */
    private PlayupNotification(BigTextStyle style) {
        this((BaseStyle) style);

        if (TextUtils.isEmpty(style.bigText)) {
            style.bigText = style.content;
        }

        if (TextUtils.isEmpty(style.bigContentTitle)) {
            style.bigContentTitle = style.title;
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(style.bigContentTitle)
                .setSummaryText(style.summaryText)
                .bigText(style.bigText);

        builder.setStyle(bigTextStyle);
    }

    /**
     * Resolves the big large icon and the big picture the same way the base constructor resolves
     * largeIcon: resource id first, then URL, otherwise the value already stored.
     */
    private PlayupNotification(BigPictureStyle style) {
        this((BaseStyle) style);

        if (style.bigLargeIconResourceId != 0) {
            style.bigLargeIcon = BitmapUtils.fromResource(context, style.bigLargeIconResourceId);
        } else {
            if (!TextUtils.isEmpty(style.bigLargeIconUrl)) {
                style.bigLargeIcon = BitmapUtils.fromUrl(style.bigLargeIconUrl);
            }
        }

        if (style.bigPictureResourceId != 0) {
            style.bigPicture = BitmapUtils.fromResource(context, style.bigPictureResourceId);
        } else {
            if (!TextUtils.isEmpty(style.bigPictureUrl)) {
                style.bigPicture = BitmapUtils.fromUrl(style.bigPictureUrl);
            }
        }

        // Runs after the base constructor has resolved largeIcon, so a null picture falls back to
        // the final large icon, including one just loaded from a resource or URL.
        if (style.bigPicture == null) {
            style.bigPicture = style.largeIcon;
        }

        // summaryText is never initialized in this class, so it stays null until setSummaryText.
        // TextUtils.isEmpty treats null as empty, so the content is used instead.
        if (TextUtils.isEmpty(style.summaryText)) {
            style.summaryText = style.content;
        }

        if (TextUtils.isEmpty(style.bigContentTitle)) {
            style.bigContentTitle = style.title;
        }

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(style.bigPicture)
                .bigLargeIcon(style.bigLargeIcon)
                .setBigContentTitle(style.bigContentTitle)
                .setSummaryText(style.summaryText);

        builder.setStyle(bigPictureStyle);
    }

    /**
     * Replaces the collapsed content with a custom layout. The layout and each view inside it are
     * found by name through ResourceUtils, so renaming a view in the layout needs the matching
     * string changed here.
     */
    private PlayupNotification(CtaStyle style) {
        this((BaseStyle) style);

        RemoteViews customView = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId(context,"layout_playup_noti_cta_style"));

        customView.setTextViewText(ResourceUtils.getId(context,"tv_title"), style.title);
        customView.setTextViewText(ResourceUtils.getId(context,"tv_content"), style.content);
        // content defaults to "", so a CTA without setContent hides this view and shows only the
        // title.
        customView.setViewVisibility(ResourceUtils.getId(context,"tv_content"), TextUtils.isEmpty(style.content) ? View.GONE : View.VISIBLE);

        customView.setTextViewText(ResourceUtils.getId(context, "btn_cta"), style.ctaText);
        // ctaText is never initialized, so it is null until setCtaText. TextUtils.isEmpty treats
        // null as empty, so the button is hidden.
        customView.setViewVisibility(ResourceUtils.getId(context, "btn_cta"), TextUtils.isEmpty(style.ctaText) ? View.GONE : View.VISIBLE);

        // Uses largeIcon as resolved by the base constructor, so a URL icon shows here as the
        // fetched bitmap.
        customView.setImageViewBitmap(ResourceUtils.getId(context,"iv_icon"), style.largeIcon);

        try {
            // backgroundId is first tried as a color resource. If ContextCompat.getColor throws,
            // for example because the id is a drawable or is still 0, a nonzero id is retried as a
            // background resource. If that also fails, the layout's own background stays.
            customView.setInt(ResourceUtils.getId(context,"container"), "setBackgroundColor", ContextCompat.getColor(context, style.backgroundId));
        } catch (Exception e) {
            try {
                if (style.backgroundId != 0) {
                    customView.setInt(ResourceUtils.getId(context,"container"), "setBackgroundResource", style.backgroundId);
                }
            } catch (Exception e1) {
                // use default background color
            }
        }

        // Uses the same fallback chain as the container background, this time for the CTA area
        // with ctaBackgroundId.
        try {
            customView.setInt(ResourceUtils.getId(context,"layout_cta"), "setBackgroundColor", ContextCompat.getColor(context, style.ctaBackgroundId));
        } catch (Exception e) {
            try {
                if (style.ctaBackgroundId != 0) {
                    customView.setInt(ResourceUtils.getId(context,"layout_cta"), "setBackgroundResource", style.ctaBackgroundId);
                }
            } catch (Exception e1) {
                // use default background color
            }
        }

        builder.setCustomContentView(customView);
    }

    /**
     * The expanded view is a BigPictureStyle with the same fallbacks as the big picture
     * constructor. The collapsed view is a custom layout showing the title, the content, the
     * banner picture and the time of the build.
     */
    private PlayupNotification(YoutubeStyle style) {
        this((BaseStyle) style);

        // big picture style notification
        if (style.bigLargeIconResourceId != 0) {
            style.bigLargeIcon = BitmapUtils.fromResource(context, style.bigLargeIconResourceId);
        } else {
            if (!TextUtils.isEmpty(style.bigLargeIconUrl)) {
                style.bigLargeIcon = BitmapUtils.fromUrl(style.bigLargeIconUrl);
            }
        }

        if (style.bigPictureResourceId != 0) {
            style.bigPicture = BitmapUtils.fromResource(context, style.bigPictureResourceId);
        } else {
            if (!TextUtils.isEmpty(style.bigPictureUrl)) {
                style.bigPicture = BitmapUtils.fromUrl(style.bigPictureUrl);
            }
        }

        // A null picture falls back to the resolved large icon. For this style that defaults to
        // the tiny drawable set by its resetLargeIcon.
        if (style.bigPicture == null) {
            style.bigPicture = style.largeIcon;
        }

        if (TextUtils.isEmpty(style.summaryText)) {
            style.summaryText = style.content;
        }

        if (TextUtils.isEmpty(style.bigContentTitle)) {
            style.bigContentTitle = style.title;
        }

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(style.bigContentTitle)
                .setSummaryText(style.summaryText)
                .bigPicture(style.bigPicture)
                .bigLargeIcon(null);

        // Views are addressed by name, as in the CTA layout. The banner gets the already resolved
        // bigPicture, so both views show the same image.
        RemoteViews customView = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId(context,"layout_playup_noti_youtube_style"));

        customView.setTextViewText(ResourceUtils.getId(context,"tv_title"), style.title);
        customView.setTextViewText(ResourceUtils.getId(context,"tv_content"), style.content);
        customView.setImageViewBitmap(ResourceUtils.getId(context,"iv_banner"), style.bigPicture);

        // The time is formatted once, when the builder is made, as 24-hour HH:mm in the device
        // locale. A build at 9:07 pm shows "21:07", and the text does not update while the
        // notification stays shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeNow = dateFormat.format(System.currentTimeMillis());

        customView.setTextViewText(ResourceUtils.getId(context,"tv_time"), timeNow);

        // These calls run after the base constructor, so they override its small icon and color.
        // As a result, setSmallIcon and setColor on a YoutubeStyle have no effect on what is
        // shown.
        builder.setStyle(bigPictureStyle)
                .setSmallIcon(ResourceUtils.getDrawableId(context,"playup_notification_ic_youtube_white"))   // setSmallIcon(int) must be specified
                .setCustomContentView(customView)
                .setColor(Color.parseColor("#FF0000"));
    }

    private NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * The id must match the one given to notify for that notification.
     */
    public static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Removes every notification this app has posted, whatever its id or channel.
     */
    public static void cancelAll(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Does nothing below Android O, where channels do not exist. On O and later it must run before
     * posting on that channelId. Any exception is printed and swallowed, so a failed channel
     * creation never reaches the caller.
     */
    public static void createNotificationChannel(Context context, String id, String name, String description, int importance) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting again with an id that is still shown replaces that notification instead of adding a
     * second one.
     */
    public static void notify(Context context, int id, Notification notification) {
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    /**
     * B is the concrete style type, so the shared setters return it and chained calls keep the
     * subclass's own setters in reach. The casts to B are unchecked and hold only because each
     * subclass names itself, or its parent, as B.
     */
    private static class BaseStyle<B extends BaseStyle> {
        protected @DrawableRes int smallIcon;
        protected Bitmap largeIcon;
        /**
         * 0 means no resource chosen. A nonzero value takes precedence over largeIconUrl at build
         * time.
         */
        protected @DrawableRes int largeIconResourceId;
        /**
         * Not set by this constructor, so it is null until resetLargeIcon or setLargeIcon(String)
         * runs. Null counts as empty at build time.
         */
        protected String largeIconUrl;

        protected Context context;
        protected String channelId;
        protected String title;
        protected String content;
        protected int priority;
        protected String category;
        protected int visibility;
        protected boolean isOnlyAlertOnce;
        protected boolean isOngoing;
        protected boolean isAutoCancel;
        /**
         * A color resource id. 0 means unset and is replaced with colorPrimary at build time.
         */
        protected int color;

        protected PendingIntent contentIntent;

        /**
         * With only these defaults, a built notification has the app icon, empty title and
         * content, high priority, message category, public visibility, no auto-cancel and no
         * content intent.
         */
        protected BaseStyle(@NonNull Context context, @NonNull String channelId) {
            this.context = context;
            this.channelId = channelId;
            this.title = "";
            this.content = "";
            // getApplicationInfo().icon is the app's manifest icon resource id, so every style has
            // a small icon even without setSmallIcon.
            this.smallIcon = this.context.getApplicationInfo().icon;
            this.largeIcon = null;
            this.priority = NotificationCompat.PRIORITY_HIGH;
            this.category = NotificationCompat.CATEGORY_MESSAGE;
            this.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            this.isOnlyAlertOnce = false;
            this.isOngoing = false;
            this.isAutoCancel = false;
            this.color = 0;
            this.contentIntent = null;
        }

        /**
         * Here the static type of this is BaseStyle, so the BaseStyle constructor is chosen. Each
         * richer style overrides getBuilder so that its own constructor overload is used. Every
         * call makes a new builder and loads the icons again.
         */
        public NotificationCompat.Builder getBuilder() {
            return new PlayupNotification(this).getBuilder();
        }

        /**
         * Clears all three large icon sources, so only the latest setLargeIcon call decides the
         * icon.
         */
        protected void resetLargeIcon() {
            this.largeIcon = null;
            this.largeIconResourceId = 0;
            this.largeIconUrl = "";
        }

        public B setAutoCancel(@NonNull boolean isAutoCancel) {
            this.isAutoCancel = isAutoCancel;
            return (B) this;
        }

        public B setCategory(@NonNull String category) {
            this.category = category;
            return (B) this;
        }

        public B setColor(@NonNull int color) {
            this.color = color;
            return (B) this;
        }

        public B setContent(@NonNull String content) {
            this.content = content;
            return (B) this;
        }

        public B setContentIntent(@NonNull PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return (B) this;
        }

        /**
         * getDrawable throws for an unknown id. Because the reset runs first, a failed check
         * leaves the style with no chosen large icon rather than the previous one, and the error
         * is only printed.
         */
        public B setLargeIcon(@NonNull int largeIconResourceId) {
            try {
                // reset
                this.resetLargeIcon();

                // validate
                this.context.getResources().getDrawable(largeIconResourceId);
                this.largeIconResourceId = largeIconResourceId;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (B) this;
        }

        public B setLargeIcon(@NonNull Bitmap largeIcon) {
            this.resetLargeIcon();
            this.largeIcon = largeIcon;
            return (B) this;
        }

        public B setLargeIcon(@NonNull String largeIconUrl) {
            this.resetLargeIcon();
            this.largeIconUrl = largeIconUrl;
            return (B) this;
        }

        public B setOngoing(@NonNull boolean isOngoing) {
            this.isOngoing = isOngoing;
            return (B) this;
        }

        public B setOnlyAlertOnce(@NonNull boolean isOnlyAlertOnce) {
            this.isOnlyAlertOnce = isOnlyAlertOnce;
            return (B) this;
        }

        public B setPriority(@NonNull int priority) {
            this.priority = priority;
            return (B) this;
        }

        /**
         * Unlike setLargeIcon, this does not reset first: an id that fails the getDrawable check
         * keeps the previous small icon, which is the app icon by default.
         */
        public B setSmallIcon(@NonNull int smallIcon) {
            try {
                // validate
                this.context.getResources().getDrawable(smallIcon);
                this.smallIcon = smallIcon;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (B) this;
        }

        public B setTitle(@NonNull String title) {
            this.title = title;
            return (B) this;
        }

        public B setVisibility(@NonNull int visibility) {
            this.visibility = visibility;
            return (B) this;
        }

    }

    /**
     * Uses the inherited getBuilder, so it gets only the base builder fields and no expanded
     * style. The overrides only narrow the return types.
     */
    public static class BasicStyle extends BaseStyle<BasicStyle> {
        public BasicStyle(@NonNull Context context, @NonNull String channelId) {
            super(context, channelId);
        }

        @Override
        public BasicStyle setContent(@NonNull String content) {
            return super.setContent(content);
        }

        @Override
        public BasicStyle setContentIntent(@NonNull PendingIntent contentIntent) {
            return super.setContentIntent(contentIntent);
        }

        @Override
        public BasicStyle setSmallIcon(@NonNull int smallIcon) {
            return super.setSmallIcon(smallIcon);
        }

        @Override
        public BasicStyle setTitle(@NonNull String title) {
            return super.setTitle(title);
        }
    }

    public static class BigTextStyle extends BaseStyle<BigTextStyle> {
        /**
         * The three texts start as "", and empty values fall back to content or title at build
         * time.
         */
        protected String bigText;
        protected String bigContentTitle;
        protected String summaryText;

        public BigTextStyle(@NonNull Context context, @NonNull String channelId) {
            super(context, channelId);
            this.channelId = channelId;
            this.bigText = "";
            this.bigContentTitle = "";
            this.summaryText = "";
        }

        /**
         * Overridden so that the BigTextStyle constructor overload is chosen. Inheriting the base
         * method would drop the expanded text.
         */
        @Override
        public NotificationCompat.Builder getBuilder() {
            return new PlayupNotification(this).getBuilder();
        }

        public BigTextStyle setBigText(@NonNull String bigText) {
            this.bigText = bigText;
            return this;
        }

        public BigTextStyle setBigTitle(@NonNull String bigContentTitle) {
            this.bigContentTitle = bigContentTitle;
            return this;
        }

        @Override
        public BigTextStyle setContent(@NonNull String content) {
            return super.setContent(content);
        }

        @Override
        public BigTextStyle setContentIntent(@NonNull PendingIntent contentIntent) {
            return super.setContentIntent(contentIntent);
        }

        @Override
        public BigTextStyle setSmallIcon(@NonNull int smallIcon) {
            return super.setSmallIcon(smallIcon);
        }

        public BigTextStyle setSummaryText(@NonNull String summaryText) {
            this.summaryText = summaryText;
            return this;
        }

        @Override
        public BigTextStyle setTitle(@NonNull String title) {
            return super.setTitle(title);
        }
    }

    /**
     * T lets YoutubeStyle keep its own type through chained calls. The base setters return
     * BigPictureStyle here, so each one is overridden with a cast to T.
     */
    public static class BigPictureStyle<T extends BigPictureStyle> extends BaseStyle<BigPictureStyle> {
        protected Bitmap bigLargeIcon;
        protected @DrawableRes int bigLargeIconResourceId;
        protected String bigLargeIconUrl;

        protected Bitmap bigPicture;
        protected @DrawableRes int bigPictureResourceId;
        protected String bigPictureUrl;

        protected String bigContentTitle;
        protected String summaryText;

        /**
         * The reset calls dispatch to subclass overrides, so a YoutubeStyle starts with the tiny
         * drawable as its large icon instead of the app icon. resetLargeIcon must run before
         * resetBigPicture, because the latter copies largeIcon into bigPicture.
         */
        public BigPictureStyle(@NonNull Context context, @NonNull String channelId) {
            super(context, channelId);
            this.resetLargeIcon();
            this.resetBigLargeIcon();
            this.resetBigPicture();
        }

        private void resetBigPicture() {
            // Copies the current large icon, so clearing the picture leaves the large icon as the
            // picture.
            this.bigPicture = this.largeIcon;
            this.bigPictureResourceId = 0;
            this.bigPictureUrl = "";
        }

        @Override
        public NotificationCompat.Builder getBuilder() {
            return new PlayupNotification(this).getBuilder();
        }

        protected void resetBigLargeIcon() {
            // The default expanded large icon is the bundled tiny drawable, looked up by name.
            this.bigLargeIcon = BitmapUtils.fromResource(context, ResourceUtils.getDrawableId(context,"playup_notification_ic_tiny"));
            this.bigLargeIconResourceId = 0;
            this.bigLargeIconUrl = "";
        }

        /**
         * The base reset leaves largeIcon null; this one loads the app icon bitmap instead, so a
         * big picture style starts with a large icon.
         */
        @Override
        protected void resetLargeIcon() {
            super.resetLargeIcon();
            this.largeIcon = BitmapUtils.fromResource(context, context.getApplicationInfo().icon);
            this.largeIconResourceId = 0;
            this.largeIconUrl = "";
        }

        public T setBigLargeIcon(@NonNull int bigLargeIconResourceId) {
            this.resetBigLargeIcon();
            this.bigLargeIconResourceId = bigLargeIconResourceId;
            return (T) this;
        }

        public T setBigLargeIcon(@NonNull Bitmap bigLargeIcon) {
            this.resetBigLargeIcon();
            this.bigLargeIcon = bigLargeIcon;
            return (T) this;
        }

        public T setBigLargeIcon(@NonNull String bigLargeIconUrl) {
            this.resetBigLargeIcon();
            this.bigLargeIconUrl = bigLargeIconUrl;
            return (T) this;
        }

        /**
         * The resource is loaded only at build time. An id of 0 keeps the large icon copied in by
         * the reset as the picture.
         */
        public T setBigPicture(@NonNull int bigPictureResourceId) {
            this.resetBigPicture();
            this.bigPictureResourceId = bigPictureResourceId;
            return (T) this;
        }

        public T setBigPicture(@NonNull Bitmap picture) {
            this.resetBigPicture();
            this.bigPicture = picture;
            return (T) this;
        }

        /**
         * Unlike the resource overload, this fetches the URL as soon as the setter is called, and
         * bigPictureUrl stays empty.
         */
        public T setBigPicture(@NonNull String url) {
            this.resetBigPicture();
            this.bigPicture = BitmapUtils.fromUrl(url);
            return (T) this;
        }

        public T setBigTitle(@NonNull String bigContentTitle) {
            this.bigContentTitle = bigContentTitle;
            return (T) this;
        }

        @Override
        public T setContent(@NonNull String content) {
            return (T) super.setContent(content);
        }

        @Override
        public T setContentIntent(@NonNull PendingIntent contentIntent) {
            return (T) super.setContentIntent(contentIntent);
        }

        @Override
        public T setLargeIcon(@NonNull int largeIconResourceId) {
            return (T) super.setLargeIcon(largeIconResourceId);
        }

        @Override
        public T setLargeIcon(@NonNull Bitmap largeIcon) {
            return (T) super.setLargeIcon(largeIcon);
        }

        @Override
        public T setLargeIcon(@NonNull String largeIconUrl) {
            return (T) super.setLargeIcon(largeIconUrl);
        }

        @Override
        public T setSmallIcon(@NonNull int smallIcon) {
            return (T) super.setSmallIcon(smallIcon);
        }

        public T setSummaryText(@NonNull String summaryText) {
            this.summaryText = summaryText;
            return (T) this;
        }

        @Override
        public T setTitle(@NonNull String title) {
            return (T) super.setTitle(title);
        }
    }

    /**
     * backgroundId and ctaBackgroundId may be color or drawable resource ids. Both start at 0 and
     * are resolved by the fallback chains in the CtaStyle constructor.
     */
    public static class CtaStyle extends BaseStyle<CtaStyle> {
        protected int backgroundId;
        protected String ctaText;
        protected int ctaBackgroundId;

        public CtaStyle(@NonNull Context context, @NonNull String channelId) {
            super(context, channelId);
        }

        @Override
        public NotificationCompat.Builder getBuilder() {
            // Overridden so that the CtaStyle constructor overload is chosen and the custom layout
            // is attached.
            return new PlayupNotification(this).getBuilder();
        }

        public CtaStyle setBackground(@NonNull int backgroundId) {
            this.backgroundId = backgroundId;
            return this;
        }

        @Override
        public CtaStyle setContent(@NonNull String content) {
            return super.setContent(content);
        }

        @Override
        public CtaStyle setContentIntent(@NonNull PendingIntent contentIntent) {
            return super.setContentIntent(contentIntent);
        }

        public CtaStyle setCtaBackground(@NonNull int ctaBackgroundId) {
            this.ctaBackgroundId = ctaBackgroundId;
            return this;
        }

        public CtaStyle setCtaText(@NonNull String ctaText) {
            this.ctaText = ctaText;
            return this;
        }

        @Override
        public CtaStyle setLargeIcon(@NonNull int largeIconResourceId) {
            return super.setLargeIcon(largeIconResourceId);
        }

        @Override
        public CtaStyle setLargeIcon(@NonNull Bitmap largeIcon) {
            return super.setLargeIcon(largeIcon);
        }

        @Override
        public CtaStyle setLargeIcon(@NonNull String largeIconUrl) {
            return super.setLargeIcon(largeIconUrl);
        }

        @Override
        public CtaStyle setSmallIcon(@NonNull int smallIcon) {
            return super.setSmallIcon(smallIcon);
        }

        @Override
        public CtaStyle setTitle(@NonNull String title) {
            return super.setTitle(title);
        }
    }

    /**
     * Its getBuilder picks the YoutubeStyle overload, which is more specific than BigPictureStyle,
     * so both the expanded picture and the custom collapsed layout are set.
     */
    public static class YoutubeStyle extends BigPictureStyle<YoutubeStyle> {
        public YoutubeStyle(@NonNull Context context, @NonNull String channelId) {
            super(context, channelId);
        }

        @Override
        public NotificationCompat.Builder getBuilder() {
            return new PlayupNotification(this).getBuilder();
        }

        @Override
        protected void resetBigLargeIcon() {
            super.resetBigLargeIcon();
            this.bigLargeIcon = BitmapUtils.fromResource(context, ResourceUtils.getDrawableId(context,"playup_notification_ic_tiny"));
        }

        @Override
        protected void resetLargeIcon() {
            super.resetLargeIcon();
            // Replaces the app icon loaded by BigPictureStyle with the tiny drawable. A YouTube
            // style without setLargeIcon shows that drawable, and also uses it as the banner when
            // no picture is set.
            this.largeIcon = BitmapUtils.fromResource(context, ResourceUtils.getDrawableId(context,"playup_notification_ic_tiny"));
        }

        @Override
        public YoutubeStyle setBigLargeIcon(@NonNull int bigLargeIconResourceId) {
            return super.setBigLargeIcon(bigLargeIconResourceId);
        }

        @Override
        public YoutubeStyle setBigLargeIcon(@NonNull Bitmap bigLargeIcon) {
            return super.setBigLargeIcon(bigLargeIcon);
        }

        @Override
        public YoutubeStyle setBigLargeIcon(@NonNull String bigLargeIconUrl) {
            return super.setBigLargeIcon(bigLargeIconUrl);
        }

        @Override
        public YoutubeStyle setBigPicture(@NonNull int bigPictureResourceId) {
            return super.setBigPicture(bigPictureResourceId);
        }

        @Override
        public YoutubeStyle setBigPicture(@NonNull Bitmap picture) {
            return super.setBigPicture(picture);
        }

        @Override
        public YoutubeStyle setBigPicture(@NonNull String url) {
            return super.setBigPicture(url);
        }

        @Override
        public YoutubeStyle setBigTitle(@NonNull String bigContentTitle) {
            return super.setBigTitle(bigContentTitle);
        }

        @Override
        public YoutubeStyle setContent(@NonNull String content) {
            return super.setContent(content);
        }

        @Override
        public YoutubeStyle setContentIntent(@NonNull PendingIntent contentIntent) {
            return super.setContentIntent(contentIntent);
        }

        @Override
        public YoutubeStyle setLargeIcon(@NonNull int largeIconResourceId) {
            return super.setLargeIcon(largeIconResourceId);
        }

        @Override
        public YoutubeStyle setLargeIcon(@NonNull Bitmap largeIcon) {
            return super.setLargeIcon(largeIcon);
        }

        @Override
        public YoutubeStyle setLargeIcon(@NonNull String largeIconUrl) {
            return super.setLargeIcon(largeIconUrl);
        }

        @Override
        public YoutubeStyle setSmallIcon(@NonNull int smallIcon) {
            return super.setSmallIcon(smallIcon);
        }

        @Override
        public YoutubeStyle setSummaryText(@NonNull String summaryText) {
            return super.setSummaryText(summaryText);
        }

        @Override
        public YoutubeStyle setTitle(@NonNull String title) {
            return super.setTitle(title);
        }
    }
}
