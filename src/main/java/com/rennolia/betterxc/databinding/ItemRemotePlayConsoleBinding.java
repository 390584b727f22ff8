/*
 * Holds typed references to the six child views of one Remote Play console list item. It is built
 * either by inflating R.layout.item_remote_play_console or by binding a view already inflated from
 * that layout. Both inflate overloads lead to bind, which looks up each child by ID in a fixed
 * order and throws on the first one missing. Only after that does bind call the private
 * constructor, with the root cast to ConstraintLayout.
 */
package com.rennolia.betterxc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.rennolia.betterxc.R;

/**
 * View binding for the Remote Play console item layout. The layout inflated from
 * R.layout.item_remote_play_console.
 */
public final class ItemRemotePlayConsoleBinding implements ViewBinding {
	/**
	 * Same view that was passed to bind; reachable from outside only through getRoot.
	 */
	@NonNull
	private final ConstraintLayout rootView;

	/**
	 * Connect button mapped to R.id.btn_connect
	 */
	@NonNull
	public final Button btnConnect;

	/**
	 * Shortcut button mapped to R.id.btn_shortcut
	 */
	@NonNull
	public final Button btnShortcut;

	/**
	 * Chip showing device type mapped to R.id.chip_device_type
	 */
	@NonNull
	public final Chip chipDeviceType;

	/**
	 * Layout containing device info mapped to R.id.lay_info
	 */
	@NonNull
	public final ConstraintLayout layInfo;

	/**
	 * Text view for device name mapped to R.id.txt_device_name
	 */
	@NonNull
	public final TextView txtDeviceName;

	/**
	 * Text view for power state mapped to R.id.txt_power_state
	 */
	@NonNull
	public final TextView txtPowerState;

	/**
	 * Reached only from bind, after every view has been found, so no argument is null here.
	 */
	private ItemRemotePlayConsoleBinding(@NonNull final ConstraintLayout rootView,
			@NonNull final Button btnConnect,
			@NonNull final Button btnShortcut,
			@NonNull final Chip chipDeviceType,
			@NonNull final ConstraintLayout layInfo,
			@NonNull final TextView txtDeviceName,
			@NonNull final TextView txtPowerState) {
		this.rootView = rootView;
		this.btnConnect = btnConnect;
		this.btnShortcut = btnShortcut;
		this.chipDeviceType = chipDeviceType;
		this.layInfo = layInfo;
		this.txtDeviceName = txtDeviceName;
		this.txtPowerState = txtPowerState;
	}

	@NonNull
	@Override
	public ConstraintLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemRemotePlayConsoleBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemRemotePlayConsoleBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
		// Inflates with attachToRoot forced to false so that root only supplies layout parameters;
		// attaching is handled on the next line.
		final View view = inflater.inflate(R.layout.item_remote_play_console, root, false);
		// Requires a non-null root whenever attachToRoot is true, otherwise addView throws
		// NullPointerException.
		if (attachToRoot) {
			root.addView(view);
		}

		return bind(view);
	}

	@NonNull
	public static ItemRemotePlayConsoleBinding bind(@NonNull final View rootView) {
		// Reused for each lookup, so a failed check hands missingId the exact ID that was not
		// found.
		int id;

		id = R.id.btn_connect;
		// A null result means the layout has no view with this ID; checks stop at the first miss,
		// so later views are never searched.
		final Button btnConnect = ViewBindings.findChildViewById(rootView, id);
		if (btnConnect == null)
			throw missingId(rootView, id);

		id = R.id.btn_shortcut;
		final Button btnShortcut = ViewBindings.findChildViewById(rootView, id);
		if (btnShortcut == null)
			throw missingId(rootView, id);

		id = R.id.chip_device_type;
		final Chip chipDeviceType = ViewBindings.findChildViewById(rootView, id);
		if (chipDeviceType == null)
			throw missingId(rootView, id);

		id = R.id.lay_info;
		final ConstraintLayout layInfo = ViewBindings.findChildViewById(rootView, id);
		if (layInfo == null)
			throw missingId(rootView, id);

		id = R.id.txt_device_name;
		final TextView txtDeviceName = ViewBindings.findChildViewById(rootView, id);
		if (txtDeviceName == null)
			throw missingId(rootView, id);

		id = R.id.txt_power_state;
		final TextView txtPowerState = ViewBindings.findChildViewById(rootView, id);
		if (txtPowerState == null)
			throw missingId(rootView, id);

		// Throws ClassCastException if the bound view's root is not a ConstraintLayout.
		return new ItemRemotePlayConsoleBinding((ConstraintLayout) rootView, btnConnect, btnShortcut, chipDeviceType,
			layInfo, txtDeviceName, txtPowerState);
	}

	@NonNull
	private static NullPointerException missingId(@NonNull final View rootView, final int id) {
		// Resolves the numeric ID to its package:type/entry name for the message; this throws
		// Resources.NotFoundException if the ID is not in these resources.
		final String name = rootView.getResources().getResourceName(id);
		return new NullPointerException("Missing required view with ID: " + name);
	}
}
