/*
 * Draws a countdown timer or a power bar inside a given RelativeLayout and updates it from elapsed
 * playback time. initialize must run first: it inflates the layout for the chosen ProgressType.
 * update, pause and stop do nothing while the type is still null, and do nothing for a type that
 * is neither TIMER nor POWER_BAR. Durations and times are treated as milliseconds.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;

public class ProgressIndicator {

  private View mAnimatedView;
  private Animation mTimerAnimation;
  private TextView mTimerLabel;
  private ProgressBar mPowerBar;
  private RelativeLayout mParent;
  private Context mContext;

  private AdContent.ProgressType mProgressType;
  private int mDuration;

  private void setBackgroundUniversal(View viewToEdit, Drawable d) {

    // setBackground exists from API 16, so older devices use setBackgroundDrawable.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      viewToEdit.setBackground(d);
    } else{
      viewToEdit.setBackgroundDrawable(d);
    }
  }

  private void setTimerLabel(int seconds){
    // Pads to two digits, so 5 shows as "05".
    mTimerLabel.setText(String.format("%02d", seconds));
  }

  private void setupPowerBar(){
    LayoutInflater inflater = LayoutInflater.from(mContext);
    // With attachToRoot true, inflate returns mParent itself, so the lookup searches the whole
    // parent.
    RelativeLayout powerBar = (RelativeLayout)inflater.inflate(AdResource.layout.power_bar.id(mContext), mParent, true);
    mPowerBar = (ProgressBar)powerBar.findViewById(AdResource.id.powerBar.id(mContext));
  }

  private void setupTimer(){
    LayoutInflater inflater = LayoutInflater.from(mContext);
    RelativeLayout timerLayout = (RelativeLayout)inflater.inflate(AdResource.layout.timer.id(mContext), mParent, true);
    mTimerLabel = (TextView)timerLayout.findViewById(AdResource.id.timerLabel.id(mContext));

    int seconds = mDuration/1000;
    // A duration under one second leaves the label as the layout defines it.
    if (seconds > 0){
      this.setTimerLabel(seconds);
    }

    Resources res = mContext.getResources();
    Drawable timerCircle = res.getDrawable(AdResource.drawable.timer_circle.id(mContext));
    mAnimatedView = timerLayout.findViewById(AdResource.id.timerAnimationView.id(mContext));
    setBackgroundUniversal(mAnimatedView, timerCircle);
    mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
	// The rotation starts as soon as the timer is set up.
	mAnimatedView.startAnimation(mTimerAnimation);
  }

  public void initialize(RelativeLayout parent, AdContent.ProgressType type, int duration){
    mParent = parent;
    mProgressType = type;
    mDuration = duration;
    mContext = mParent.getContext();

    if(mProgressType.equals(AdContent.ProgressType.TIMER)){
      setupTimer();
    } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)){
      setupPowerBar();
    }
  }

  public void pause(){
    if(mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)){
    	// Both pause and stop reset the rotation only for the timer, and the power bar keeps its
    	// position.
    	mTimerAnimation.reset();
    }
  }

  public void stop(){
    if(mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)){
    	mTimerAnimation.reset();
    }
  }

  public void update(float currentTime){
    if(mProgressType == null) return;

    if(mProgressType.equals(AdContent.ProgressType.TIMER)){
      // Example: a duration of 15000 and a current time of 4200 give (15000 - 4200) / 1000 = 10
      // remaining seconds.
      int newTime = (mDuration - (int)currentTime) / 1000;
      this.setTimerLabel(newTime);
    } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)){
      // Example: 4200 / 15000 * 100 gives 28, truncated to an int for the bar.
      float percentage = currentTime / mDuration * 100.0f;
      mPowerBar.setProgress((int)percentage);
    }
  }

}
