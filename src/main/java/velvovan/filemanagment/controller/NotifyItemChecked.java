/*
 * Callback with one no-argument method, called to signal that a checkbox was clicked.
 */
package velvovan.filemanagment.controller;

public interface NotifyItemChecked {
    void notifyCheckBoxIsClicked();
}
