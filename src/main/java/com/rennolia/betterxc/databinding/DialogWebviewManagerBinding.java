/*
 * Binds the views of the WebView manager dialog layout to typed fields, so callers reach each
 * child without their own findViewById calls. Callers either inflate the layout through one of the
 * two inflate overloads, which both end in bind, or pass an already inflated view straight to
 * bind. bind looks up eleven child views by ID in a fixed order and throws on the first one that
 * is absent. Only when all eleven are found does it build a holder whose fields are final and
 * never change afterwards.
 */
package com.rennolia.betterxc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.rennolia.betterxc.R;

/**
 * View binding for the WebView Manager dialog. The layout inflated from
 * R.layout.dialog_webview_manager.
 */
public final class DialogWebviewManagerBinding implements ViewBinding {
	/**
	 * Kept private and exposed only through getRoot, as ViewBinding requires; it is the same view
	 * that was passed to bind, cast to LinearLayout.
	 */
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Downloader button mapped to R.id.btn_downloader
	 */
	@NonNull
	public final MaterialButton btnDownloader;

	/**
	 * Installed button mapped to R.id.btn_installed
	 */
	@NonNull
	public final MaterialButton btnInstalled;

	/**
	 * Refresh button mapped to R.id.btn_refresh
	 */
	@NonNull
	public final MaterialButton btnRefresh;

	/**
	 * Layout for downloader list mapped to R.id.lay_downloader
	 */
	@NonNull
	public final LinearLayout layDownloader;

	/**
	 * Layout for installed list mapped to R.id.lay_installed
	 */
	@NonNull
	public final LinearLayout layInstalled;

	/**
	 * RecyclerView for downloadable items mapped to R.id.lst_downloader
	 */
	@NonNull
	public final RecyclerView lstDownloader;

	/**
	 * RecyclerView for installed WebViews mapped to R.id.lst_installed
	 */
	@NonNull
	public final RecyclerView lstInstalled;

	/**
	 * Toggle group for switching tabs mapped to R.id.tgl_tab
	 */
	@NonNull
	public final MaterialButtonToggleGroup tglTab;

	/**
	 * Progress text for downloads mapped to R.id.txt_download_progress
	 */
	@NonNull
	public final TextView txtDownloadProgress;

	/**
	 * Empty-state text mapped to R.id.txt_empty
	 */
	@NonNull
	public final TextView txtEmpty;

	/**
	 * Unsupported text mapped to R.id.txt_unsupported
	 */
	@NonNull
	public final TextView txtUnsupported;

	/**
	 * Private, so instances come only from bind, which has already checked that every argument
	 * exists; the constructor itself checks nothing.
	 */
	private DialogWebviewManagerBinding(@NonNull final LinearLayout rootView,
			@NonNull final MaterialButton btnDownloader,
			@NonNull final MaterialButton btnInstalled,
			@NonNull final MaterialButton btnRefresh,
			@NonNull final LinearLayout layDownloader,
			@NonNull final LinearLayout layInstalled,
			@NonNull final RecyclerView lstDownloader,
			@NonNull final RecyclerView lstInstalled,
			@NonNull final MaterialButtonToggleGroup tglTab,
			@NonNull final TextView txtDownloadProgress,
			@NonNull final TextView txtEmpty,
			@NonNull final TextView txtUnsupported) {
		this.rootView = rootView;
		this.btnDownloader = btnDownloader;
		this.btnInstalled = btnInstalled;
		this.btnRefresh = btnRefresh;
		this.layDownloader = layDownloader;
		this.layInstalled = layInstalled;
		this.lstDownloader = lstDownloader;
		this.lstInstalled = lstInstalled;
		this.tglTab = tglTab;
		this.txtDownloadProgress = txtDownloadProgress;
		this.txtEmpty = txtEmpty;
		this.txtUnsupported = txtUnsupported;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DialogWebviewManagerBinding inflate(@NonNull final LayoutInflater inflater) {
		// Inflates with no parent, so the XML layout parameters of the root are not resolved
		// against any container and nothing is attached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DialogWebviewManagerBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
		// Passes root only so the inflater can build layout parameters for the new view; the false
		// flag leaves any attaching to the next step.
		final View view = inflater.inflate(R.layout.dialog_webview_manager, root, false);
		// root must be non-null when attachToRoot is true, otherwise addView is called on null and
		// throws NullPointerException.
		if (attachToRoot) {
			root.addView(view);
		}

		// Binding runs after any attach, so a missing child still throws even though the view has
		// already been added to root.
		return bind(view);
	}

	@NonNull
	public static DialogWebviewManagerBinding bind(@NonNull final View rootView) {
		// One variable is reused for every lookup, so when a check fails it still holds the ID
		// just searched, and missingId reports that one.
		int id;

		id = R.id.btn_downloader;
		// findChildViewById returns null when no view under rootView has this ID. The first absent
		// view stops the bind and later views are not looked up. For example, a layout lacking
		// only btn_refresh passes the first two checks and throws at the third.
		final MaterialButton btnDownloader = ViewBindings.findChildViewById(rootView, id);
		if (btnDownloader == null)
			throw missingId(rootView, id);

		id = R.id.btn_installed;
		final MaterialButton btnInstalled = ViewBindings.findChildViewById(rootView, id);
		if (btnInstalled == null)
			throw missingId(rootView, id);

		id = R.id.btn_refresh;
		final MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
		if (btnRefresh == null)
			throw missingId(rootView, id);

		id = R.id.lay_downloader;
		final LinearLayout layDownloader = ViewBindings.findChildViewById(rootView, id);
		if (layDownloader == null)
			throw missingId(rootView, id);

		id = R.id.lay_installed;
		final LinearLayout layInstalled = ViewBindings.findChildViewById(rootView, id);
		if (layInstalled == null)
			throw missingId(rootView, id);

		id = R.id.lst_downloader;
		final RecyclerView lstDownloader = ViewBindings.findChildViewById(rootView, id);
		if (lstDownloader == null)
			throw missingId(rootView, id);

		id = R.id.lst_installed;
		final RecyclerView lstInstalled = ViewBindings.findChildViewById(rootView, id);
		if (lstInstalled == null)
			throw missingId(rootView, id);

		id = R.id.tgl_tab;
		final MaterialButtonToggleGroup tglTab = ViewBindings.findChildViewById(rootView, id);
		if (tglTab == null)
			throw missingId(rootView, id);

		id = R.id.txt_download_progress;
		final TextView txtDownloadProgress = ViewBindings.findChildViewById(rootView, id);
		if (txtDownloadProgress == null)
			throw missingId(rootView, id);

		id = R.id.txt_empty;
		final TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
		if (txtEmpty == null)
			throw missingId(rootView, id);

		id = R.id.txt_unsupported;
		final TextView txtUnsupported = ViewBindings.findChildViewById(rootView, id);
		if (txtUnsupported == null)
			throw missingId(rootView, id);

		// The cast throws ClassCastException if the given view is not a LinearLayout, for instance
		// when bind is handed a view from another layout.
		return new DialogWebviewManagerBinding((LinearLayout) rootView, btnDownloader, btnInstalled,
			btnRefresh, layDownloader, layInstalled, lstDownloader, lstInstalled, tglTab, txtDownloadProgress,
			txtEmpty, txtUnsupported);
	}

	@NonNull
	private static NullPointerException missingId(@NonNull final View rootView, final int id) {
		// getResourceName gives the full name in package:type/entry form, so the message names the
		// absent view; an ID unknown to these resources makes it throw Resources.NotFoundException
		// instead.
		final String name = rootView.getResources().getResourceName(id);
		return new NullPointerException("Missing required view with ID: " + name);
	}
}
