/*
 * Shows a dialog where the user picks a crop aspect ratio as a width and a height, filled at first
 * from the fragment arguments and changeable by typing or by four preset buttons. Text watchers
 * check each field as it changes and put an error on it when the value is not positive or exceeds
 * the limit. The confirm button checks that neither field has an error and both hold 1 to 6
 * characters. It then parses both numbers and hands them to the host activity through
 * OnRatioSelectedListener. That listener is picked up in onAttach, so the host must implement the
 * interface for a choice to be delivered.
 */
package com.velvovan.android.photocrop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SetCustomAspectRatioFragment extends DialogFragment {

    /**
     * Tag plus argument keys; onNewIntent writes the keys and onCreateDialog reads them back.
     */
    public static final String TAG = "SetCustomAspectRatioFragment";
    public static final String RATIO_WIDTH_PARAM = "RATIO_WIDTH_PARAM";
    public static final String RATIO_HEIGHT_PARAM = "RATIO_HEIGHT_PARAM";

    private EditText widthCrop;
    private EditText heightCrop;

    /**
     * Stays null when the host context does not implement the interface, and then the confirm
     * button only dismisses the dialog.
     */
    private OnRatioSelectedListener onRatioSelectedListener;

    /**
     * Builds the dialog with its starting ratio stored in the arguments bundle, so the values are
     * kept in the fragment arguments rather than only in local fields.
     */
    public static SetCustomAspectRatioFragment onNewIntent(int ratioWidth, int ratioHeight) {
        SetCustomAspectRatioFragment myFragment = new SetCustomAspectRatioFragment();
        Bundle sendValues = new Bundle();
        sendValues.putInt(RATIO_WIDTH_PARAM, ratioWidth);
        sendValues.putInt(RATIO_HEIGHT_PARAM, ratioHeight);
        myFragment.setArguments(sendValues);
        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.set_custom_ratio_size, null);

        widthCrop = view.findViewById(R.id.width_info);
        heightCrop = view.findViewById(R.id.height_info);

        if (getArguments() != null) {
            // A missing key falls back to 1, giving a 1:1 ratio.
            int width = getArguments().getInt(RATIO_WIDTH_PARAM, 1);
            int height = getArguments().getInt(RATIO_HEIGHT_PARAM, 1);
            // These values are set before setEditListeners runs, so the watchers do not check the
            // starting text.
            widthCrop.setText(String.valueOf(width));
            heightCrop.setText(String.valueOf(height));
            // Puts the cursor after the last digit so typing appends to the value.
            widthCrop.setSelection(widthCrop.getText().length());
            heightCrop.setSelection(heightCrop.getText().length());
        }

        Button button4_3 = view.findViewById(R.id.button4_3);
        Button button3_4 = view.findViewById(R.id.button3_4);
        Button button9_16 = view.findViewById(R.id.button9_16);
        Button button16_9 = view.findViewById(R.id.button16_9);

        // Each preset sets both fields; by the time a click can happen the watchers are
        // registered, so setText re-checks and clears any earlier error.
        button4_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthCrop.setText("4");
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("3");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });
        button3_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthCrop.setText("3");
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("4");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });
        button9_16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthCrop.setText("9");
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText(R.string.number_16);
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });
        button16_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthCrop.setText(R.string.number_16);
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("9");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });

        // A ratio side above this limit gets an error, for example 10001 is flagged and 10000 is
        // accepted.
        final int maxWidthRatio = 10000;
        final int maxHeightRatio = 10000;
        setEditListeners(maxWidthRatio, maxHeightRatio);

        builder.setView(view)
                .setPositiveButton(R.string.resize_and_crop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onRatioSelectedListener != null) {
                            // The choice is delivered only when both watchers have cleared their
                            // errors and both texts are 1 to 6 characters long; "1234567" (7
                            // characters) leads to the toast instead.
                            if (widthCrop.getError() == null && heightCrop.getError() == null) {
                                if (widthCrop.getText().toString().length() > 0 &&
                                        widthCrop.getText().toString().length() < 7 &&
                                        heightCrop.getText().toString().length() > 0 &&
                                        heightCrop.getText().toString().length() < 7) {

                                    int widthRatio = Integer.parseInt(widthCrop.getText().toString());
                                    int heightRatio = Integer.parseInt(heightCrop.getText().toString());

                                    // The int values are widened to float by the interface
                                    // signature.
                                    onRatioSelectedListener.onRatioSelected(widthRatio, heightRatio);
                                } else {
                                    Toast.makeText(getContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                            }
                        }
                        // The dialog closes whether the ratio was delivered or rejected.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * For texts of 1 to 6 characters the value is parsed as long and set to an error above the
     * limit, an error at or below zero, or no error; texts of 7 or more characters get the limit
     * error without parsing. Empty text matches neither branch, so the field keeps whatever error
     * it had before.
     */
    public void setEditListeners(final int maxWidthRatio, final int maxHeightRatio) {
        widthCrop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (widthCrop.getText().toString().length() > 0 && widthCrop.getText().toString().length() < 7) {
                    // Parsing as long means the comparison with the limit cannot overflow for the
                    // 6-character texts that reach it.
                    long widthRatio = Long.parseLong(widthCrop.getText().toString());

                    if (widthRatio > maxWidthRatio) {
                        widthCrop.setError(getString(R.string.max_ratio_width) + maxWidthRatio);
                    } else if (widthRatio <= 0) {
                        widthCrop.setError(getString(R.string.invalid_ratio_width));
                    } else {
                        widthCrop.setError(null);
                    }
                } else if (widthCrop.getText().toString().length() >= 7) {
                    widthCrop.setError(getString(R.string.max_ratio_width) + maxWidthRatio);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        heightCrop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (heightCrop.getText().toString().length() > 0 && heightCrop.getText().toString().length() < 7) {
                    // Same rules as the width watcher, with the height messages: "0" gives the
                    // invalid-height error, "16" clears it.
                    long heightRatio = Long.parseLong(heightCrop.getText().toString());

                    if (heightRatio > maxHeightRatio) {
                        heightCrop.setError(getString(R.string.max_ratio_height) + maxHeightRatio);
                    } else if (heightRatio <= 0) {
                        heightCrop.setError(getString(R.string.invalid_ratio_height));
                    } else {
                        heightCrop.setError(null);
                    }
                } else if (heightCrop.getText().toString().length() >= 7) {
                    heightCrop.setError(getString(R.string.max_ratio_height) + maxHeightRatio);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface raises ClassCastException here, which
            // is swallowed and leaves the listener null.
            onRatioSelectedListener = (OnRatioSelectedListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Implemented by the hosting activity to receive the confirmed width and height.
     */
    public interface OnRatioSelectedListener {
        void onRatioSelected(float widthRatio, float heightRatio);
    }

}
