/*
 * Shows an alert line for one incoming goal event, a donation, subscription or gift, as a name
 * with an icon plus an action text. bindMessage keeps the last valid message so that
 * setScreenOrientation can switch between horizontal and vertical layout and bind it again. The
 * donation layout depends on orientation, putting name and amount in one styled line when
 * horizontal and splitting them over two views when vertical. setScale stores a factor for icon
 * bounds on later binds and multiplies the current text sizes at once.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class MessageRemindView extends LinearLayout {

  /**
   * Last valid message of any type; null until the first valid bind.
   */
  private LiveGoalInfo donationMessage;
  private TextView userNameView;
  private TextView actionInfoView;
  /**
   * Applied to icon bounds only at bind time, so it affects only messages bound after setScale.
   */
  private float scale = 1.0f;

  public MessageRemindView(Context context) {
    this(context, null);
  }

  public MessageRemindView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MessageRemindView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    setOrientation(HORIZONTAL);
    View root = LayoutInflater.from(getContext()).inflate(R.layout.message_remind_view, this);
    setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    userNameView = (TextView) root.findViewById(R.id.user_name);
    actionInfoView = (TextView) root.findViewById(R.id.action_info);
    setGravity(Gravity.CENTER);
  }

  public void bindMessage(LiveGoalInfo info) {
    // Null or invalid input leaves the stored message and the shown text untouched.
    if (info == null || !info.isValid()) {
      return;
    }
    donationMessage = info;
    // Types other than 0, 1 and 3 are stored but change nothing on screen.
    switch (info.getType()) {
      case 0:
        bindDonationMessage(info);
        break;
      case 3:
        bindGiftMessage(info);
        break;
      case 1:
        bindSubscribeMessage(info);
        break;
    }
  }

  private void bindDonationMessage(LiveGoalInfo info) {
    String amount = info.getFormattedAmount();
    if (getOrientation() == HORIZONTAL) {
      userNameView.setTextColor(0xffffffff);
      Drawable drawable =
          getResources().getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_message_remind_icon_horizontal);
      // setCompoundDrawables draws a drawable at its own bounds, so they must be set first; here
      // they are the minimum size times the scale.
      drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale),
          (int) (drawable.getMinimumHeight() * scale));
      userNameView.setCompoundDrawables(drawable, null, null, null);
      userNameView.setCompoundDrawablePadding(8);
      String name = info.getName();
      int nameLen = name.length();
      // Formats the hint with an empty name so the amount's position can be found and the real
      // name put in front separately.
      String hintWithoutName = getResources().getString(R.string.donation_hint, "", amount);
      int start = hintWithoutName.indexOf(amount);
      name = name + " " + hintWithoutName;
      SpannableStringBuilder styledContent = new SpannableStringBuilder(name);
      Object colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.donation_golden));
      RelativeSizeSpan textSizeSpan = new RelativeSizeSpan(1.5f);
      // Colours only the name characters, not the joining space or the hint.
      styledContent.setSpan(colorSpan, 0, nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The offset adds the name length and the joining space: with name "Ann" and an empty-name
      // hint " sent $5" where "$5" starts at 6, the enlarged span covers 10 to 12 in "Ann  sent
      // $5".
      styledContent.setSpan(textSizeSpan, start + nameLen + 1, start + amount.length() + nameLen + 1,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      userNameView.setText(styledContent, TextView.BufferType.SPANNABLE);

      // Cleared because the whole message sits in the name view in this layout.
      actionInfoView.setText("");
    } else {
      Drawable drawable =
          getResources().getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_message_remind_icon_vertical);
      drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale),
          (int) (drawable.getMinimumHeight() * scale));
      userNameView.setCompoundDrawables(drawable, null, null, null);
      userNameView.setCompoundDrawablePadding(8);

      // The vertical layout keeps the name alone in the name view and puts the hint, with the
      // amount enlarged 1.5 times, in the action view.
      String hintWithoutName = getResources().getString(R.string.donation_hint, "", amount);
      int start = hintWithoutName.indexOf(amount);
      SpannableStringBuilder styledContent = new SpannableStringBuilder(hintWithoutName);
      RelativeSizeSpan textSizeSpan = new RelativeSizeSpan(1.5f);
      styledContent.setSpan(textSizeSpan, start, start + amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      actionInfoView.setText(styledContent, TextView.BufferType.SPANNABLE);
      userNameView.setText(info.getName(), TextView.BufferType.SPANNABLE);
      userNameView.setTextColor(getResources().getColor(R.color.donation_golden));
    }
  }

  private void bindSubscribeMessage(LiveGoalInfo info) {
    Drawable drawable = getResources().getDrawable(R.drawable.subscribe_icon_layer_list);
    drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
    userNameView.setCompoundDrawables(drawable, null, null, null);
    userNameView.setCompoundDrawablePadding(8);
    // The hint gets an empty name because the name is shown on its own in the name view.
    actionInfoView.setText(getResources().getString(R.string.durec_subscribe_hint, ""));
    userNameView.setTextColor(getResources().getColor(R.color.subscribe_brown));
    userNameView.setText(info.getName(), TextView.BufferType.SPANNABLE);
  }

  private void bindGiftMessage(LiveGoalInfo info) {
    // Forces vertical layout whenever a gift is bound, even right after setScreenOrientation chose
    // landscape, and later binds of other types inherit it until the orientation is set again.
    setOrientation(VERTICAL);
    Drawable drawable = getResources().getDrawable(R.drawable.durec_newmsg_gift_icon_layer_list);
    drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
    userNameView.setCompoundDrawables(drawable, null, null, null);
    userNameView.setCompoundDrawablePadding(8);
    actionInfoView.setText(getResources().getString(R.string.durec_accept_gift_alter,
        "", info.getFormattedAmount(), getResources().getString(R.string.rush_gaming_app_name)));
    userNameView.setTextColor(getResources().getColor(R.color.donation_golden));
    userNameView.setText(info.getName(), TextView.BufferType.SPANNABLE);
  }

  public void setScreenOrientation(int orientation) {
    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        setOrientation(HORIZONTAL);
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        setOrientation(VERTICAL);
        break;
      default:
        break;
    }
    // Binds the stored message again so the donation layout follows the new orientation; with no
    // message yet, bindMessage returns at once.
    bindMessage(donationMessage);
  }

  public void setScale(float scale) {
    if (scale > 0.0f) {
      this.scale = scale;
      // Multiplies the current size, so calls compound: scale 2 applied twice gives four times the
      // first size; zero or negative values are ignored.
      userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, userNameView.getTextSize() * scale);
      actionInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionInfoView.getTextSize() * scale);
    }
  }
}
