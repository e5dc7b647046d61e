/*
 * Connects each view field of DetailsAbsenceActivity to its view by looking up the id under a root
 * view and casting it to the field's type. unbind clears those fields and the stored target.
 */
package com.dorromex.traceusmon.detail_absence;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.customviews.ComponentSelection;
import com.dorromex.traceusmon.customviews.ComponentText;
import com.dorromex.traceusmon.customviews.CustomExpandableListView;

public class DetailsAbsenceActivity_ViewBinding implements Unbinder {
  private DetailsAbsenceActivity target;

  /**
   * Uses the window's decor view as the root, so every id in the activity's content can be found.
   */
  public DetailsAbsenceActivity_ViewBinding(DetailsAbsenceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredViewAsType throws if an id is missing or its view has a different type. Because of
   * this, layout changes must keep all six ids and types.
   */
  public DetailsAbsenceActivity_ViewBinding(DetailsAbsenceActivity target, View source) {
    this.target = target;

    target.mCsStudent = Utils.findRequiredViewAsType(source, R.id.detail_absense_chidlren, "field 'mCsStudent'", ComponentSelection.class);
    target.mCsReason = Utils.findRequiredViewAsType(source, R.id.detail_absense_reason, "field 'mCsReason'", ComponentText.class);
    target.tvDemo = Utils.findRequiredViewAsType(source, R.id.main_text_demo, "field 'tvDemo'", TextView.class);
    target.mExpandableListView = Utils.findRequiredViewAsType(source, R.id.simple_expandable_listview, "field 'mExpandableListView'", CustomExpandableListView.class);
    target.mLayoutContainerGroups = Utils.findRequiredViewAsType(source, R.id.container_provisional_route, "field 'mLayoutContainerGroups'", LinearLayout.class);
    target.mSwitchCategorias = Utils.findRequiredViewAsType(source, R.id.switch_categorias, "field 'mSwitchCategorias'", Switch.class);
  }

  @Override
  public void unbind() {
    DetailsAbsenceActivity target = this.target;
    // A second unbind call throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCsStudent = null;
    target.mCsReason = null;
    target.tvDemo = null;
    target.mExpandableListView = null;
    target.mLayoutContainerGroups = null;
    target.mSwitchCategorias = null;
  }
}
