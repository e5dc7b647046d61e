/*
 * Connects the pager, dot indicator and button fields of TutorialActivity to the views with
 * matching ids under the window's decor view, and clears them on unbind. Every lookup is required,
 * so a missing view or a view of the wrong type throws an exception that names the field;
 * unbinding twice throws IllegalStateException.
 */
package com.dorromex.traceusmon.tutorial;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.customviews.ComponentViewPagerPoints;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  public TutorialActivity_ViewBinding(TutorialActivity target) {
    // Uses the whole window, so setContentView must have run first.
    this(target, target.getWindow().getDecorView());
  }

  public TutorialActivity_ViewBinding(TutorialActivity target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mPointPager = Utils.findRequiredViewAsType(source, R.id.pointspager, "field 'mPointPager'", ComponentViewPagerPoints.class);
    target.mUnderstood = Utils.findRequiredViewAsType(source, R.id.button_understood, "field 'mUnderstood'", Button.class);
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mPointPager = null;
    target.mUnderstood = null;
  }
}
