/*
 * Binds the main screen's views to MainActivity's fields. These are the route and children lists
 * with their containers, the empty view for routes, the version and demo labels, a segmented
 * button group, and the drawer, navigation view and toolbar. Each lookup searches below the given
 * root and fails with the quoted field name if a view is missing or of another type. unbind nulls
 * all eleven fields and may run once.
 */
package com.dorromex.traceusmon.main;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.material.navigation.NavigationView;
import com.dorromex.traceusmon.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Uses the window's decor view as the root, so the activity's content view must already be set
   * or the required lookups fail.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Every id must exist under source. The first missing one stops the constructor with an
    // exception, leaving the later fields unset.
    target.lvRoutes = Utils.findRequiredViewAsType(source, R.id.main_listView_listRoutes, "field 'lvRoutes'", ListView.class);
    target.emptyViewRoutes = Utils.findRequiredViewAsType(source, R.id.emptyViewRoutes, "field 'emptyViewRoutes'", TextView.class);
    target.lvChildren = Utils.findRequiredViewAsType(source, R.id.main_listView_listChildren, "field 'lvChildren'", ListView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.main_version, "field 'tvVersion'", TextView.class);
    target.tvDemo = Utils.findRequiredViewAsType(source, R.id.main_text_demo, "field 'tvDemo'", TextView.class);
    target.segmentedButtonGroup = Utils.findRequiredViewAsType(source, R.id.segmentedButton, "field 'segmentedButtonGroup'", SegmentedButtonGroup.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view_parent, "field 'mNavigationView'", NavigationView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.linearRoutes = Utils.findRequiredViewAsType(source, R.id.main_linearlayout_routes, "field 'linearRoutes'", LinearLayout.class);
    target.linearChildren = Utils.findRequiredViewAsType(source, R.id.main_linearlayout_listing, "field 'linearChildren'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Clearing target before the fields makes a second unbind throw rather than run again.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvRoutes = null;
    target.emptyViewRoutes = null;
    target.lvChildren = null;
    target.tvVersion = null;
    target.tvDemo = null;
    target.segmentedButtonGroup = null;
    target.mDrawerLayout = null;
    target.mNavigationView = null;
    target.mToolbar = null;
    target.linearRoutes = null;
    target.linearChildren = null;
  }
}
