package velvovan.filemanagment.model;

/**
 * One entry of a folder listing. The natural order puts folders first, then sorts by name
 * ignoring case.
 */
public class FileListItem implements Comparable<FileListItem> {

    private String filename;
    private String location;
    private boolean directory;
    private boolean marked;
    private long time;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public int compareTo(FileListItem fileListItem) {
        if (fileListItem.isDirectory() != directory) {
            return directory ? -1 : 1;
        }
        return filename.toLowerCase().compareTo(fileListItem.getFilename().toLowerCase());
    }
}
