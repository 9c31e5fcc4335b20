package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;
import velvovan.filemanagment.preferences.FileExplorerPreferences;

/**
 * This dialog is responsible for showing sort options.
 */
public class SortFileDialog extends DialogFragment {

    public static final String TAG = "SortFileDialog";

    /**
     * Callback to activity when a sort option has been selected.
     */
    private OnSortSelected onSortSelectedListener;

    /**
     * Instance of shared preferences for app settings.
     */
    private FileExplorerPreferences fileExplorerPreferences;

    /**
     * @return new instance of SortFileDialog
     */
    public static SortFileDialog onNewIntent() {
        SortFileDialog fragment = new SortFileDialog();
        return fragment;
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
        View layoutView = inflater.inflate(R.layout.dialog_file_sort, null);
        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        final RadioButton defaultValue = layoutView.findViewById(R.id.default_value);
        final RadioButton dateAsc = layoutView.findViewById(R.id.by_date_asc);
        final RadioButton dateDesc = layoutView.findViewById(R.id.by_date_desc);
        final RadioButton nameAsc = layoutView.findViewById(R.id.by_name_asc);
        final RadioButton nameDesc = layoutView.findViewById(R.id.by_name_desc);
        final RadioButton sizeAsc = layoutView.findViewById(R.id.by_size_asc);
        final RadioButton sizeDesc = layoutView.findViewById(R.id.by_size_desc);

        // When the default arrangement is on, no sort radio button is checked, only the default
        // one.
        if (fileExplorerPreferences.getDefaultFileArrangeStatus()) {
            defaultValue.setChecked(fileExplorerPreferences.getDefaultFileArrangeStatus());
        } else {
            // 0 date asc, 1 date desc, 2 name asc, 3 name desc, 4 size asc, 5 size desc
            switch (fileExplorerPreferences.getFileArrangeValue()) {
                case 0:
                    dateAsc.setChecked(true);
                    break;
                case 1:
                    dateDesc.setChecked(true);
                    break;
                case 2:
                    nameAsc.setChecked(true);
                    break;
                case 3:
                    nameDesc.setChecked(true);
                    break;
                case 4:
                    sizeAsc.setChecked(true);
                    break;
                case 5:
                    sizeDesc.setChecked(true);
                    break;
                default:
                    dateAsc.setChecked(true);
                    break;
            }
        }

        builder.setView(layoutView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Turning on the default arrangement leaves the stored arrange value as it
                        // was, so the previous choice comes back when it is turned off.
                        if (defaultValue.isChecked()) {
                            fileExplorerPreferences.setDefaultArrangeStatus(true);
                        } else {
                            fileExplorerPreferences.setDefaultArrangeStatus(false);
                            // Values written here must match the cases read in the switch above: 0
                            // date asc through 5 size desc.
                            if (dateAsc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(0);
                            } else if (dateDesc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(1);
                            } else if (nameAsc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(2);
                            } else if (nameDesc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(3);
                            } else if (sizeAsc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(4);
                            } else if (sizeDesc.isChecked()) {
                                fileExplorerPreferences.setFileArrangeValue(5);
                            }
                        }

                        // The listener is optional; a host that does not implement OnSortSelected
                        // still gets the preference saved, just no callback.
                        if (onSortSelectedListener != null) {
                            onSortSelectedListener.onSortSelectedListener();
                        }
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setTitle(R.string.sort_files_by_label);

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
            // A host that does not implement OnSortSelected leaves the listener null instead of
            // failing the attach.
            onSortSelectedListener = (OnSortSelected) context;
        } catch (ClassCastException ignore) {
        }
    }

    /**
     * Interface for callback events with the listener.
     */
    public interface OnSortSelected {
        void onSortSelectedListener();
    }
}
