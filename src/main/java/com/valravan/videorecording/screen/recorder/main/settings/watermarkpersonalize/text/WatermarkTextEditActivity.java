/*
 * Lets the user type a watermark text and hands it back to the launching activity as a result.
 * start() opens the screen, with any initial text stored under EXTRA_TEXT. onCreate prefills the
 * field and enables OK only if that text is non-empty. After each edit, the text watcher enables
 * OK only while the trimmed text is non-empty, and it reports a text-entry event. The OK click
 * returns the text with RESULT_OK and finishes. The back button first hides the soft keyboard if
 * it looks shown, and only otherwise finishes.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class WatermarkTextEditActivity extends BaseActivity {
	private EditText inputView;
	private TextView saveButton;
	private final View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent result = new Intent();
			// The result carries the field's raw text, not trimmed; OK is only enabled by the
			// watcher when the trimmed text is non-empty.
			result.putExtra(WatermarkTextEditActivity.EXTRA_TEXT, inputView.getText().toString());
			setResult(Activity.RESULT_OK, result);
			WatermarkReporter.reportTextOk(WatermarkConfig.isLiveMode() ? "live" : "record");
			WatermarkTextEditActivity.this.finish();
		}
	};
	/**
	 * Set whenever the text before a change was empty; it is cleared only after an entry report is
	 * sent.
	 */
	private boolean wasEmpty;
	/**
	 * The same key carries the incoming initial text in start() and the outgoing result in the OK
	 * click.
	 */
	private static final String EXTRA_TEXT = "extra_text";

	private void setSaveEnabled(boolean enabled) {
		saveButton.setEnabled(enabled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.durec_activity_watermark_edit_text);
		// Must run before setText below, because the watcher that setText triggers calls
		// setSaveEnabled on saveButton, which is assigned in initToolbar.
		initToolbar();
		inputView = (EditText) findViewById(R.id.textInputView);
		inputView.addTextChangedListener(textWatcher);
		inputView.requestFocus();
		String init = getIntent().getStringExtra(EXTRA_TEXT);
		if(!TextUtils.isEmpty(init)){
			// Set before setText so that the afterTextChanged fired by this programmatic change
			// skips the entry report; that callback then clears it.
			prefilled = true;
			inputView.setText(init);
			// Places the cursor after the last character so typing appends to the prefilled text.
			inputView.setSelection(init.length());
		}
		setSaveEnabled(!TextUtils.isEmpty(init));
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.durec_toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		TextView title = (TextView)findViewById(R.id.durec_title);
		title.setText(R.string.durec_add_texts_watermark);

		findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isKeyboardShown()){
					hideKeyboard();
				}else{
					finish();
				}
			}
		});

		saveButton = (TextView)findViewById(R.id.durec_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(R.string.durec_common_ok);
		saveButton.setOnClickListener(saveClickListener);
	}

	/**
	 * Treats the keyboard as shown when the content view's visible height is under 90% of the real
	 * screen height, e.g. a 2000px screen gives 1800, so 1100px of visible content counts as
	 * shown.
	 */
	private boolean isKeyboardShown() {
		//Detect keyboard show state, true means show.
		Rect rect = new Rect();
		findViewById(android.R.id.content).getGlobalVisibleRect(rect);
		return rect.height() < SystemUtils.getRealScreenHeight(this) * 0.9f;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow(inputView.getWindowToken(),0);
		}
	}

	private boolean prefilled;
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			if(TextUtils.isEmpty(charSequence)){
				wasEmpty = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Trimming makes whitespace-only input, e.g. "   ", disable OK just like an empty
			// field.
			String text = editable.toString();
			String trim = text.trim();
			if(TextUtils.isEmpty(trim)){
				setSaveEnabled(false);
			}else{
				setSaveEnabled(true);
				if(wasEmpty && !prefilled){
					WatermarkReporter.reportTextEnter(WatermarkConfig.isLiveMode() ? "live" : "record");
					wasEmpty = false;
				}
				if(prefilled){
					prefilled = false;
				}
			}
		}
	};

	/**
	 * Launches with no EXTRA_TEXT, so the field starts empty and OK starts disabled.
	 */
	public static void start(Activity activity, int requstCode){
		start(activity, null, requstCode);
	}

	public static void start(Activity activity, String text, int requetCode){
		Intent intent = new Intent(activity, WatermarkTextEditActivity.class);
		if(text != null) {
			intent.putExtra(EXTRA_TEXT, text);
		}
		activity.startActivityForResult(intent, requetCode);
	}

	@Override
	public String getActivityAlias() {
		return "WatermarkTextEditActivity";
	}
}
