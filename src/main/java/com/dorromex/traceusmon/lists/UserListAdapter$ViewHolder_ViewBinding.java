/*
 * Populates the fifteen view fields of a student row holder from one inflated row view, and clears
 * them again on unbind. The constructor looks up each field by resource id with a type check, so a
 * missing id or a view of another class stops construction with an exception naming the field.
 * unbind first takes the stored target and nulls it, then nulls every field. A second call
 * therefore throws because target is already null.
 */
package com.dorromex.traceusmon.lists;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class UserListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private UserListAdapter.ViewHolder target;

    public UserListAdapter$ViewHolder_ViewBinding(UserListAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup is required and type-checked, so the row layout must provide all fifteen ids
        // with these view classes; the first failure throws before the later fields are assigned.
        target.tvName = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_name, "field 'tvName'", TextView.class);
        target.tvCourse = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_course, "field 'tvCourse'", TextView.class);
        target.tvGender = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_gender, "field 'tvGender'", TextView.class);
        target.tvObservations = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_observations, "field 'tvObservations'", TextView.class);
        target.lvPhoneList = Utils.findRequiredViewAsType(source, R.id.component_studen_listView_phones, "field 'lvPhoneList'", LinearLayout.class);
        target.imIconNotes = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_note, "field 'imIconNotes'", ImageView.class);
        target.tvNotes = Utils.findRequiredViewAsType(source, R.id.component_studen_textView_note, "field 'tvNotes'", TextView.class);
        target.imButtonYes = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_yes, "field 'imButtonYes'", ImageView.class);
        target.imButtonDelay = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_yes_delay, "field 'imButtonDelay'", ImageView.class);
        target.imButtonNo = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_no, "field 'imButtonNo'", ImageView.class);
        target.imButtonInd = Utils.findRequiredViewAsType(source, R.id.component_studen_imageView_chilc_ind, "field 'imButtonInd'", ImageView.class);
        target.imPhoto = Utils.findRequiredViewAsType(source, R.id.component_student_imageview_photo, "field 'imPhoto'", ImageView.class);
        target.separatorBottom = Utils.findRequiredViewAsType(source, R.id.component_student_separator_bottom, "field 'separatorBottom'", LinearLayout.class);
        target.separatorRight = Utils.findRequiredViewAsType(source, R.id.component_student_separator_right, "field 'separatorRight'", LinearLayout.class);
        target.contentData = Utils.findRequiredViewAsType(source, R.id.component_student_layout_data, "field 'contentData'", LinearLayout.class);
    }

    /**
     * Call this once per binding; after it returns, the holder's view fields are null and any code
     * still reading them gets null.
     */
    @Override
    public void unbind() {
        UserListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the holder's references to the row's views, so the holder no
        // longer keeps them reachable.
        target.tvName = null;
        target.tvCourse = null;
        target.tvGender = null;
        target.tvObservations = null;
        target.lvPhoneList = null;
        target.imIconNotes = null;
        target.tvNotes = null;
        target.imButtonYes = null;
        target.imButtonDelay = null;
        target.imButtonNo = null;
        target.imButtonInd = null;
        target.imPhoto = null;
        target.separatorBottom = null;
        target.separatorRight = null;
        target.contentData = null;
    }
}
