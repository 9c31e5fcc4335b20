/*
 * Holds the settings for a directory chooser: the starting directory, a suggested name for a new
 * directory, and two yes/no options stored as the ints 1 and 0. It implements Parcelable so it can
 * travel in a Bundle or Intent. writeToParcel and the Parcel constructor must handle the four
 * fields in the same order. Setter methods share the field names, and the getters turn the int
 * flags back into booleans.
 */
package velvovan.multiplephotoresizer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {
    /**
     * Used by Android to rebuild instances from a Parcel and to create typed arrays.
     */
    public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR =
            new Parcelable.Creator<DirectoryChooserConfig>() {
                public DirectoryChooserConfig createFromParcel(Parcel in) {
                    return new DirectoryChooserConfig(in);
                }

                public DirectoryChooserConfig[] newArray(int size) {
                    return new DirectoryChooserConfig[size];
                }
            };
    public String initialDirectory;
    public String newDirectoryName;
    /**
     * Ints rather than booleans; the setters below store 1 for true and 0 for false.
     */
    public int allowReadOnlyDirectory;
    public int allowNewDirectoryNameModification;

    public DirectoryChooserConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would place values in the wrong fields.
     */
    protected DirectoryChooserConfig(Parcel in) {
        this.initialDirectory = in.readString();
        this.newDirectoryName = in.readString();
        this.allowReadOnlyDirectory = in.readInt();
        this.allowNewDirectoryNameModification = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.initialDirectory);
        dest.writeString(this.newDirectoryName);
        dest.writeInt(this.allowReadOnlyDirectory);
        dest.writeInt(this.allowNewDirectoryNameModification);
    }

    public void initialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
    }

    public void newDirectoryName(String newDirectoryName) {
        this.newDirectoryName = newDirectoryName;
    }

    /**
     * Maps true to 1 and false to 0 so the getter's equality test with 1 matches.
     */
    public void allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
        if (allowReadOnlyDirectory) this.allowReadOnlyDirectory = 1;
        else this.allowReadOnlyDirectory = 0;
    }

    public void allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
        if (allowNewDirectoryNameModification) this.allowNewDirectoryNameModification = 1;
        else this.allowNewDirectoryNameModification = 0;
    }

    public String getNewDirectoryName() {
        return newDirectoryName;
    }

    public String getInitialDirectoryName() {
        return initialDirectory;
    }

    /**
     * True only when the stored flag equals 1.
     */
    public boolean isReadOnlyDirectoryAllowed() {
        return allowReadOnlyDirectory == 1;
    }

    /**
     * Only the value 1 counts as allowed; any other int reads as false.
     */
    public boolean isAllowedToModifyNewDirectoryName() {
        return allowNewDirectoryNameModification == 1;
    }
}
