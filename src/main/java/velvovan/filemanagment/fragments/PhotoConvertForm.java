/*
 * Offers two actions on an Image passed in through the fragment arguments: compress it at a
 * quality that is typed in or picked from presets, or convert it to a format chosen from a
 * spinner. onCreate loads ImagePreferences before onCreateDialog runs, and onCreateDialog uses the
 * stored quality and format index to prefill the form. A text watcher checks the quality field
 * against the range 1 to 100 and marks failures with an error on the field, and the compress
 * button refuses to proceed while that error is set. Both actions save their choice to the
 * preferences, report to the listener that onAttach took from the host context, and then close the
 * dialog.
 */
package velvovan.filemanagment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;

import com.velvovan.android.photocrop.adapters.SelectAdapter;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.models.Select;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog is responsible for showing image compression options.
 */
public class PhotoConvertForm extends DialogFragment {

    public static final String TAG = "PhotoConvertForm";
    /**
     * Argument key under which onNewIntent stores the Image and from which both action buttons
     * read it back.
     */
    public static final String IMAGE_PARAM = "image_param";

    /**
     * Callback to activity when an image format or compression factor has been selected.
     */
    private OnConvertSelectedListener onConvertSelectedListener;

    /**
     * This stores in a file the last configuration for image compress for the user such as size and quality factor.
     */
    private ImagePreferences imagePreferences;

    /**
     * Interface for callback events with the listener.
     */
    public interface OnConvertSelectedListener {
        /**
         * Both callers in this dialog pass false for useSystemApps, send the typed factor when
         * compressing and send a fixed 100 when converting.
         */
        void onFileConvertTypeSelected(Image image, boolean useSystemApps, int quality);
    }

    /**
     * @param image shared file to the app object.
     * @return new instance of PhotoConvertForm.
     */
    public static PhotoConvertForm onNewIntent(Image image) {
        PhotoConvertForm fragment = new PhotoConvertForm();

        Bundle args = new Bundle();
        // Storing the image in the arguments lets the framework hand it back when it recreates the
        // fragment.
        args.putParcelable(IMAGE_PARAM, image);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The framework calls onCreate before onCreateDialog, so the preferences are ready when
        // the form is prefilled.
        imagePreferences = ImagePreferences.newInstance(getContext());
    }

    /**
     * Creates the fragment when it is invoked and handles logic for UI and actions.
     *
     * @param savedInstanceState is not being used.
     * @return an instance of dialog for the activity.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.dialog_convert_image, null);
        final EditText inputCompress = layoutView.findViewById(R.id.jpeg_quality);
        final Spinner textSpinner = layoutView.findViewById(R.id.text_spinner);
        Button preSelected25 = layoutView.findViewById(R.id.preselected_25);
        Button preSelected50 = layoutView.findViewById(R.id.preselected_50);
        Button preSelected75 = layoutView.findViewById(R.id.preselected_75);
        final Button compressImage = layoutView.findViewById(R.id.compress_button);
        final Button convertImage = layoutView.findViewById(R.id.convert_button);
        // Spinner positions follow the order of this array, and those positions are the values
        // that setSelectedFormat saves.
        String[] imageConvertTypes = getResources().getStringArray(R.array.settings_default_image);
        // The quality field is prefilled with the last saved factor, and the caret is moved to the
        // end so that typing appends to it.
        inputCompress.setText(String.valueOf(imagePreferences.getJpegCompressionFactor()));
        inputCompress.setSelection(inputCompress.getText().length());
        inputCompress.clearFocus();
        List<Select> selectItems = new ArrayList<>();
        for (String item : imageConvertTypes) {
            int icon = R.drawable.ic_select_one;
            // The first four entries get distinct icons. Any later entry keeps the default first
            // icon. Because entries are matched by value, a repeated name takes the icon of its
            // first index.
            if (item.equals(imageConvertTypes[0])) {
                icon = R.drawable.ic_select_one;
            } else if (item.equals(imageConvertTypes[1])) {
                icon = R.drawable.ic_select_two;
            } else if (item.equals(imageConvertTypes[2])) {
                icon = R.drawable.ic_select_three;
            } else if (item.equals(imageConvertTypes[3])) {
                icon = R.drawable.ic_select_four;
            }
            selectItems.add(new Select(item, icon));
        }

        SelectAdapter adapter = new SelectAdapter(getContext(), selectItems);
        textSpinner.setAdapter(adapter); // Set the custom adapter to the spinner
        // Restores the format chosen last time by its position, so the stored index must fall
        // within the array.
        textSpinner.setSelection(imagePreferences.getSelectedFormat());

        builder.setView(layoutView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        compressImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The watcher runs only when the text changes, so the prefilled stored value is
                // accepted without a check until it is edited.
                if (!TextUtils.isEmpty(inputCompress.getError()) || getArguments() == null) {
                    Toast.makeText(getContext(), R.string.invalid_data_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                Integer quality = Integer.valueOf(inputCompress.getText().toString());
                imagePreferences.setJpegCompressionFactor(quality);
                // Compressing always stores format index 1, so the spinner opens on the second
                // entry the next time.
                imagePreferences.setSelectedFormat(1);
                Image image = getArguments().getParcelable(IMAGE_PARAM);
                onConvertSelectedListener.onFileConvertTypeSelected(image, false, quality);
                getDialog().dismiss();
            }
        });

        convertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner position is saved before the arguments are checked. When there are
                // no arguments, the callback is skipped but the dialog still closes.
                imagePreferences.setSelectedFormat(textSpinner.getSelectedItemPosition());
                if (getArguments() != null) {
                    Image image = getArguments().getParcelable(IMAGE_PARAM);
                    onConvertSelectedListener.onFileConvertTypeSelected(image, false, 100);
                }
                getDialog().dismiss();
            }
        });

        // Setting the text fires the watcher, and 25, 50 and 75 all lie in range, so a preset
        // clears any earlier error.
        preSelected25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputCompress.setText("25");
                inputCompress.setSelection(inputCompress.getText().length());
            }
        });

        preSelected50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputCompress.setText("50");
                inputCompress.setSelection(inputCompress.getText().length());
            }
        });

        preSelected75.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputCompress.setText("75");
                inputCompress.setSelection(inputCompress.getText().length());
            }
        });

        inputCompress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Accepts one to three characters, then checks the range 1 to 100. For
                    // example, "0" sets the error, "100" clears it and "1000" fails the length
                    // test. Text that parseInt rejects throws, is caught below, and leaves the
                    // earlier error state unchanged.
                    if (charSequence.toString().length() > 0 && charSequence.toString().length() <= 3) {
                        int number = Integer.parseInt(charSequence.toString());
                        if (number >= 1 && number <= 100) {
                            inputCompress.setError(null);
                        } else {
                            inputCompress.setError(getString(R.string.compress_qulity_factor));
                        }
                    } else {
                        inputCompress.setError(getString(R.string.compress_qulity_factor));
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return builder.create();
    }

    /**
     * It will verify what type of class is attach from dialog to set the
     * contract type for callback of selected items.
     *
     * @param context context is the current class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails, the exception is
            // ignored and the listener stays null.
            onConvertSelectedListener = (OnConvertSelectedListener) context;
        } catch (ClassCastException ignore) {
        }
    }
}
