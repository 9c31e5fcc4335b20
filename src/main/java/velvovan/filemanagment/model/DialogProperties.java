package velvovan.filemanagment.model;

import java.io.File;

/**
 * Properties used in Configuring Files Dialog
 */
@SuppressWarnings("ALL")
public class DialogProperties {
    /**
     * selection_mode takes MULTI_MODE or SINGLE_MODE, and selection_type takes one of the
     * selection type constants from DialogConfigs.
     */
    public int selection_mode, selection_type;
    public File root;
    public String[] extensions;
}
