/*
 * Binds the views of one student row layout onto the fields of a ComponentStudent.ViewHolder, and
 * clears them again. The constructor looks up each field by its resource id inside the given
 * source view and assigns it directly. unbind drops its holder reference first, so a second call
 * fails, then sets every bound field back to null so the holder no longer holds the views.
 */
package com.dorromex.traceusmon.customviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

/**
 * ButterKnife.bind finds this class from the holder's binary class name plus the _ViewBinding
 * suffix, so the class name must match ComponentStudent$ViewHolder exactly.
 */
public class ComponentStudent$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled. A null value means the bindings were already cleared.
   */
  private ComponentStudent.ViewHolder target;

  /**
   * Must run on the UI thread. Each required lookup throws if the id is missing from source or the
   * view has a different type, and its message names the field given in the description string.
   */
  @UiThread
  public ComponentStudent$ViewHolder_ViewBinding(ComponentStudent.ViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_name, "field 'tvName'", TextView.class);
    target.tvCourse = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_course, "field 'tvCourse'", TextView.class);
    target.tvGender = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_gender, "field 'tvGender'", TextView.class);
    target.tvSeat = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_seat, "field 'tvSeat'", TextView.class);
    target.tvObservations = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_observations, "field 'tvObservations'", TextView.class);
    // lvPhoneList is the only optional lookup here. If the layout lacks that id it stays null
    // instead of throwing. ComponentStudent.inicialize calls removeAllViews on it without a null
    // check, so the inflated layout needs that id anyway.
    target.lvPhoneList = Utils.findOptionalViewAsType(source, R.id.component_studen_listView_phones, "field 'lvPhoneList'", LinearLayout.class);
    target.imIconNotes = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_note, "field 'imIconNotes'", ImageView.class);
    target.tvNotes = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_note, "field 'tvNotes'", TextView.class);
    target.imButtonYes = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_yes, "field 'imButtonYes'", ImageView.class);
    target.imButtonDelay = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_yes_delay, "field 'imButtonDelay'", ImageView.class);
    target.imButtonNo = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_no, "field 'imButtonNo'", ImageView.class);
    target.imPhoto = Utils.findRequiredViewAsType(source, R.id.component_student_imageview_photo, "field 'imPhoto'", ImageView.class);
    target.imCourse = Utils.findRequiredViewAsType(source, R.id.component_student_imageView_course, "field 'imCourse'", ImageView.class);
    target.separatorBottom = Utils.findRequiredViewAsType(source, R.id.component_student_separator_bottom, "field 'separatorBottom'", LinearLayout.class);
    target.separatorRight = Utils.findRequiredViewAsType(source, R.id.component_student_separator_right, "field 'separatorRight'", LinearLayout.class);
    target.contentData = Utils.findRequiredViewAsType(source, R.id.component_student_layout_data, "field 'contentData'", LinearLayout.class);
    target.studentOptions = Utils.findRequiredViewAsType(source, R.id.component_student_buttonView_options, "field 'studentOptions'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ComponentStudent.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are nulled so that a repeated call reaches the
    // throw above.
    this.target = null;

    target.tvName = null;
    target.tvCourse = null;
    target.tvGender = null;
    target.tvSeat = null;
    target.tvObservations = null;
    target.lvPhoneList = null;
    target.imIconNotes = null;
    target.tvNotes = null;
    target.imButtonYes = null;
    target.imButtonDelay = null;
    target.imButtonNo = null;
    target.imPhoto = null;
    target.imCourse = null;
    target.separatorBottom = null;
    target.separatorRight = null;
    target.contentData = null;
    target.studentOptions = null;
  }
}
