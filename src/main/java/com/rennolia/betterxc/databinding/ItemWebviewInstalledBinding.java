/*
 * Gives typed access to the five child views of an installed-WebView list row. The row comes
 * either from inflating R.layout.item_webview_installed or from a view that was already inflated.
 * Both paths end in bind, which searches each ID in turn and stops with a NullPointerException
 * naming the first view not found. When every view is present, bind casts the root to LinearLayout
 * and returns a holder whose fields are all final.
 */
package com.rennolia.betterxc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.rennolia.betterxc.R;

/**
 * View binding for the installed WebView item row. The layout inflated from
 * R.layout.item_webview_installed.
 */
public final class ItemWebviewInstalledBinding implements ViewBinding {
	/**
	 * Returned by getRoot; it is the very view given to bind.
	 */
	@NonNull
	private final LinearLayout rootView;

	/**
	 * ImageView mapped to R.id.img_icon
	 */
	@NonNull
	public final ImageView imgIcon;

	/**
	 * RadioButton mapped to R.id.rdo_check
	 */
	@NonNull
	public final MaterialRadioButton rdoCheck;

	/**
	 * TextView mapped to R.id.txt_webview_name
	 */
	@NonNull
	public final TextView txtWebviewName;

	/**
	 * TextView mapped to R.id.txt_webview_package
	 */
	@NonNull
	public final TextView txtWebviewPackage;

	/**
	 * TextView mapped to R.id.txt_webview_version
	 */
	@NonNull
	public final TextView txtWebviewVersion;

	/**
	 * Only bind calls this, after it has found all five views, so every argument is non-null.
	 */
	private ItemWebviewInstalledBinding(@NonNull final LinearLayout rootView,
			@NonNull final ImageView imgIcon,
			@NonNull final MaterialRadioButton rdoCheck,
			@NonNull final TextView txtWebviewName,
			@NonNull final TextView txtWebviewPackage,
			@NonNull final TextView txtWebviewVersion) {
		this.rootView = rootView;
		this.imgIcon = imgIcon;
		this.rdoCheck = rdoCheck;
		this.txtWebviewName = txtWebviewName;
		this.txtWebviewPackage = txtWebviewPackage;
		this.txtWebviewVersion = txtWebviewVersion;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemWebviewInstalledBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemWebviewInstalledBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
		// Inflation never attaches here; when root is given, it only shapes the layout parameters
		// of the new view.
		final View view = inflater.inflate(R.layout.item_webview_installed, root, false);
		// A null root combined with attachToRoot true makes addView throw NullPointerException.
		if (attachToRoot) {
			root.addView(view);
		}

		return bind(view);
	}

	@NonNull
	public static ItemWebviewInstalledBinding bind(@NonNull final View rootView) {
		// Holds the current ID so that missingId names whichever lookup failed.
		int id;

		id = R.id.img_icon;
		// Each lookup returns null if the ID is absent under rootView; the first null throws, and
		// the remaining views are not searched.
		final ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
		if (imgIcon == null)
			throw missingId(rootView, id);

		id = R.id.rdo_check;
		final MaterialRadioButton rdoCheck = ViewBindings.findChildViewById(rootView, id);
		if (rdoCheck == null)
			throw missingId(rootView, id);

		id = R.id.txt_webview_name;
		final TextView txtWebviewName = ViewBindings.findChildViewById(rootView, id);
		if (txtWebviewName == null)
			throw missingId(rootView, id);

		id = R.id.txt_webview_package;
		final TextView txtWebviewPackage = ViewBindings.findChildViewById(rootView, id);
		if (txtWebviewPackage == null)
			throw missingId(rootView, id);

		id = R.id.txt_webview_version;
		final TextView txtWebviewVersion = ViewBindings.findChildViewById(rootView, id);
		if (txtWebviewVersion == null)
			throw missingId(rootView, id);

		// rootView must be a LinearLayout, or this cast throws ClassCastException.
		return new ItemWebviewInstalledBinding((LinearLayout) rootView, imgIcon, rdoCheck,
			txtWebviewName, txtWebviewPackage, txtWebviewVersion);
	}

	@NonNull
	private static NullPointerException missingId(@NonNull final View rootView, final int id) {
		// Turns the ID into its package:type/entry resource name for the message; an ID unknown to
		// these resources throws Resources.NotFoundException.
		final String name = rootView.getResources().getResourceName(id);
		return new NullPointerException("Missing required view with ID: " + name);
	}
}
