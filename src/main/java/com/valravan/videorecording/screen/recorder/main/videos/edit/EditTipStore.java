/*
 * Stores pending-tip state in the "sp_video_edit" preferences: one boolean per TabFunction, plus a
 * summary flag that is set whenever a type is first seen. The static block seeds flags at class
 * load. clearTipPending turns one type off and drops the summary flag once no type is still
 * pending, and isTipPending and hasPendingTip read the stored values.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditTabs.TabFunction;

/**
 * 管理了所有视频编辑的相关TIP的信息
 */
public class EditTipStore {

	/**
	 * The prefs are taken from the application context, so callers never pass a Context.
	 */
	private static BasePrefs prefs = new BasePrefs() {
		@Override
		protected SharedPreferences getPreferences() {
			return DuRecorderApplication.getAppContext().getSharedPreferences("sp_video_edit", Context.MODE_PRIVATE);
		}
	};

	static {
		// This runs once, when the class is loaded, so every TabFunction has a flag before any query.
		initTipFlags(TabFunction.values());
	}

	/**
	 * Keys are "k_nfp_" plus the type's toString(), so changing that string makes a type look new
	 * and pending again. For example, if type A is stored as false and type B is absent, only B is
	 * written as true and the summary flag becomes true; A keeps its stored value. An empty array
	 * wipes every key instead.
	 */
	private static void initTipFlags(TabFunction[] types) {
		if (types.length == 0) {
			prefs.clearAll();
		} else {
			prefs.beginBatchEdit();
			boolean hasPending = false;
			for (TabFunction tipType : types) {
				// 新添加进来的类型，设置pending
				if (!prefs.containsKey("k_nfp_" + tipType.toString())) {
					prefs.putBoolean("k_nfp_" + tipType.toString(), true);
					hasPending = true;
				}
			}

			if (hasPending) {
				prefs.putBoolean("k_svebrd", true);
			}

			prefs.commitBatchEdit();
		}
	}

	/**
	 * The summary flag is rechecked only while it is on. The scan covers every TabFunction and
	 * stops at the first one still pending.
	 */
	public static void clearTipPending(TabFunction type) {
		prefs.putBoolean("k_nfp_" + type.toString(), false);
		if (hasPendingTip()) {
			TabFunction[] types = TabFunction.values();
			boolean hasTipPending = false;
			for (TabFunction type1 : types) {
				if (isTipPending(type1)) {
					hasTipPending = true;
					break;
				}
			}

			if (!hasTipPending) {
				clearPendingFlag();
			}
		}
	}

	public static boolean isTipPending(TabFunction type) {
		return prefs.getBoolean("k_nfp_" + type.toString(), false);
	}

	public static boolean hasPendingTip() {
		return prefs.getBoolean("k_svebrd", false);
	}

	public static void clearPendingFlag() {
		prefs.putBoolean("k_svebrd", false);
	}
}
