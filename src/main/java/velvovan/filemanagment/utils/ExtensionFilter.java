/*
 * Decides which entries the file picker lists. Readable directories are checked first. In
 * directory-only selection every other entry is rejected; otherwise a file passes when show-all is
 * on or when its lowercased name ends with a valid extension.
 */
package velvovan.filemanagment.utils;

import velvovan.filemanagment.model.DialogConfigs;
import velvovan.filemanagment.model.DialogProperties;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter {

    private DialogProperties properties;

    private String[] validExtensions;

    private boolean showAllFiles;

    private boolean showHiddenFolders;

    public ExtensionFilter(final DialogProperties properties) {
        // With no extensions configured, the array holds one empty string, and since every name
        // ends with "", every file is accepted.
        if(properties.extensions != null)
            this.validExtensions = properties.extensions;
        else this.validExtensions = new String[]{""};
        this.properties = properties;
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.showAllFiles = showAllFiles;
    }

    public void setShowHiddenFolders(boolean showHiddenFolders) {
        this.showHiddenFolders = showHiddenFolders;
    }

    public void setValidExtensions(String[] validExtensions) {
        this.validExtensions = validExtensions;
    }

    @Override
    public boolean accept(File file) {

        // With hidden folders shown, any readable directory passes, dot-prefixed ones included.
        if (file.isDirectory() && file.canRead() && showHiddenFolders){
            return true;
        }

        // A readable directory also passes when its name has no leading dot; unreadable
        // directories fall through to the file rules below.
        if(file.isDirectory() && file.canRead() && !file.getName().startsWith(".")){
            return true;
        }

        // DIR_SELECT lists directories only
        if(properties.selection_type == DialogConfigs.DIR_SELECT) {
            return false;
        }

        if (showAllFiles) {
            return true;
        }

        // Only the name is lowercased, so extensions must be lowercase: "Photo.JPG" matches ".jpg"
        // but never ".JPG".
        String fileName = file.getName().toLowerCase();
        for (String ext : validExtensions) {
            if (fileName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

}
