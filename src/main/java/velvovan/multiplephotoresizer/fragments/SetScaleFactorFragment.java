/*
 * Shows a dialog for choosing a resize percentage for the image at a uri, through a text field and
 * a seek bar, and previews the resulting width and height. The factory stores the uri and the
 * starting percentage in the arguments. onCreate reads them, or restores the values
 * onSaveInstanceState saved. onCreateDialog builds the views and calls getImageInfo, which loads
 * the bitmap with Glide to learn its pixel size. The text watcher and the seek bar both update
 * scaleFactor and the previews from imageWidth and imageHeight. The resize button sends the uri
 * and scaleFactor to the host only when the field has no error, and onDestroyView clears the
 * pending Glide request.
 */
package velvovan.multiplephotoresizer.fragments;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvovan.android.photocrop.models.Image;

import velvovan.multiplephotoresizer.R;

public class SetScaleFactorFragment extends DialogFragment {

    public static final String TAG = "SetScaleFactorFragment";
    /**
     * Null when the host does not implement the interface; in that case the resize button only
     * shows a toast.
     */
    private OnScaleFactorSelectedListener mOnScaleFactorSelectedListener;
    private EditText scaleFactorInput;

    private TextView widthInfo;
    private TextView heightInfo;

    /**
     * Kept so onDestroyView can clear the request if it is still loading.
     */
    private FutureTarget<Bitmap> imageSizeRequest;

    public final static String SCALE_FACTOR = "scale_factor";
    public final static String IMAGE_WIDTH = "image_width";
    public final static String IMAGE_HEIGHT = "image_height";
    public final static String URI = "uri";

    public static final String SCALE_FACTOR_DEFAULT = "scale_factor";

    /**
     * Pixel size of the loaded bitmap. It stays 0 until the getImageInfo callback runs, so
     * previews made before then show 0.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * The percentage the resize button reports. The watcher, the seek bar and the parse-failure
     * reset each update it.
     */
    public float scaleFactor;

    public Uri uri;


    public static SetScaleFactorFragment onNewIntent(Uri uri, float scaleFactorData) {

        SetScaleFactorFragment fragment = new SetScaleFactorFragment();

        Bundle args = new Bundle();
        args.putParcelable(URI, uri);
        args.putFloat(SCALE_FACTOR, scaleFactorData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The uri is read on every creation and not saved in onSaveInstanceState, because
            // fragment arguments survive recreation.
            uri = getArguments().getParcelable(URI);
        }

        // On first creation the fields start at the arguments' scale (100 without one) with an
        // unknown size. After recreation they come from the saved state instead of the arguments.
        if (savedInstanceState == null) {

            this.scaleFactor = getArguments() != null ? getArguments().getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR) : Image.DEFAULT_SCALE_FACTOR;
            this.imageWidth = 0;
            this.imageHeight = 0;

        } else {

            scaleFactor = savedInstanceState.getFloat(SCALE_FACTOR);
            imageWidth = savedInstanceState.getInt(IMAGE_WIDTH);
            imageHeight = savedInstanceState.getInt(IMAGE_HEIGHT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putFloat(SCALE_FACTOR, scaleFactor);
        outState.putInt(IMAGE_WIDTH, imageWidth);
        outState.putInt(IMAGE_HEIGHT, imageHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.set_image_size, null);

        widthInfo = v.findViewById(R.id.width_data);
        heightInfo = v.findViewById(R.id.height_data);
        scaleFactorInput = v.findViewById(R.id.scaleFactor);
        SeekBar scaleFactorSeekBar = v.findViewById(R.id.scaleSeekBar);

        widthInfo.setText(getString(R.string.width_px_s, "-"));
        heightInfo.setText(getString(R.string.height_px_s, "-"));

        if (getArguments() != null) {

            // The arguments value is shown in the dialog; onCreate took it as scaleFactor, so with
            // no edit the shown value is what gets reported.
            float initialScaleFactor = getArguments().getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR);
            // Both views are set before their listeners are attached, so neither listener fires
            // here. The bar takes the rounded value, so 37.6 leaves the field at "37.6" and the
            // bar at 38.
            scaleFactorSeekBar.setProgress(Math.round(initialScaleFactor));
            scaleFactorInput.setText(String.valueOf(initialScaleFactor));

            // Starts the size load. The labels show "-" until the load returns.
            getImageInfo(initialScaleFactor);


        } else {
            // Without arguments the field shows "100", matching the default scaleFactor from
            // onCreate.
            scaleFactorInput.setText(String.valueOf(100));
            getImageInfo(Image.DEFAULT_SCALE_FACTOR);
        }

        // Moves the cursor to the end so typing appends to the shown value.
        scaleFactorInput.setSelection(scaleFactorInput.getText().length());

        scaleFactorInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // Eight or more characters count as invalid. A parse failure, for example from
                    // "abc", resets scaleFactor to 100 and flags the text as invalid.
                    if (s.toString().length() > 0 && s.toString().length() < 8) {

                        float valueSelected = Float.parseFloat(s.toString());

                        // For example, "50" on a 4000x3000 image previews 2000 and 1500. Values
                        // outside 1 to 100 keep the previous scaleFactor but set an error, and
                        // that error blocks the resize button.
                        if (valueSelected <= 100 && valueSelected >= 1) {
                            scaleFactor = valueSelected;
                            scaleFactorInput.setError(null);

                            float wi;
                            float hi;

                            // valueSelected is a float, so the product and the division are float,
                            // and the result is rounded only for display.
                            wi = imageWidth * valueSelected / 100;
                            hi = imageHeight * valueSelected / 100;

                            widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(wi))));
                            heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(hi))));

                        } else {

                            scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));

                        }

                    } else {

                        scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                    }

                } catch (Exception e) {
                    scaleFactor = Image.DEFAULT_SCALE_FACTOR;
                    scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                }
            }

            public void afterTextChanged(Editable s) {
            }

        });


        scaleFactorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                // Progress 0 is raised to 1 so the field never shows 0, which the watcher would
                // flag.
                if (progressValue <= 0) {
                    progressValue = 1;
                }

                float wi;
                float hi;

                // Setting the text also fires the watcher, which parses it and sets the same
                // scaleFactor and previews.
                scaleFactorInput.setText(String.valueOf(progressValue));
                scaleFactorInput.setSelection(scaleFactorInput.getText().length());

                // Dividing by 100.0F keeps the fraction. For example, 4001 * 33 / 100.0F gives
                // 1320.33, which is shown as 1320.
                wi = imageWidth * progressValue / 100.0F;
                hi = imageHeight * progressValue / 100.0F;

                widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(wi))));
                heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(hi))));

                scaleFactor = progressValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Set up the buttons
        builder.setView(v)
                .setNegativeButton(R.string.resize_and_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The dialog is dismissed in both branches, so a rejected value is dropped
                        // rather than kept for another try.
                        if (mOnScaleFactorSelectedListener != null && scaleFactorInput.getError() == null) {

                            // This button always reports save as true.
                            mOnScaleFactorSelectedListener.onSelectPressed(uri, scaleFactor, true);
                        } else {

                            Toast.makeText(getContext(), R.string.scaled_image_was_not_saved, Toast.LENGTH_LONG).show();
                        }

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }


    public void getImageInfo(final float initialScaleFactor) {

        // Runs only while the fragment is attached, because Glide.with needs its context.
        if (isAdded()) {

            // SIZE_ORIGINAL asks Glide not to downscale, so the bitmap's width and height are the
            // image's own pixel size.
            imageSizeRequest = Glide.with(getContext())
                    .asBitmap()
                    .load(uri)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                            String width = String.valueOf(resource.getWidth());
                            String height = String.valueOf(resource.getHeight());

                            // The listener runs on Glide's thread, so the fields and labels are
                            // set on the main thread. These fields feed the later size previews
                            // from the watcher and the seek bar.
                            widthInfo.post(() -> {
                                imageWidth = resource.getWidth();
                                imageHeight = resource.getHeight();

                                // Below 100 the labels show the scaled size, for example 50 on
                                // 4000x3000 gives 2000x1500. At 100 or above they show the raw
                                // size.
                                if (initialScaleFactor < 100) {

                                    float wi;
                                    float hi;

                                    // With initialScaleFactor as a float, the arithmetic here is float, so
                                    // the result is not truncated to an integer.
                                    wi = initialScaleFactor * imageWidth / 100;
                                    hi = initialScaleFactor * imageHeight / 100;

                                    widthInfo.setText(getString(R.string.width_px_s, String.valueOf(Math.round(wi))));
                                    heightInfo.setText(getString(R.string.height_px_s, String.valueOf(Math.round(hi))));

                                } else {
                                    widthInfo.setText(getString(R.string.width_px_s, width));
                                    heightInfo.setText(getString(R.string.height_px_s, height));
                                }
                            });

                            // Returning false lets Glide go on to deliver the result to its target
                            // as usual.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the size stays 0, so the labels keep "-" until an edit,
                            // which then previews 0.
                            return false;
                        }
                    })
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Clears the load so its callback no longer posts into the destroyed views.
        if (imageSizeRequest != null) {
            Glide.with(this).clear(imageSizeRequest);
        }

    }

    // Implemented by the host activity to receive the choice
    public interface OnScaleFactorSelectedListener {
        /**
         * save is true when the resize button sends the choice.
         */
        void onSelectPressed(Uri uri, float scaleFactor, boolean save);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement the interface, the listener is left as it was, and
            // the resize button falls back to its toast.
            mOnScaleFactorSelectedListener = (OnScaleFactorSelectedListener) context;
        } catch (ClassCastException e) {
        }
    }

}
