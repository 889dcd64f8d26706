/*
 * Builds the donation dialog from two strings that newInstance puts into the arguments;
 * onCreateDialog reads them back, so the fragment must be made through newInstance.
 */
package de.elsabex.mobile.presentation.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Donate dialog: shows the title and the donation item. No payment service is built in.
 */
public class DonationsFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_PAYPAL_ITEM = "paypalItem";

    /**
     * Arguments rather than fields, because the framework restores them when it re-creates the
     * fragment through its no-argument constructor.
     */
    public static DonationsFragment newInstance(String title, String paypalItem) {
        DonationsFragment fragment = new DonationsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PAYPAL_ITEM, paypalItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_PAYPAL_ITEM))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
