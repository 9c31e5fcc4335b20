/*
 * Shows a dialog that lets the user either compress an image with a typed quality factor or
 * convert it to a format picked from a spinner, then reports the choice to the host activity. The
 * factory puts the image into the arguments. onCreate loads the preferences that prefill the
 * quality field and the spinner. onCreateDialog wires the views, and each action button writes its
 * choice back to preferences before calling the listener set in onAttach. A text watcher flags the
 * quality field unless it holds 1 to 100, and the compress button checks that flag before acting.
 */
package velvovan.multiplephotoresizer.dialogs;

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

import velvovan.multiplephotoresizer.R;
import velvovan.multiplephotoresizer.adapters.SelectAdapter;
import com.velvovan.android.photocrop.models.Select;

import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import java.util.ArrayList;
import java.util.List;

public class PhotoConvertForm extends DialogFragment {

    public static final String TAG = "PhotoConvertForm";
    public final static String IMAGE_PARAM = "image_param";
    /**
     * Set in onAttach only when the host context implements the interface, otherwise it stays
     * null.
     */
    private OnConvertSelectedListener onConvertSelectedListener;
    private ImagePreferences imagePreferences;


    /**
     * The image is parcelled into the arguments under IMAGE_PARAM, and both action buttons read it
     * back from there.
     */
    public static PhotoConvertForm onNewIntent(Image imageToEdit) {

        PhotoConvertForm fragment = new PhotoConvertForm();

        Bundle args = new Bundle();
        args.putParcelable(IMAGE_PARAM, imageToEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateDialog runs after onCreate and reads the saved quality
        // factor and format from this object.
        imagePreferences = ImagePreferences.newInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_convert_image, null);

        final EditText qualityInput = v.findViewById(R.id.jpeg_quality);
        Spinner spinnerText = v.findViewById(R.id.text_spinner);

        final Button preselected25 = v.findViewById(R.id.preselected_25);
        final Button preselected50 = v.findViewById(R.id.preselected_50);
        final Button preselected75 = v.findViewById(R.id.preselected_75);

        Button saveCompress = v.findViewById(R.id.compress_button);
        Button saveConvert = v.findViewById(R.id.convert_button);

        String[] imageConfigsText = getResources().getStringArray(R.array.settings_default_image);

        qualityInput.setText(String.valueOf(imagePreferences.getJpegCompressionFactor()));
        // Moves the cursor to the end of the prefilled text, for example after "80" at index 2.
        qualityInput.setSelection(qualityInput.getText().length());
        qualityInput.clearFocus();


        // Each option gets an icon by position. Entries equal to the first four array entries get
        // icons one to four, and any other entry falls back to icon one.
        final List<Select> list = new ArrayList<>();
        int id;
        for (String option : imageConfigsText) {
            if (option.equals(imageConfigsText[0])) {
                id = R.drawable.ic_select_one;
            } else if (option.equals(imageConfigsText[1])){
                id = R.drawable.ic_select_two;
            } else if (option.equals(imageConfigsText[2])) {
                id = R.drawable.ic_select_three;
            } else if (option.equals(imageConfigsText[3]))  {
                id = R.drawable.ic_select_four;
            } else {
                id = R.drawable.ic_select_one;
            }
            list.add(new Select(option, id));
        }

        SelectAdapter rowAdapterSpinnerText = new SelectAdapter(getContext(), list);
        spinnerText.setAdapter(rowAdapterSpinnerText);
        // Reopens the spinner on the position saved earlier; the convert button stores the chosen
        // position back.
        spinnerText.setSelection(imagePreferences.getSelectedFormat());

        builder.setView(v)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        saveCompress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The prefilled text is set before the watcher is attached, so it carries no error
                // and is accepted as it stands. Later edits pass only while the watcher has left
                // no error on the field.
                if (TextUtils.isEmpty(qualityInput.getError()) && getArguments() != null) {

                    Integer factorSelected = Integer.valueOf(qualityInput.getText().toString());
                    imagePreferences.setJpegCompressionFactor(factorSelected);
                    // Compressing records format position 1, so the spinner next opens on its
                    // second entry.
                    imagePreferences.setSelectedFormat(1);

                    Image image = getArguments().getParcelable(IMAGE_PARAM);
                    // Sends compress as true with the typed factor, for example 50 after tapping
                    // the 50 preset.
                    onConvertSelectedListener.onFileConvertTypeSelected(image, true, factorSelected);
                    getDialog().dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.invalid_data_selected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        saveConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner position is saved before the arguments check, so it is stored even
                // when no image was passed.
                imagePreferences.setSelectedFormat(spinnerText.getSelectedItemPosition());

                if (getArguments() != null) {
                    Image image = getArguments().getParcelable(IMAGE_PARAM);
                    // Conversion sends compress as false with a fixed quality of 100.
                    onConvertSelectedListener.onFileConvertTypeSelected(image, false, 100);
                }
                getDialog().dismiss();
            }
        });

        preselected25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the text fires the watcher, and because 25 is in range it clears any
                // error. The same holds for the 50 and 75 presets.
                qualityInput.setText("25");
                qualityInput.setSelection(qualityInput.getText().length());
            }
        });

        preselected50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityInput.setText("50");
                qualityInput.setSelection(qualityInput.getText().length());
            }
        });

        preselected75.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityInput.setText("75");
                qualityInput.setSelection(qualityInput.getText().length());
            }
        });

        qualityInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // Empty text or text longer than three characters is flagged. "100" passes the
                    // length test but "1000" does not. A parse failure is caught and leaves the
                    // error as it was.
                    if (s.toString().length() > 0 && s.toString().length() <= 3) {

                        int valueSelected = Integer.parseInt(s.toString());

                        // For example, "0" or "101" gets the error message, which then blocks the
                        // compress button.
                        if (valueSelected >= 1 && valueSelected <= 100) {

                            qualityInput.setError(null);

                        } else {

                            qualityInput.setError(getString(R.string.compress_qulity_factor));
                        }

                    } else {

                        qualityInput.setError(getString(R.string.compress_qulity_factor));
                    }

                } catch (Exception e) {

                }

            }

            public void afterTextChanged(Editable s) {
            }

        });

        return builder.create();
    }

    // Implemented by the host activity to receive the choice
    public interface OnConvertSelectedListener {
        /**
         * compress is true from the compress button with the typed factor, and false from the
         * convert button with 100.
         */
        void onFileConvertTypeSelected(Image image, boolean compress, int qualityFactor);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement the interface, the cast fails and the listener is
            // left as it was.
            onConvertSelectedListener = (OnConvertSelectedListener) context;
        } catch (ClassCastException e) {
        }
    }

}
