/*
 * Shows the change log in a modal dialog. The change log list view is inflated from a layout and
 * wrapped in an alert dialog that has a title and a single OK button, which only dismisses it.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class ChangeLogFragment extends DialogFragment {

	/**
	 * Stays public and without arguments because the framework re-creates fragments through this
	 * constructor, for example after a configuration change.
	 */
	public ChangeLogFragment() {

	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ChangeLogRecyclerView view = (ChangeLogRecyclerView) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.settings_changelog, null);

		return new AlertDialog.Builder(getActivity(),
				R.style.MaterialBaseTheme_Light_Dialog)
				.setTitle(R.string.settings_version)
				.setView(view)
				.setPositiveButton(R.string.button_okay,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
	}

}
