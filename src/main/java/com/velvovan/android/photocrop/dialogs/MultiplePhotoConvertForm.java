/*
 * Dialog that lets the user either compress images to a chosen JPEG quality or convert them to a
 * format picked from a spinner, then hands the image list from its arguments to the hosting
 * activity. onAttach takes the activity as the listener, and onCreate loads ImagePreferences.
 * onCreateDialog reads the initial quality and format from those preferences, and the buttons
 * write them back before calling the listener and dismissing. A text watcher sets an error on the
 * quality field whenever its text is not an integer from 1 to 100, and the compress button
 * proceeds only while that error is empty.
 */
package com.velvovan.android.photocrop.dialogs;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvovan.android.photocrop.R;
import com.velvovan.android.photocrop.adapters.SelectAdapter;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.photocrop.models.Select;
import com.velvovan.android.photocrop.preferences.ImagePreferences;

import java.util.ArrayList;
import java.util.List;

public class MultiplePhotoConvertForm extends DialogFragment {

  public static final String TAG = "MultiplePhotoConvertForm";
  public static final String SELECTED_CONVERTED_IMAGES = "selected_converted_images";
  public static final String HIDE_OPTIONAL_PARAMETERS = "hide_optional_parameters";
  /**
   * Set only when the attached context implements OnMultipleConvertSelected; otherwise it stays
   * null.
   */
  private OnMultipleConvertSelected onConvertSelectedListener;
  private ImagePreferences imagePreferences;

  /**
   * Loads the image preferences used by the dialog
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    imagePreferences = ImagePreferences.newInstance(getContext());

  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();

    View rootView = inflater.inflate(R.layout.convert_images, null);
    final EditText textJpegQuality = rootView.findViewById(R.id.jpeg_quality);

    // Format dropdown
    final Spinner formatSpinner = rootView.findViewById(R.id.text_spinner);
    Button buttonJpeg25 = rootView.findViewById(R.id.preselected_25);
    Button buttonJpeg50 = rootView.findViewById(R.id.preselected_50);
    Button buttonJpeg75 = rootView.findViewById(R.id.preselected_75);

    Button compressButton = rootView.findViewById(R.id.compress_button);
    Button convertButton = rootView.findViewById(R.id.convert_button);

    String[] formatNames = getResources().getStringArray(R.array.settings_default_image);

    // The stored value is set before the watcher is attached below, so it is not checked and the
    // field starts with no error.
    textJpegQuality.setText(String.valueOf(imagePreferences.getJpegCompressionFactor()));
    textJpegQuality.setSelection(textJpegQuality.getText().length());
    textJpegQuality.clearFocus();

    // Spinner adapter
    List<Select> navigation = new ArrayList<>();
    // Icons follow a name's position in the array: indices 0 to 3 get icons one to four, and any
    // later name keeps the default. Names are compared by value, so a repeated name takes the icon
    // of its first occurrence; for example, a copy of entry 1 placed at index 4 shows icon two.
    for (String name : formatNames) {
      int iconRes = R.drawable.ic_select_one;
      if (name.equals(formatNames[0])) {
        iconRes = R.drawable.ic_select_one;
      } else if (name.equals(formatNames[1])) {
        iconRes = R.drawable.ic_select_two;
      } else if (name.equals(formatNames[2])) {
        iconRes = R.drawable.ic_select_three;
      } else if (name.equals(formatNames[3])) {
        iconRes = R.drawable.ic_select_four;
      }
      navigation.add(new Select(name, iconRes));
    }
    SelectAdapter selectAdapter = new SelectAdapter(getContext(), navigation);
    // Apply the adapter to the spinner
    formatSpinner.setAdapter(selectAdapter);
    // Restores the last format index stored by the convert or compress button.
    formatSpinner.setSelection(imagePreferences.getSelectedFormat());

    builder
        .setView(rootView)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    // Without this argument the listener receives an empty list.
    final List<Image> imageList;
    if (getArguments() != null && getArguments().containsKey(SELECTED_CONVERTED_IMAGES)) {
      imageList = getArguments().getParcelableArrayList(SELECTED_CONVERTED_IMAGES);
    } else {
      imageList = new ArrayList<>();
    }


    compressButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Proceeds while the field has no error. That holds after the watcher accepts a value from
        // 1 to 100, and also for the untouched initial value.
        if (TextUtils.isEmpty(textJpegQuality.getError())) {
          Integer compressFactor = Integer.valueOf(textJpegQuality.getText().toString());
          imagePreferences.setJpegCompressionFactor(compressFactor);
          // Compress stores format index 1 whatever the spinner shows, so the next dialog opens
          // with that entry selected.
          imagePreferences.setSelectedFormat(1);
          onConvertSelectedListener
              .onConvertTypeSelected(imageList, false, compressFactor);
          getDialog().dismiss();
        } else {
          Toast.makeText(getContext(), R.string.invalid_data_selected, Toast.LENGTH_SHORT).show();
        }
      }
    });

    convertButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        imagePreferences.setSelectedFormat(formatSpinner.getSelectedItemPosition());
        // Convert always reports quality 100; only the spinner position is saved.
        onConvertSelectedListener.onConvertTypeSelected(imageList, false, 100);
        getDialog().dismiss();
      }
    });

    buttonJpeg25.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Setting the text fires the watcher, so a preset also clears any earlier error on the
        // field.
        textJpegQuality.setText("25");
        textJpegQuality.setSelection(textJpegQuality.getText().length());
      }
    });

    buttonJpeg50.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        textJpegQuality.setText("50");
        textJpegQuality.setSelection(textJpegQuality.getText().length());
      }
    });

    buttonJpeg75.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        textJpegQuality.setText("75");
        textJpegQuality.setSelection(textJpegQuality.getText().length());
      }
    });

    textJpegQuality.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        try {
          // Accepts 1 to 3 characters that parse to a value from 1 to 100. "75" clears the error,
          // "0" and "150" set it, and "" or "1000" fail the length check. If parsing throws, as
          // for a lone "-", the previous error state is left as it was.
          if (s.toString().length() > 0 && s.toString().length() <= 3) {
            int quality = Integer.parseInt(s.toString());
            if (quality >= 1 && quality <= 100) {
              textJpegQuality.setError(null);
            } else {
              textJpegQuality.setError(
                  getString(R.string.compress_qulity_factor));
            }
          } else {
            textJpegQuality.setError(getString(R.string.compress_qulity_factor));
          }
        } catch (Exception e) {

        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    return builder.create();
  }

  /**
   * Sets the interface to communicate with the parent fragment or activity.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // A context that does not implement the interface leaves the listener null.
      onConvertSelectedListener = (OnMultipleConvertSelected) context;
    } catch (ClassCastException e) {

    }

  }

  /**
   * Interface to communicate with the parent fragment or activity
   */
  public interface OnMultipleConvertSelected {

    /**
     * Callback for convert the images files
     *
     * @param quality JPEG Quality LEVEL
     */
    void onConvertTypeSelected(List<Image> selectedImages, boolean skip, int quality);
  }
}
