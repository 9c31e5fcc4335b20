/*
 * Callback contract that hands a list of selected file paths to its implementer.
 */
package velvovan.filemanagment.controller;

import java.util.List;

public interface DialogSelectionListener {
    void onSelectedFilePaths(List<String> filePaths);
}
