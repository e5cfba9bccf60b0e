/*
 * Scans the recorder's storage directories for mp4 recordings and for jpg, png and gif pictures.
 * Each file becomes a LocalVideo or PictureItem whose date comes first from VideoDatabase, then
 * from the system MediaStore, then from the file itself; for videos the duration comes from the
 * same sources. It also registers new videos and images in VideoDatabase and announces them with
 * local broadcasts. It builds time-stamped paths for new recordings, lists leftover files in
 * ".recording" folders, and periodically deletes database rows whose files are gone. All methods
 * are static and share no fields; shared state lives in VideoDatabase, AppPrefs and the file
 * system.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.picture.PictureItem;
import com.valravan.videorecording.screen.recorder.main.video.LocalVideo;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager {

	/**
	 * Directory sets are read in order (root, recorder, repaired) and the results are concatenated
	 * without removing duplicates; null or empty entries are skipped.
	 */
	public static List<LocalVideo> listVideoRecords(Context context) {
		List<LocalVideo> allRecords = new ArrayList<LocalVideo>();

		String[] rootPaths = AppStoragePaths.RecorderRootPaths.getRootDirs();
		for (String rootPath : rootPaths) {
			if (!TextUtils.isEmpty(rootPath)) {
                List<LocalVideo> records = listVideosInDir(context, rootPath);
                allRecords.addAll(records);
			}
		}


        String[]	videoRecorderDir = AppStoragePaths.RecorderRootPaths.getRecorderDirs();;
		for (String path : videoRecorderDir) {
			if (!TextUtils.isEmpty(path)) {
                List<LocalVideo> videoItems = listVideosInDir(context, path);
                allRecords.addAll(videoItems);
			}
		}


        String[] videoRepairedDir = AppStoragePaths.RecorderRootPaths.getRepairedDirs();
        for (String path : videoRepairedDir) {
            if (!TextUtils.isEmpty(path)) {
                List<LocalVideo> videoItems = listVideosInDir(context, path);
                allRecords.addAll(videoItems);
            }
        }

		return allRecords;
	}

	private static List<LocalVideo> listVideosInDir(Context context, String path) {
		Logger.info("DuFileManager", "path:" + path);

	    // The directory is handed to FileHelper.ensureDirectory before listing. listFiles returns
	    // null for a missing or unreadable path, and the check below treats that as an empty
	    // folder.
	    FileHelper.ensureDirectory(path);

		File file = new File(path);
		File[] files = file.listFiles();

		List<LocalVideo> localRecords = new ArrayList<LocalVideo>();

		if ((files != null) && (files.length > 0)) {
			for (File f : files) {
				// Only plain files directly in the folder are considered; subfolders are not
				// searched.
				if (f.isFile()) {
                    LocalVideo localVideo = buildVideoRecord(context, f);
                    if (localVideo != null) {
                        localRecords.add(localVideo);
                    }
				}
			}
		}
		return localRecords;
	}

    /**
     * Returns null when the file does not exist or its name has no ".mp4". Because lastIndexOf is
     * used, "clip.mp4" gives the simple title "clip", and "a.mp4.bak" is also accepted, with the
     * simple title "a".
     */
    public static LocalVideo buildVideoRecord(Context context, File file) {

		LocalVideo localVideo = null;
	    if (file.exists()) {
	    	localVideo = new LocalVideo();

			String localPath = file.getAbsolutePath();
	    	String name = file.getName();
			String simpleTitle;

	    	int index = name.lastIndexOf(".mp4");
	    	if(index < 0) {
				return null;
			}
	    	else {
				simpleTitle = name.substring(0, index);
			}

	    	long durationMs;
	    	long date;
	    	boolean watermark = false;
			boolean repaired = false;

			// A database row supplies date, duration, watermark and repaired together. Without
			// one, watermark and repaired stay false and MediaStore is tried.
			LocalVideo dbRecord = VideoDatabase.queryByPath(localPath);
			if (dbRecord != null) {
			    date = dbRecord.getDate();
			    durationMs = dbRecord.getDurationMs();
			    watermark = dbRecord.hasWatermark();
				repaired = dbRecord.isRepaired();
			} else {
				LocalVideo mediaRecord = queryMediaRecord(context, localPath);
		    	// queryMediaRecord reports a missing row as zero fields, so a zero date or
		    	// duration sends both values to the file-based fallback.
		    	if (mediaRecord == null || mediaRecord.getDate() == 0 || mediaRecord.getDurationMs() == 0 ) {
		    		// The FileTimeStamper value from readDuration is divided by 1000 to give
		    		// seconds, the unit of MediaStore's DATE_ADDED and of the dates set in
		    		// addVideo. A failed read gives 0, so the date becomes 0.
		    		date = readDuration(localPath) / 1000L;
		    		durationMs = FileHelper.getVideoDuration(localPath);
		    	} else {
		    		durationMs = mediaRecord.getDurationMs();
		    		date = mediaRecord.getDate();
		    	}
			}

        
	    	localVideo.setDate(date);
	    	localVideo.setDurationMs(durationMs);
	    	localVideo.setTitle(name);
	    	localVideo.setSimpleTitle(simpleTitle);
	    	localVideo.setSize(file.length());
	    	localVideo.setLocalPath(localPath);
	    	localVideo.setWatermark(watermark);
			localVideo.setRepaired(repaired);
			
	    }
     return localVideo;
    }
	
	public static List<File> listRecordingTempFiles() {
		List<File> result = new ArrayList<>();

		String[] rootPaths = AppStoragePaths.RecorderRootPaths.getRootDirs();
		for (String rootPath : rootPaths) {
			if (!TextUtils.isEmpty(rootPath)) {
				// Each root's temp folder is "<root>/.recording"; a missing folder adds nothing.
				String recordingTempDir = rootPath + "/" + ".recording";
				List<File> files = listFilesInDir(recordingTempDir);
				result.addAll(files);
			}
		}

		return result;
	}
	
	/**
	 * Returns an empty list, never null, when the directory is missing, is not a directory or has
	 * no plain files.
	 */
	private static List<File> listFilesInDir(String dir) {
		List<File> result = new ArrayList<>();
		File dirFile = new File(dir);
		if (dirFile.exists() && dirFile.isDirectory()) {
			File[] files = dirFile.listFiles();
			if (files != null && files.length > 0) {
				int count = files.length;
				for (int i = 0; i < count; i++) {
					File file = files[i];
					if (file != null && file.isFile()) {
						result.add(file);
					}
				}
			}
		}
		return result;
	}

    /**
     * Returns the getCreated value of the FileTimeStamper read from the file. It returns 0 for an
     * empty path, a missing file, a null stamper or any exception during the read.
     */
    public static long readDuration(String localPath) {
    	if (TextUtils.isEmpty(localPath)) {
    		return 0;
    	} else {
    		File file = new File(localPath);
    		if (file.exists()) {
    			FileTimeStamper main = null;
    			try {
    				long duration = 0;
    				main = FileTimeStamper.read(file);
    				if (main != null) {
    					duration = main.getCreated();
    				}
					return duration;
				} catch (Exception e) {
					Logger.error("DuFileManager", "read file err: " + Log.getStackTraceString(e));
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }
	
	public static String createVideoPath() {
		String path = null;
		// The name is the current local time as yyyyMMdd_HHmmss plus ".mp4", so two calls within
		// the same second produce the same path. The result is null when there is no root
		// directory.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeTag = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		String fileName = timeTag + ".mp4";
		String rootDir = AppStoragePaths.RecorderRootPaths.getRootDir();
		if(rootDir != null) {
			path = rootDir + File.separator + fileName;
		}
		return path;
	}
	
	public static String sanitizeFileName(String fileName) {
		// Removes backslash, slash, colon, asterisk, question mark, angle brackets, pipe and
		// double quote; for example "a:b?.mp4" becomes "ab.mp4".
		String forbiddenChars = "[\\\\/:*?<>|\"]";
		Pattern r = Pattern.compile(forbiddenChars);
		Matcher m = r.matcher(fileName);
		return m.replaceAll("");
	}

	public static List<PictureItem> listPictures(Context context) {
		List<PictureItem> allRecords = new ArrayList<>();

		// Picture sources are read in order (screenshot, recorder, gif) and concatenated.
		String[] rootPaths = AppStoragePaths.ScreenRecorderPaths.getScreenShotDirs();
		for (String rootPath : rootPaths) {
			if (!TextUtils.isEmpty(rootPath)) {
				List<PictureItem> records = listPicturesInDir(context, rootPath);
				allRecords.addAll(records);
			}
		}

		String[]  picRecorderDir = AppStoragePaths.ScreenRecorderPaths.getRecorderDirs();
		for (String path : picRecorderDir) {
			if (!TextUtils.isEmpty(path)) {
				List<PictureItem> videoItems = listPicturesInDir(context, path);
				allRecords.addAll(videoItems);
			}
		}

        String[] picGiftDir = AppStoragePaths.ScreenRecorderPaths.getGifDirs();
        for (String path : picGiftDir) {
            if (!TextUtils.isEmpty(path)) {
                List<PictureItem> videoItems = listPicturesInDir(context, path);
                allRecords.addAll(videoItems);
            }
        }

		return allRecords;
	}

	private static List<PictureItem> listPicturesInDir(Context context, String path) {
		Logger.info("DuFileManager", "path:" + path);

		FileHelper.ensureDirectory(path);

		File file = new File(path);
		File[] files = file.listFiles();

		List<PictureItem> images = new ArrayList<>();

		if ((files != null) && (files.length > 0)) {
			for (File f : files) {
				if (f.isFile()) {
					PictureItem item = buildPictureItem(context, f);
					if (item != null) {
						images.add(item);
					}
				}
			}
		}
		return images;
	}

	public static PictureItem buildPictureItem(Context context, File file) {

		PictureItem item = null;
		if (file.exists()) {
			item = new PictureItem();

			String name = file.getName();
			// An extension counts if it appears anywhere in the name, not only at the end.
			int jpgIndex = name.lastIndexOf(".jpg");
			int gifIndex = name.lastIndexOf(".gif");
			int pngIndex = name.lastIndexOf(".png");

			if(jpgIndex >= 0 || pngIndex >= 0 || gifIndex >= 0 ) {
				// A gif-bearing name of 1024 bytes or less is rejected; for example a 900-byte
				// "x.gif" returns null while a 900-byte "x.png" is kept.
				if (gifIndex >= 0 && file.length() <= 1024) {
					return null;
				}
			}else{
				return null;
			}

			String localPath = file.getAbsolutePath();
			// File.hashCode is derived from the path, so the same file gets the same id on every
			// scan.
			item.setId(file.hashCode());
			item.setPath(localPath);

			long date;
			LocalVideo dbRecord = VideoDatabase.queryByPath(localPath);
			if (dbRecord != null) {
				date = dbRecord.getDate();
			} else {
				LocalVideo mediaRecord = queryMediaRecord(context, localPath);
				if ( mediaRecord != null && mediaRecord.getDate() != 0 ) {
					date = mediaRecord.getDate();
				} else{
					// lastModified is in milliseconds; dividing by 1000 matches the seconds used
					// by the other two date sources.
					date = file.lastModified() / 1000;
				}
			}
			item.setDate(date);
		}
		return item;
	}

	/**
	 * The work runs through ThreadUtils.execute, so this returns before anything is stored.
	 * Duration is read from the file, FileHelper.updateOrInsertVideo is called, and the row is
	 * inserted with the current time in seconds. VIDEO_CREATED is broadcast last, so receivers see
	 * the row already inserted.
	 */
	public static void addVideo(final Context context, final String path, final boolean watermark, final boolean repaired) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				LocalVideo localVideo = new LocalVideo();
				localVideo.setLocalPath(path);
				long duration = FileHelper.getVideoDuration(path);
				localVideo.setDurationMs(duration);
				FileHelper.updateOrInsertVideo(path, duration);
				localVideo.setDate(System.currentTimeMillis() / 1000);
				localVideo.setWatermark(watermark);
				localVideo.setRepaired(repaired);
				VideoDatabase.insert(localVideo);
				Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.VIDEO_CREATED");
				intent.putExtra("key_video_path", path);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});
	}

	/**
	 * Unlike addVideo, this runs on the caller's thread. The image is stored as a LocalVideo row
	 * with duration 0 in the same database, which is why buildPictureItem consults VideoDatabase
	 * for picture dates.
	 */
	public static void addImage(final Context context, final String path, final boolean watermark) {
		{
			LocalVideo localVideo = new LocalVideo();
			localVideo.setLocalPath(path);
			long duration = 0;
			localVideo.setDurationMs(duration);
			localVideo.setDate(System.currentTimeMillis() / 1000);
			localVideo.setWatermark(watermark);
			VideoDatabase.insert(localVideo);
			Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.ADD_NEW_IMAGE");
			intent.putExtra("key_image_path", path);
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
		}
	}

	/***
	 * Once at least 7 days have passed since the last run, removes the stored
	 * records whose files no longer exist.
	 */
	public static void cleanMissingRecords() {
		long nowTime = System.currentTimeMillis();
		long lastTime = AppPrefs.getDownloadVideoDialogTime();


		// The default time zone offset is added before dividing by milliseconds per day, so days
		// are counted between local midnights. A run at 23:00 followed by one at 01:00 the next
		// day counts as 1 day. A stored 0 gives a gap far above 7, so cleanup runs.
		long lastTimeDay = (lastTime + TimeZone.getDefault().getOffset(lastTime)) / 24 / 60 / 60 / 1000;

		int days = (int) ((nowTime + TimeZone.getDefault().getOffset(nowTime)) / 24 / 60 / 60 / 1000) - (int) lastTimeDay;

		if(days >= 7){
			// The timestamp is saved only after the scan completes, so if the worker dies
			// mid-scan, the next call repeats the cleanup.
			final long time = nowTime;

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Every row is checked, including image rows added by addImage.
					ArrayList<LocalVideo> allVideos = VideoDatabase.queryAll();
					ArrayList<String> missingPaths = new ArrayList<>();
					if (allVideos != null && allVideos.size() > 0) {
						for (LocalVideo video : allVideos) {
							String localPath = video.getLocalPath();
							File file = new File(localPath);
							if (!file.exists()) {
								missingPaths.add(localPath);
							}
						}
					}
					if (missingPaths.size() > 0) {
						VideoDatabase.deletePaths(missingPaths);
					}

					AppPrefs.setDownloadVideoDialogTime(time);
				}
			}, "FileManager");

			t.start();
		}
	}

	/**
	 * Picks the MediaStore table by extension. Any other extension, including ".gif", queries the
	 * general Files table with all columns but reads none of them. The result is null only when
	 * the resolver or cursor is null. When no row matches, an empty LocalVideo is still returned,
	 * and callers read its zero date or duration as missing.
	 */
	public static LocalVideo queryMediaRecord(Context context, String path) {
		LocalVideo localVideo = null;
		ContentResolver resolver = context.getApplicationContext().getContentResolver();
		if (resolver != null) {
			Uri contentUri = MediaStore.Files.getContentUri("external");
			String[] projections = null;
			String[] whereArgs = new String[] { path };
			if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				projections = new String[] { MediaStore.Images.ImageColumns.DATE_ADDED  };
			} else if (path.endsWith(".mp4")) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				projections = new String[] { MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION };
			}
			
			// "_data=?" matches the stored absolute path exactly, and only the first matching row
			// is read.
			Cursor cursor = resolver.query(contentUri, projections, "_data=?", whereArgs, null);
			if (cursor != null) {
				localVideo = new LocalVideo();
				if (cursor.moveToNext()) {
					if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
					    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
					    localVideo.setDate(date);
					} else if (path.endsWith(".mp4")) {
					    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
                        long durationMs = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
					    localVideo.setDate(date);
					    localVideo.setDurationMs(durationMs);
					}
                }
                cursor.close();
            }
        }
        
        return localVideo;
    }
}
