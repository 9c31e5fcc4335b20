/*
 * Builds a read-only alert dialog that summarises a list of file Uris: how many there are, their
 * combined on-disk size and their distinct extensions. onNewIntent stores the list in the fragment
 * arguments under SELECTED_INFO_FILES, and onCreateDialog reads it back when the dialog is built.
 * Each label is first filled with a placeholder, so the placeholders stay visible when the
 * arguments are absent or the list is null. The OK button only dismisses the dialog; nothing is
 * reported back to the host.
 */
package velvovan.filemanagment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.filemanagment.R;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreInfoDialog extends DialogFragment {

    public static final String TAG = "MoreInfoDialog";
    public static final String SELECTED_INFO_FILES = "selected_info_files";
    public static final String TYPE_LIST_SEPARATOR = ", ";
    public static final String DEFAULT_VALUE = "-";

    /**
     * @param files files being info requested
     * @return new instance of MoreInfoDialog
     */
    public static MoreInfoDialog onNewIntent(ArrayList<Uri> files) {
        MoreInfoDialog fragment = new MoreInfoDialog();
        Bundle args = new Bundle();
        // Keeping the list in the arguments rather than in a field lets the framework hand it back
        // when it recreates the fragment.
        args.putParcelableArrayList(SELECTED_INFO_FILES, files);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment when it is invoked and handles logic for UI and actions.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.dialog_file_info, null);

        TextView numbersOfFiles = layoutView.findViewById(R.id.number_of_files);
        TextView fileSize = layoutView.findViewById(R.id.file_sizes);
        TextView fileType = layoutView.findViewById(R.id.file_type);

        // Placeholders of 0 files and "-" are overwritten below only when a non-null list is found
        // in the arguments.
        numbersOfFiles.setText(getString(R.string.files_selected_label, 0));
        fileSize.setText(getString(R.string.size_label, DEFAULT_VALUE));
        fileType.setText(getString(R.string.file_type_label, DEFAULT_VALUE));

        if (getArguments() != null && getArguments().containsKey(SELECTED_INFO_FILES)) {
            ArrayList<Uri> fileUris = getArguments().getParcelableArrayList(SELECTED_INFO_FILES);
            if (fileUris != null) {
                numbersOfFiles.setText(getString(R.string.files_selected_label, fileUris.size()));

                // A long accumulator keeps the total from overflowing when many large files are
                // summed.
                long size = 0;
                List<String> types = new ArrayList<>();
                for (Uri file : fileUris) {
                    // File.length returns 0 for a path that does not name an existing file, so
                    // such a Uri adds nothing to the total.
                    size += new File(file.getPath()).length();
                    // The extension is taken from the whole Uri string, and the list check keeps
                    // only the first occurrence in the order seen, so a.jpg, b.png, c.jpg gives
                    // "jpg, png".
                    if (!types.contains(FilenameUtils.getExtension(file.toString()))) {
                        types.add(FilenameUtils.getExtension(file.toString()));
                    }
                }

                // Formatter turns the byte total into a localized, human-readable size string.
                fileSize.setText(getString(R.string.size_label, Formatter.formatFileSize(getContext(), size)));
                fileType.setText(getString(R.string.file_type_label, TextUtils.join(TYPE_LIST_SEPARATOR, types)));
            }
        }

        builder.setView(layoutView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.more_info_label);

        return builder.create();
    }
}
