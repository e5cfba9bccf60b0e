/*
 * Supplies the pages of an image preview pager from a list of file paths or http addresses and
 * picks each page's type by its extension. JPG and PNG pages use a zoomable
 * SubsamplingScaleImageView; its size, zoom range and sampled bitmap are worked out on a
 * background thread and applied on the main thread. GIF pages show a static first frame under a
 * play button and play through Glide on a tap, or at once for the page at currentPosition.
 * playingImage, playButton and activePosition track that one playing page, so resetPlayingItem can
 * return it to its frame and destroyItem can drop it.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.R;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.DefaultEventListener;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.valravan.videorecording.screen.recorder.main.picture.picker.widget.ZoomMatrixImageView;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {
    /**
     * The constructor replaces this with the caller's list, kept by reference; the page count and
     * every position index into it.
     */
    private List<String> paths = new ArrayList();
    /**
     * The index whose GIF page starts playing as soon as it is created. resetPlayingItem sets it
     * to -1, which indexOf never returns for a listed path, so no page autoplays after that.
     */
    private int currentPosition;
    private View.OnClickListener clickListener;
    private ImageView playingImage;
    private ImageView playButton;
    /**
     * The position of the GIF page that was last started. destroyItem compares against it, and
     * resetPlayingItem uses it to find that page's path.
     */
    private int activePosition;

    public PreviewPagerAdapter(List<String> paths) {
        this.paths = paths;
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private Object createImageItem(ViewGroup viewGroup, final String path) {
        final Uri uri;
        // Addresses that start with http are parsed as URIs; anything else is treated as a file
        // path.
        if (path.startsWith("http")) {
            uri = Uri.parse(path);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        final Context context = viewGroup.getContext();
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_preview_item, viewGroup, false);

        // Bounds decoding and the sampled decode run off the main thread. computeMaxScale,
        // computeDisplaySize and decodeImageBounds each decode the header again, and for an http
        // path each opens the address anew.
        ThreadUtils.runInBackground(new Runnable() {
            public void run() {
                final float maxScale = PreviewPagerAdapter.this.computeMaxScale(context, path);
                float[] displaySize = PreviewPagerAdapter.this.computeDisplaySize(context, path);
                // The bounds are read from the file, or from the picture fetched from its http
                // address; ones that can't be read decode as 0x0 and the page stays blank.
                if (displaySize[0] > 0.0F && displaySize[1] > 0.0F) {
                    final ImageSource source = ImageSource.uri(uri);

                    int[] bounds = PreviewPagerAdapter.this.decodeImageBounds(path);
                    if (bounds[0] > 0 && bounds[1] > 0) {
                        source.dimensions(bounds[0], bounds[1]);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ImageUtils picks the sample size from the fitted size and the screen
                        // size. The bitmap decoded here is only a preview, because the full image
                        // comes from source.
                        options.inSampleSize = ImageUtils.calculateSampleSize(new Dimension((int) displaySize[0], (int) displaySize[1]), SystemUtils.getScreenWidth(context), SystemUtils.getScreenHeight(context));
                        final Bitmap bitmap = PreviewPagerAdapter.this.decode(path, options);
                        if (bitmap != null) {
                            // View changes must happen on the main thread, so the decoded bitmap
                            // is handed back there.
                            ThreadUtils.runOnMainThread(new Runnable() {
                                public void run() {
                                    if (imageView != null) {
                                        // A maxScale above 1 means the image is narrower than the
                                        // screen, so zoom is allowed from 1 up to the scale that
                                        // fills the width. At or below 1, the view keeps its own
                                        // scale limits.
                                        if (maxScale > 1.0F) {
                                            imageView.setMinimumScaleType(3);
                                            imageView.setMinScale(1.0F);
                                            imageView.setMaxScale(maxScale);
                                        }

                                        int rotate = FileHelper.getImageRotation(path);
                                        imageView.setOrientation(rotate);
                                        imageView.setDoubleTapZoomScale(maxScale);
                                        // The bitmap is shown as a preview while the view loads
                                        // the full source, whose dimensions were set above.
                                        imageView.setImage(source, ImageSource.bitmap(bitmap));
                                        if (maxScale != 0.0F) {
                                            imageView.setOnImageEventListener(new DefaultEventListener() {
                                                public void onImageLoaded() {
                                                    // Once the image has loaded, the view animates to
                                                    // maxScale, centred on the top-left corner.
                                                    imageView.animateScaleAndCenter(maxScale, new PointF(0.0F, 0.0F)).start();
                                                }
                                            });
                                        }

                                    }
                                }
                            });
                        }

                    }
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PreviewPagerAdapter.this.clickListener != null) {
                    PreviewPagerAdapter.this.clickListener.onClick(v);
                }

            }
        });
        return imageView;
    }

    private Object createGifItem(ViewGroup viewGroup, final String path, final int position) {
        final Context context = viewGroup.getContext();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout parent = new FrameLayout(context);
        parent.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final ZoomMatrixImageView zoomView = new ZoomMatrixImageView(context);
        params.gravity = Gravity.CENTER;
        zoomView.setZoomType(ZoomMatrixImageView.ZoomType.FIT_CENTER);
        parent.addView(zoomView, params);

        final ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_media_controller_play_selector);
        playIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreviewPagerAdapter.this.activePosition = position;
                PreviewPagerAdapter.this.setActiveViews(zoomView, playIcon);
                playIcon.setVisibility(View.GONE);
                PreviewPagerAdapter.this.showGifThumbnail(context, zoomView, path);
            }
        });
        FrameLayout.LayoutParams playIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        playIconParams.gravity = Gravity.CENTER;
        parent.addView(playIcon, playIconParams);

        // indexOf returns the first match, so for a path listed twice only its first index can
        // autoplay. The path must also contain .gif after its first character.
        if (this.paths.indexOf(path) == this.currentPosition && path.lastIndexOf(".gif") > 0) {
            this.activePosition = this.currentPosition;
            this.setActiveViews(zoomView, playIcon);
            playIcon.setVisibility(View.GONE);
            this.showGifThumbnail(context, zoomView, path);
        } else {
            // Other GIF pages show the decoded first frame and wait for a tap on the play icon.
            Drawable placeholder = this.createPlaceholder(context, path);
            zoomView.setImageDrawable(placeholder);
            playIcon.setVisibility(View.VISIBLE);
        }

        zoomView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PreviewPagerAdapter.this.clickListener != null) {
                    PreviewPagerAdapter.this.clickListener.onClick(v);
                }

            }
        });
        return parent;
    }

    private void showGifThumbnail(final Context context, ImageView imageView, final String path) {
        Drawable placeholder = this.createPlaceholder(context, path);
        this.loadWithGlide(context, path, placeholder, imageView);
    }

    private void loadWithGlide(final Context context, final String path, final Drawable placeholder, final ImageView imageView) {
        // Glide must be given its target on the main thread. With the placeholder set, the static
        // frame stays visible until the GIF is ready, and DATA caches the fetched source on disk.
        ThreadUtils.runOnMainThread(new Runnable() {
            public void run() {
                if (placeholder != null) {
                    RecorderGlide.with(context).asGif().load(path).placeholder(placeholder).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(imageView);
                } else {
                    RecorderGlide.with(context).asGif().load(path).error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_placeholder).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(imageView);
                }

            }
        });
    }

    private Drawable createPlaceholder(Context context, String path) {
        // Decodes the whole file into a bitmap. Setting the target density makes it draw at the
        // screen's density rather than the default.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(path);
        bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        return bitmapDrawable;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        String path = this.paths.get(position);
        String extension = this.getExtension(path).toLowerCase();
        Object contentView;
        // Each check asks where the extension sits inside a literal. For example, jpg is found at
        // 1 in .jpg and counts, while gif gives -1 in both image literals and 1 in .gif. jpeg
        // matches none of the three and gets an empty ImageView. An empty extension, from a path
        // ending in a dot, gives 4 and goes to the image page.
        if (".jpg".lastIndexOf(extension) > 0 || ".png".lastIndexOf(extension) > 0) {
            contentView = this.createImageItem(container, path);
        } else if (".gif".lastIndexOf(extension) > 0) {
            contentView = this.createGifItem(container, path, position);
        } else {
            contentView = new ImageView(container.getContext());
        }

        // The page is added to the container here and returned as its own key, which
        // isViewFromObject relies on.
        container.addView((View) contentView);
        return contentView;
    }

    private String getExtension(String path) {
        String extension = "";

        try {
            // With no dot, lastIndexOf gives -1, so the whole path becomes the extension.
            extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        } catch (IndexOutOfBoundsException e) {
        }

        return extension.toLowerCase();
    }

    private float computeMaxScale(Context context, String path) {
        int[] bounds = this.decodeImageBounds(path);
        if (bounds[0] != 0 && bounds[1] != 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Screen width divided by image width. A 540-pixel-wide image on a 1080-pixel screen
            // gives 2.0, a 2160-pixel one gives 0.5, and a zero dimension gives 0.
            return (float) displayMetrics.widthPixels / (float) bounds[0];
        } else {
            return 0.0F;
        }
    }

    private float[] computeDisplaySize(Context context, String path) {
        int[] bounds = this.decodeImageBounds(path);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        if (bounds[0] != 0 && bounds[1] != 0) {
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Scales the image to fit inside the screen. A 2000x1000 image on a 1080x1920 screen
            // gets min(0.54, 1.92) = 0.54 and displays at 1080x540.
            float multiple = Math.min((float) width / (float) bounds[0], (float) height / (float) bounds[1]);
            float dispWidth = (float) bounds[0] * multiple;
            float dispHeight = (float) bounds[1] * multiple;
            return new float[]{dispWidth, dispHeight};
        } else {
            return new float[]{0.0F, 0.0F};
        }
    }

    private int[] decodeImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is taken; the size comes back through
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        this.decode(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Decodes a local file, or a picture read from its http address. */
    private Bitmap decode(String path, BitmapFactory.Options options) {
        if (!path.startsWith("http")) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream in = new URL(path).openStream()) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public int getCount() {
        return this.paths.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        Glide.with(container.getContext()).clear(view);
        // Dropping the active views keeps resetPlayingItem from touching a page that is no longer
        // in the pager.
        if (position == this.activePosition) {
            this.playingImage = null;
            this.playButton = null;
        }

    }

    private void setActiveViews(ImageView image, ImageView playButton) {
        this.playingImage = image;
        this.playButton = playButton;
    }

    public void resetPlayingItem(Context context) {
        // Acts only while a GIF is playing, which a hidden play button marks.
        if (this.playingImage != null && this.playButton != null && this.playButton.getVisibility() == View.GONE) {
            Glide.with(context).clear(this.playingImage);
            this.currentPosition = -1;
            this.playButton.setVisibility(View.VISIBLE);
            // Puts back the static first frame of the path at activePosition.
            this.playingImage.setImageDrawable(this.createPlaceholder(this.playingImage.getContext(), this.paths.get(this.activePosition)));
        }

    }

    // Always recreate pages when the data set changes
    public int getItemPosition(Object object) {
        return -2;
    }
}
