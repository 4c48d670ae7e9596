/*
 * Binds the shared-devices fragment's list and status views: bind looks up each required view by
 * id, casts it and assigns it into the target's package-private field, failing with the field name
 * if the view is absent. unbind nulls both fields.
 */
package com.calsalio.sdk.demo.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.calsalio.recyclerview.swipemenu.SwipeMenuRecyclerView;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.widget.MultipleStatusView;

@SuppressWarnings("ALL")
public class ShareListFragment$$ViewBinder<T extends com.calsalio.sdk.demo.ui.fragment.ShareListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.device_list, "field 'mSwipeMenuRecyclerView'");
    target.mSwipeMenuRecyclerView = finder.castView(view, R.id.device_list, "field 'mSwipeMenuRecyclerView'");
    view = finder.findRequiredView(source, R.id.main_multiplestatusview, "field 'mMultipleStatusView'");
    target.mMultipleStatusView = finder.castView(view, R.id.main_multiplestatusview, "field 'mMultipleStatusView'");
  }

  @Override
  public void unbind(T target) {
    target.mSwipeMenuRecyclerView = null;
    target.mMultipleStatusView = null;
  }
}
