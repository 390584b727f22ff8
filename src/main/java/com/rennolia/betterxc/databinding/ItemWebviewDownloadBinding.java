/*
 * Maps the row layout for a downloadable WebView entry onto four typed fields: two buttons and two
 * text views. inflate builds the row from R.layout.item_webview_download and optionally attaches
 * it to a parent, then hands it to bind. bind finds each child by ID, throws on the first one
 * missing, and casts the root to LinearLayout before building the holder.
 */
package com.rennolia.betterxc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rennolia.betterxc.R;

/**
 * View binding for the WebView downloadable item row. The layout inflated from
 * R.layout.item_webview_download.
 */
public final class ItemWebviewDownloadBinding implements ViewBinding {
	/**
	 * The inflated or given root view, returned by getRoot.
	 */
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Download button mapped to R.id.btn_download
	 */
	@NonNull
	public final MaterialButton btnDownload;

	/**
	 * Link button mapped to R.id.btn_link
	 */
	@NonNull
	public final MaterialButton btnLink;

	/**
	 * Text view showing webview name mapped to R.id.txt_webview_name
	 */
	@NonNull
	public final TextView txtWebviewName;

	/**
	 * Text view showing webview source mapped to R.id.txt_webview_source
	 */
	@NonNull
	public final TextView txtWebviewSource;

	/**
	 * Private, so every instance comes from bind with all four views already checked for presence.
	 */
	private ItemWebviewDownloadBinding(@NonNull final LinearLayout rootView,
			@NonNull final MaterialButton btnDownload,
			@NonNull final MaterialButton btnLink,
			@NonNull final TextView txtWebviewName,
			@NonNull final TextView txtWebviewSource) {
		this.rootView = rootView;
		this.btnDownload = btnDownload;
		this.btnLink = btnLink;
		this.txtWebviewName = txtWebviewName;
		this.txtWebviewSource = txtWebviewSource;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemWebviewDownloadBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemWebviewDownloadBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
		// The false flag keeps the inflater from attaching; root, if given, only provides layout
		// parameters.
		final View view = inflater.inflate(R.layout.item_webview_download, root, false);
		// root must not be null when this flag is true, or addView throws NullPointerException.
		if (attachToRoot) {
			root.addView(view);
		}

		return bind(view);
	}

	@NonNull
	public static ItemWebviewDownloadBinding bind(@NonNull final View rootView) {
		// Shared by all four lookups, so it always holds the ID of the view being checked when
		// missingId is called.
		int id;

		id = R.id.btn_download;
		// Lookups run top to bottom; for example, a row lacking btn_link gets past btn_download
		// and throws at the second check.
		final MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
		if (btnDownload == null) throw missingId(rootView, id);

		id = R.id.btn_link;
		final MaterialButton btnLink = ViewBindings.findChildViewById(rootView, id);
		if (btnLink == null) throw missingId(rootView, id);

		id = R.id.txt_webview_name;
		final TextView txtWebviewName = ViewBindings.findChildViewById(rootView, id);
		if (txtWebviewName == null) throw missingId(rootView, id);

		id = R.id.txt_webview_source;
		final TextView txtWebviewSource = ViewBindings.findChildViewById(rootView, id);
		if (txtWebviewSource == null) throw missingId(rootView, id);

		// ClassCastException follows if rootView is not a LinearLayout.
		return new ItemWebviewDownloadBinding((LinearLayout) rootView, btnDownload, btnLink, txtWebviewName, txtWebviewSource);
	}

	@NonNull
	private static NullPointerException missingId(@NonNull final View rootView, final int id) {
		// The message uses the resource name in package:type/entry form; an ID missing from these
		// resources throws Resources.NotFoundException here instead.
		final String name = rootView.getResources().getResourceName(id);
		return new NullPointerException("Missing required view with ID: " + name);
	}
}
