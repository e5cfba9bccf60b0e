/*
 * Runs a video cut through a VideoEditSession and turns the cutter's callbacks into progress
 * display, saved-file bookkeeping, toasts, analytics and a CutCallback. startCut shows the
 * progress view and starts the session with an anonymous CutListener; if the session returns a
 * nonzero code, startCut handles that failure at once. When the cut finishes, it copies timestamp
 * and attachment info from the source path to the output, registers the output with FileManager
 * and opens the result screen. The cancel and error paths instead hide progress, show or report
 * the failure, and call onFailure.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.media.VideoCutter;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoCutHelper {

	/**
	 * Receives the outcome of startCut. Callers may pass null, because both notify helpers skip a
	 * null callback.
	 */
	public interface CutCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * 剪切视频
	 */
	public static void startCut(final Context context, final String path, VideoEditPlayerInfo editInfo,
			final VideoEditSession session, final VideoEditProgressView progressView, final CutCallback cutCallback) {

		// The progress view is shown right after this check, so startCut must run on the main
		// looper; any other thread gets IllegalThreadStateException.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalThreadStateException("Please call me in UI thread!");
		}

		if (progressView != null) {
			progressView.showProgress();
		}

		final VideoEditPlayerInfo info = editInfo;
		int errcode = session.start(info, new VideoCutter.CutListener() {
			// Stays 0 until onStart runs, and every save-time report subtracts it from the current
			// time.
			private long startTime = 0;

			@Override
			public void onStart() {
				startTime = System.currentTimeMillis();
			}

			@Override
			public void onFinished(String output, long totalDuration) {

				if (progressView != null) {
					progressView.hideProgress();
				}

				// Copies the timestamp from the source path to the output before
				// FileManager.addVideo registers the file.
				FileTimeStamper.copy(path, output);

				//copy file attachment info.
				FileAttachInfoManager.clear();
				// Attachment entries for the three prefixes are copied from source to output
				// between the clear and clearAll calls.
				FileAttachInfoManager.copyInfo(path, output, "attach_classname_");
				FileAttachInfoManager.copyInfo(path, output, "attach_pkgname_");
				FileAttachInfoManager.copyInfo(path, output, "attach_appname_");
				FileAttachInfoManager.clearAll();

				// True if the edit adds a visible watermark or the database already marks the
				// source as watermarked. For example, a hidden edit watermark on a marked source
				// still gives true.
				boolean hasWatermark = (info.waterMark != null && info.waterMark.show)
						|| VideoDatabase.hasWatermarkByPath(path);
				FileManager.addVideo(context, output, hasWatermark, false);

				TrimDetailsReporter.reportSaveVideoSuccess();
				TrimDetailsReporter.reportTrimSaveTime(System.currentTimeMillis() - startTime, "success");


				// The toast, result screen and onSuccess happen only when the context is an
				// Activity that is not destroyed. Otherwise the file is still added and reported,
				// but no callback is made.
				if (context instanceof Activity && !((Activity) context).isDestroyed()) {
					ToastUtil.showLongToastRes(context, R.string.durec_cut_toast_success);
					DuVideoEditResultActivity.start(context, output, hasWatermark, 0);

					notifySuccess(cutCallback);
				}
			}

			// Handled as a cancel: it reports "cancel" timing and calls onFailure, not onSuccess.
			@Override
			public void onComplete() {
				TrimDetailsReporter.reportSaveVideoCancel();
				TrimDetailsReporter.reportTrimSaveTime(System.currentTimeMillis() - startTime, "cancel");

				if (progressView != null) {

					progressView.hideProgress();
				}
				notifyFailure(cutCallback);
			}

			@Override
			public void onError(Exception e) {
				TrimDetailsReporter.reportSaveVideoFail();
				TrimDetailsReporter.reportTrimSaveTime(System.currentTimeMillis() - startTime, "fail");


				if (progressView != null) {
					progressView.hideProgress();
				}

				// Out-of-space errors get their own message, and any other exception shows the
				// generic failure toast.
				if (e instanceof ExceptionUtil.OutOfSpaceException) {
					ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space);
				} else {
					ToastUtil.showLongToastRes(R.string.durec_common_video_fail);
				}

				notifyFailure(cutCallback);
			}

			@Override
			public void onProgress(int progress) {
				if (progressView != null) {
					progressView.setProgress(progress);
				}
			}
		});

		// 0 means the cut has started; other codes are start failures
		if (errcode != 0) {
			// Unlike the listener's failure paths, this path sends no save time, only the failure
			// report.
			TrimDetailsReporter.reportSaveVideoFail();

			if (progressView != null) {
				progressView.hideProgress();
			}

			// The start code picks the toast: 3 or 5 show the no-space message, 4 shows the
			// maximum file size tip, and any other nonzero code, such as 1, shows the generic
			// failure.
			if (errcode == 3 || errcode == 5) {
				ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space);
			} else if (errcode == 4) {
				ToastUtil.showLongToastRes(R.string.durec_cut_video_max_file_size_tip);
			} else {
				ToastUtil.showLongToastRes(R.string.durec_common_video_fail);
			}

			notifyFailure(cutCallback);
		}
	}

	private static void notifySuccess(CutCallback cutCallback) {
		if (cutCallback != null) {
			cutCallback.onSuccess();
		}
	}

	private static void notifyFailure(CutCallback cutCallback) {
		if (cutCallback != null) {
			cutCallback.onFailure();
		}
	}
}
