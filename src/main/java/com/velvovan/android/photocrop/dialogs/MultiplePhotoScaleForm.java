/*
 * Dialog for scaling a batch of images by a factor from 1 to 100. It also offers optional maximum
 * width and height, which can be edited only when the gold purchase flag is set. A seek bar and a
 * text field both update scaleFactor, and two more text fields update maxWidthData and
 * maxHeightData. Each watcher stores a value only when it is in range and otherwise sets an error
 * on its field. Initial values come from the arguments built by onNewIntent. The positive button
 * sends the image list and the three values to the activity captured in onAttach, but only while
 * no field shows an error.
 */
package com.velvovan.android.photocrop.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvovan.android.photocrop.R;
import com.velvovan.android.photocrop.models.Image;
import com.velvovan.android.purchase.PurchaseActivity;
import com.velvovan.android.purchase.preferences.PurchasePreferences;

import java.util.ArrayList;
import java.util.List;

public class MultiplePhotoScaleForm extends DialogFragment {

  public static final String TAG = "MultiplePhotoScaleForm";
  public static final String SELECTED_IMAGES = "selected_images";
  public static final String HIDE_RESIZE_BUTTON = "hide_resize_button";
  public static final String SCALE_FACTOR = "scale_factor";
  public static final String MAX_WIDTH = "max_width";
  public static final String MAX_HEIGHT = "max_height";
  /**
   * Upper bound accepted by both the width and height watchers.
   */
  public static final long MAX_SIZE = 1000000L;
  public static final String SELECTED_SCALE_FACTOR = "selected_scale_factor";
  public static final String SELECTED_MAX_WIDTH = "selected_max_width";
  public static final String SELECTED_MAX_HEIGHT = "selected_max_height";
  /**
   * Null unless the attached context implements OnScaleSelected; in that case the positive button
   * sends nothing.
   */
  private OnScaleSelected onScaleFactorSelectedListener;
  private EditText scaleFactorInput;
  private EditText maxWidthInput;
  private EditText maxHeightInput;
  /**
   * Current scale factor, written by onCreate, by the arguments, by the text watcher and by the
   * seek bar.
   */
  private float scaleFactor;
  /**
   * A value of 0 is shown as an empty field.
   */
  private int maxWidthData;
  private int maxHeightData;
  private PurchasePreferences purchasePreferences;

  /**
   * Same as the five-argument overload with hideResizeButton set to false.
   */
  public static MultiplePhotoScaleForm onNewIntent(ArrayList<Image> selectedImages,
      float scaleFactor, int maxWidth, int maxHeight) {
    MultiplePhotoScaleForm multiplePhotoScaleForm = new MultiplePhotoScaleForm();
    Bundle bundle = new Bundle();
    bundle.putFloat(SCALE_FACTOR, scaleFactor);
    bundle.putInt(MAX_WIDTH, maxWidth);
    bundle.putInt(MAX_HEIGHT, maxHeight);
    bundle.putParcelableArrayList(SELECTED_IMAGES, selectedImages);
    bundle.putBoolean(HIDE_RESIZE_BUTTON, false);
    multiplePhotoScaleForm.setArguments(bundle);
    return multiplePhotoScaleForm;
  }

  public static MultiplePhotoScaleForm onNewIntent(ArrayList<Image> selectedImages,
      float scaleFactor, int maxWidth, int maxHeight, boolean hideResizeButton) {
    MultiplePhotoScaleForm multiplePhotoScaleForm = new MultiplePhotoScaleForm();
    Bundle bundle = new Bundle();
    bundle.putFloat(SCALE_FACTOR, scaleFactor);
    bundle.putInt(MAX_WIDTH, maxWidth);
    bundle.putInt(MAX_HEIGHT, maxHeight);
    bundle.putParcelableArrayList(SELECTED_IMAGES, selectedImages);
    bundle.putBoolean(HIDE_RESIZE_BUTTON, hideResizeButton);
    multiplePhotoScaleForm.setArguments(bundle);
    return multiplePhotoScaleForm;
  }

  /**
   * Restores the saved scale settings or sets the defaults
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    purchasePreferences = PurchasePreferences.newInstance(getContext());
    // On first creation the defaults apply; on recreation the values saved in onSaveInstanceState
    // are restored. When arguments are present, onCreateDialog then overwrites all three with the
    // argument values.
    if (savedInstanceState == null) {
      scaleFactor = Image.DEFAULT_SCALE_FACTOR;
      maxWidthData = 0;
      maxHeightData = 0;
    } else {
      scaleFactor = savedInstanceState.getFloat(SELECTED_SCALE_FACTOR);
      maxWidthData = savedInstanceState.getInt(SELECTED_MAX_WIDTH, 0);
      maxHeightData = savedInstanceState.getInt(SELECTED_MAX_HEIGHT, 0);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the values held in the fields, including edits that have not been sent yet.
    outState.putFloat(SELECTED_SCALE_FACTOR, scaleFactor);
    outState.putInt(SELECTED_MAX_WIDTH, maxWidthData);
    outState.putInt(SELECTED_MAX_HEIGHT, maxHeightData);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();

    final View rootView = inflater.inflate(R.layout.multiple_photo_scale, null);
    final SeekBar seekBar = rootView.findViewById(R.id.scaleSeekBar);
    scaleFactorInput = rootView.findViewById(R.id.scaleFactor);
    maxWidthInput = rootView.findViewById(R.id.width_info);
    maxHeightInput = rootView.findViewById(R.id.height_info);
    TextView textView = rootView.findViewById(R.id.locked_feature_label);
    Button purchaseButton = rootView.findViewById(R.id.purchase_button);
    View viewLocked = rootView.findViewById(R.id.unlockView);

    // Without the flag, the dimension fields and the clear button are disabled and the locked
    // label and overlay are shown.
    boolean buyFeature = purchasePreferences.getGoldApp();

    maxWidthInput.setEnabled(buyFeature);
    maxHeightInput.setEnabled(buyFeature);

    viewLocked.setVisibility(!buyFeature ? View.VISIBLE : View.GONE);
    textView.setVisibility(!buyFeature ? View.VISIBLE : View.GONE);

    // Declared final so the positive button's listener can capture it.
    final List<Image> imageList;
    float scaleFactorData;
    if (getArguments() != null) {
      scaleFactorData = getArguments().getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR);
      // The text below is set before its listener is attached, so the value shown is kept here.
      scaleFactor = scaleFactorData;
      maxWidthData = getArguments().getInt(MAX_WIDTH, 0);
      maxHeightData = getArguments().getInt(MAX_HEIGHT, 0);
      imageList = getArguments().getParcelableArrayList(SELECTED_IMAGES);

      scaleFactorInput.setText(String.valueOf(scaleFactorData));
      // The seek bar takes an int, so a factor of 37.6 shows as 38 while the text field keeps
      // 37.6.
      seekBar.setProgress(Math.round(scaleFactorData));
      maxWidthInput.setText(maxWidthData > 0 ? String.valueOf(maxWidthData) : "");
      maxHeightInput.setText(maxHeightData > 0 ? String.valueOf(maxHeightData) : "");
    } else {
      imageList = new ArrayList<>();
      // Without arguments the list is empty and the field shows 100, while scaleFactor keeps the
      // value set in onCreate.
      scaleFactorInput.setText(String.valueOf(100));
      maxWidthInput.setText("");
      maxHeightInput.setText("");
    }

    scaleFactorInput.setSelection(scaleFactorInput.getText().length());
    scaleFactorInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Accepts up to 7 characters parsed as a float from 1 to 100. "12.5" is stored and
          // clears the error, "150" sets the range error and keeps the old value, and "" sets the
          // invalid-data error. A parse failure such as "abc" resets the factor to the default but
          // leaves any error as it was.
          if (s.toString().length() > 0 && s.toString().length() < 8) {
            float scale = Float.parseFloat(s.toString());
            if (scale <= 100 && scale >= 1) {
              scaleFactor = scale;
              scaleFactorInput.setError(null);
            } else {
              scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));
            }
          } else {
            scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
          }
        } catch (Exception e) {
          scaleFactor = Image.DEFAULT_SCALE_FACTOR;
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Maps 0 to 1 so the field never shows a factor that the text watcher would reject.
        if (progress == 0) {
          progress = 1;
        }

        // Mirror the progress in the scale factor input
        scaleFactorInput.setText(String.valueOf(progress));
        // The setText above fires the text watcher, so any seek bar move also clears an earlier
        // error on the field.
        scaleFactorInput.setSelection(scaleFactorInput.getText().length());
        scaleFactor = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    builder
        .setView(rootView)
        .setPositiveButton(R.string.scale_and_save_files, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (onScaleFactorSelectedListener != null) {
              // A factor of 0, such as one passed in the arguments, is raised to 1 before it is
              // sent.
              if (scaleFactor == 0) {
                scaleFactor = 1;
              }
              // Any error left on a field blocks the callback and shows a toast; the dialog is
              // dismissed in both cases.
              if (scaleFactorInput.getError() == null && maxHeightInput.getError() == null
                  && maxWidthInput.getError() == null) {
                onScaleFactorSelectedListener
                    .onScaleSelected(imageList, scaleFactor, maxWidthData, maxHeightData, true);
              } else {
                Toast.makeText(getContext(), R.string.invalid_data_scale, Toast.LENGTH_LONG).show();
              }
            }
            dialog.dismiss();
          }
        })

        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });

    Button removeDimensions = rootView.findViewById(R.id.btn_set_off_dimensions);
    removeDimensions.setEnabled(buyFeature);
    removeDimensions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing fires both dimension watchers with empty text. The parse fails, so each stored
        // dimension drops to 0, while any existing error on the field stays.
        maxWidthInput.setText("");
        maxHeightInput.setText("");
      }
    });

    maxWidthInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // A length is never negative, so only text longer than 8 characters reaches the
          // invalid-data branch. Up to 8 digits parse as an int. "2000000" exceeds MAX_SIZE, so it
          // sets the error and keeps the previous width, and "-5" is rejected as below 0. "" or
          // "abc" fail to parse and reset the width to 0.
          if (s.toString().length() >= 0 && s.toString().length() < 9) {
            int maxWidth = Integer.parseInt(s.toString());
            if (maxWidth <= MAX_SIZE && maxWidth >= 0) {
              maxWidthData = maxWidth;
              maxWidthInput.setError(null);
            } else {
              maxWidthInput.setError(getContext().getString(R.string.max_width_error));
            }
          } else {
            maxWidthInput.setError(getContext().getString(R.string.invalid_data));
          }
        } catch (Exception e) {
          maxWidthData = 0;
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    maxHeightInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Same rules as the width watcher, applied to maxHeightData.
          if (s.toString().length() >= 0 && s.toString().length() < 9) {
            int maxHeight = Integer.parseInt(s.toString());
            if (maxHeight <= MAX_SIZE && maxHeight >= 0) {
              maxHeightData = maxHeight;
              maxHeightInput.setError(null);
            } else {
              maxHeightInput.setError(getContext().getString(R.string.max_height_error));
            }
          } else {
            maxHeightInput.setError(getContext().getString(R.string.invalid_data));
          }
        } catch (Exception e) {
          maxHeightData = 0;
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        purchaseScreen();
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
      // A context that does not implement OnScaleSelected leaves the listener null.
      onScaleFactorSelectedListener = (OnScaleSelected) context;
    } catch (ClassCastException e) {

    }
  }

  /**
   * Closes the dialog and opens the purchase screen
   */
  public void purchaseScreen() {
    // Dismisses the dialog only if it exists, then starts the purchase screen from the hosting
    // activity.
    if (getDialog() != null) {
      getDialog().dismiss();
    }
    startActivity(new Intent(getActivity(), PurchaseActivity.class));
  }

  /**
   * Interface to communicate with the parent fragment or activity
   */
  public interface OnScaleSelected {

    /**
     * Callback for resize the images files
     *
     * @param imageFactor Scale to resize the image
     */
    void onScaleSelected(List<Image> selectedImages, float imageFactor, int maxWidth, int maxHeight,
        boolean save);
  }
}
