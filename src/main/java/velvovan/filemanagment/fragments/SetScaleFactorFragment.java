/*
 * A dialog lets the user choose a percentage from 1 to 100 for scaling the image at a Uri, shows
 * the resulting width and height in pixels, and reports the choice to the host activity.
 * onNewIntent puts the Uri and starting percentage in the arguments, onCreate reads them or
 * restores saved values, and onCreateDialog builds the controls and starts a Glide load to learn
 * the bitmap's real size. The text field and the seek bar both write the shared scaleFactor and
 * compute the labels from imageWidth and imageHeight, and moving the seek bar rewrites the text,
 * which runs the text watcher again. Save passes the Uri and factor on only while the field has no
 * error, and the size request is cleared in onDestroyView.
 */
package velvovan.filemanagment.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.photocrop.models.Image;

import velvovan.filemanagment.R;

@SuppressWarnings("ALL")
public class SetScaleFactorFragment extends DialogFragment {
    public final static String TAG = SetScaleFactorFragment.class.getSimpleName();
    /**
     * Keys for the arguments bundle and the saved state; SCALE_FACTOR is used in both.
     */
    public static final String IMAGE_WIDTH = "image_width";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String SCALE_FACTOR = "scale_factor";
    public static final String URI = "uri";
    public static final String SHOW_SAVE_BUTTON = "show_save_button";
    public static final String SCALE_FACTOR_DEFAULT = "scale_factor";
    /**
     * Read from the arguments in onCreate and handed back unchanged when Save is pressed.
     */
    public Uri uri;
    /**
     * The chosen percentage, written by onCreate, the text watcher and the seek bar, and read when
     * Save is pressed.
     */
    public float scaleFactor;
    /**
     * Pixel size of the loaded bitmap, zero until Glide delivers it, so labels computed earlier
     * show 0.
     */
    private int imageWidth, imageHeight;
    private TextView widthInfo, heightInfo;
    private EditText scaleFactorInput;
    /**
     * Kept so onDestroyView can clear the size request.
     */
    private FutureTarget<Bitmap> imageSizeRequest;
    /**
     * Holds the attached Context when it implements the interface, otherwise null.
     */
    private OnScaleFactorSelectedListener mOnScaleFactorSelectedListener;

    /**
     * Builds the dialog with the Uri and starting percentage as arguments; without this, uri stays
     * null and Glide has nothing to load.
     */
    public static SetScaleFactorFragment onNewIntent(Uri uri, float scaleFactor) {
        SetScaleFactorFragment imageSizeDialog = new SetScaleFactorFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(URI, uri);
        bundle.putFloat(SCALE_FACTOR, scaleFactor);
        bundle.putBoolean(SHOW_SAVE_BUTTON, true);
        imageSizeDialog.setArguments(bundle);
        return imageSizeDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            uri = getArguments().getParcelable(URI);

        // A fresh start uses the starting percentage (100 without one) and zero size until Glide
        // reports the real bitmap dimensions; a restore brings back the last values so the labels
        // can be recomputed without a reload.
        if (savedInstanceState == null) {
            scaleFactor = getArguments() != null ? getArguments().getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR) : Image.DEFAULT_SCALE_FACTOR;
            imageWidth = imageHeight = 0;
        } else {
            scaleFactor = savedInstanceState.getFloat(SCALE_FACTOR);
            imageWidth = savedInstanceState.getInt(IMAGE_WIDTH);
            imageHeight = savedInstanceState.getInt(IMAGE_HEIGHT);
        }
    }

    /**
     * Keeps the factor and measured size across recreation; uri comes back from the arguments
     * instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(SCALE_FACTOR, scaleFactor);
        outState.putInt(IMAGE_WIDTH, imageWidth);
        outState.putInt(IMAGE_HEIGHT, imageHeight);
    }

    /**
     * Builds a fresh dialog each time; the labels start as "-" until Glide reports the bitmap
     * size.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_image_size, null);

        widthInfo = view.findViewById(R.id.width_data);
        heightInfo = view.findViewById(R.id.height_data);
        scaleFactorInput = view.findViewById(R.id.scaleFactor);
        SeekBar scaleSeekBar = view.findViewById(R.id.scaleSeekBar);

        widthInfo.setText(getString(R.string.width_px_s, "-"));
        heightInfo.setText(getString(R.string.height_px_s, "-"));

        // The controls take the argument value, not the restored scaleFactor; for example 50.6
        // shows 51 on the seek bar but 50.6 in the field. Both are set before the listeners are
        // attached, so neither listener fires here.
        if (getArguments() != null) {
            float val = getArguments().getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR);
            scaleSeekBar.setProgress(Math.round(val));
            scaleFactorInput.setText(String.valueOf(val));
            getImageInfo(val);
        } else {
            // Without arguments the field starts at 100 and the seek bar keeps the value the
            // layout gives it.
            scaleFactorInput.setText(String.valueOf(100));
            getImageInfo(Image.DEFAULT_SCALE_FACTOR);
        }

        // Puts the cursor after the text so typing appends.
        scaleFactorInput.setSelection(scaleFactorInput.getText().length());
        scaleFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty input or eight or more characters is flagged as invalid before parsing
                    // is attempted.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {
                        float enteredFactor = Float.parseFloat(s.toString());
                        // An out-of-range value sets the error but leaves scaleFactor at its last
                        // valid value; the error alone blocks Save.
                        if (enteredFactor <= 100 && enteredFactor >= 1) {
                            scaleFactor = enteredFactor;
                            scaleFactorInput.setError(null);
                            // For example, 50 on a 4000 by 3000 bitmap gives labels of 2000 and
                            // 1500.
                            float newW = imageWidth * enteredFactor / 100, newH = enteredFactor * imageHeight / 100;
                            widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(newW))));
                            heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(newH))));
                        } else scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));
                    } else scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                } catch (Exception e) {
                    // Unparsable text such as "." resets the factor to 100 and flags the field, so
                    // Save delivers nothing.
                    scaleFactor = Image.DEFAULT_SCALE_FACTOR;
                    scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1, the lowest value the text field accepts.
                if (progress <= 0) progress = 1;
                // Setting the text runs the text watcher, which parses the same number and so
                // clears an earlier error when progress is within 1 to 100.
                scaleFactorInput.setText(String.valueOf(progress));
                scaleFactorInput.setSelection(scaleFactorInput.getText().length());

                // The product is int and the division is float; for example a width of 1001 at 50
                // gives 500.5, which Math.round shows as 501.
                float newW = imageWidth * progress / 100f, newH = imageHeight * progress / 100f;
                widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(newW))));
                heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(newH))));
                scaleFactor = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setView(view)
                .setNegativeButton(R.string.save_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Save is reported only while the field has no error and the host
                        // implements the listener, always with true as the last argument;
                        // otherwise a toast says nothing was saved.
                        if (mOnScaleFactorSelectedListener != null && scaleFactorInput.getError() == null)
                            mOnScaleFactorSelectedListener.onSelectPressed(uri, scaleFactor, true);
                         else Toast.makeText(getContext(), R.string.scaled_image_was_not_saved, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Loads the bitmap at full size only to read its dimensions and does nothing unless the
     * fragment is added. The parameter shadows the field and is used only for this first label
     * update.
     */
    public void getImageInfo(float scaleFactor) {
        if (isAdded()) {
            // submit returns at once and the listener runs when decoding finishes.
            imageSizeRequest =
                    Glide.with(getContext()).asBitmap().load(uri)
                            .listener(new RequestListener<Bitmap>() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    String width = String.valueOf(resource.getWidth());
                                    String height = String.valueOf(resource.getHeight());
                                    // Stored for the later text and seek bar updates.
                                    imageWidth = resource.getWidth();
                                    imageHeight = resource.getHeight();
                                    // At 100 percent or above, the labels show the original size
                                    // unscaled. submit calls this on a Glide thread, so the labels
                                    // are set on the main thread.
                                    if (scaleFactor < 100) {
                                        // For example, 50 on a 3000 by 2000 bitmap shows 1500 and
                                        // 1000.
                                        float newW = scaleFactor * imageWidth / 100, newH = scaleFactor * imageHeight / 100;
                                        widthInfo.post(() -> widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(newW)))));
                                        heightInfo.post(() -> heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(newH)))));
                                    } else {
                                        widthInfo.post(() -> widthInfo.setText(getString(R.string.width_px_s, width)));
                                        heightInfo.post(() -> heightInfo.setText(getString(R.string.height_px_s, height)));
                                    }
                                    // Returning false lets Glide finish the request as usual.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // A failed load leaves the labels at "-" and the stored size
                                    // as it was, so later edits compute from those values.
                                    return false;
                                }
                            }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the size request together with the view.
        if (imageSizeRequest != null) Glide.with(this).clear(imageSizeRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface leaves the listener null, so Save only
            // shows the toast.
            mOnScaleFactorSelectedListener = (OnScaleFactorSelectedListener) context;
        } catch (ClassCastException ignore) { }
    }

    /**
     * Implemented by the host activity to receive the Uri and the chosen percentage.
     */
    public interface OnScaleFactorSelectedListener {
        void onSelectPressed(Uri uri, float scaleFactor, boolean saveImage);
    }
}
