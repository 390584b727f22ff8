/*
 * Binds the switch preference widget layout, whose root view is itself a MaterialSwitch, so there
 * are no children to look up. The inflate overloads end in bind, which only casts the given view
 * and stores it twice, as the root and as switchWidget.
 */
package com.rennolia.betterxc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.rennolia.betterxc.R;

/**
 * ViewBinding implementation for the switch preference widget.
 * The layout inflated from R.layout.preference_widget_switch_compat.
 */
public final class PreferenceWidgetSwitchCompatBinding implements ViewBinding {
	/**
	 * Holds the same object as switchWidget, since both are set from a single cast of the root
	 * view.
	 */
	@NonNull
	private final MaterialSwitch rootView;

	/**
	 * MaterialSwitch that is the root view of the layout
	 */
	@NonNull
	public final MaterialSwitch switchWidget;

	private PreferenceWidgetSwitchCompatBinding(@NonNull final MaterialSwitch rootView,
			@NonNull final MaterialSwitch switchWidget) {
		this.rootView = rootView;
		this.switchWidget = switchWidget;
	}

	@NonNull
	@Override
	public MaterialSwitch getRoot() {
		return rootView;
	}

	@NonNull
	public static PreferenceWidgetSwitchCompatBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static PreferenceWidgetSwitchCompatBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
		// Nothing is attached by the inflater; when attachToRoot is true, root must be non-null
		// for the addView call that follows.
		final View view = inflater.inflate(R.layout.preference_widget_switch_compat, root, false);
		if (attachToRoot) root.addView(view);

		return bind(view);
	}

	@NonNull
	public static PreferenceWidgetSwitchCompatBinding bind(@NonNull final View rootView) {
		// This check is written out because the @NonNull annotation is not enforced at run time.
		if (rootView == null)
			throw new NullPointerException("rootView");

		// No ID search takes place, because the root is the widget; the cast throws
		// ClassCastException if the view is not a MaterialSwitch.
		final MaterialSwitch switchWidget = (MaterialSwitch) rootView;
		return new PreferenceWidgetSwitchCompatBinding((MaterialSwitch) rootView, switchWidget);
	}
}
