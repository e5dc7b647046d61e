/*
 * Connects the four view fields of SurveyActivity to the views with matching ids under the
 * activity's decor view, and clears them again on unbind. Every lookup is required, so a missing
 * view or a view of the wrong type stops binding with an exception that names the field.
 */
package com.dorromex.traceusmon.survey;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class SurveyActivity_ViewBinding implements Unbinder {
  private SurveyActivity target;

  public SurveyActivity_ViewBinding(SurveyActivity target) {
    // Binds against the whole window, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public SurveyActivity_ViewBinding(SurveyActivity target, View source) {
    this.target = target;

    target.surveyDescription = Utils.findRequiredViewAsType(source, R.id.survey_description, "field 'surveyDescription'", TextView.class);
    target.questionsLayout = Utils.findRequiredViewAsType(source, R.id.questions_layout, "field 'questionsLayout'", LinearLayout.class);
    target.save = Utils.findRequiredViewAsType(source, R.id.save, "field 'save'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SurveyActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surveyDescription = null;
    target.questionsLayout = null;
    target.save = null;
    target.toolbar = null;
  }
}
