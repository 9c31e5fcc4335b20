package velvovan.filemanagment.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The files marked in the file picker, kept by location and shared by every picker list.
 */
public class MarkedItemList {

    private static final LinkedHashMap<String, FileListItem> ourInstance = new LinkedHashMap<>();

    public static void addSelectedItem(FileListItem item) {
        ourInstance.put(item.getLocation(), item);
    }

    /**
     * Marks this file alone, dropping every earlier mark.
     */
    public static void addSingleFile(FileListItem item) {
        ourInstance.clear();
        ourInstance.put(item.getLocation(), item);
    }

    public static void removeSelectedItem(String key) {
        ourInstance.remove(key);
    }

    public static boolean hasItem(String key) {
        return ourInstance.containsKey(key);
    }

    public static void clearSelectionList() {
        ourInstance.clear();
    }

    public static List<String> getSelectedPaths() {
        return new ArrayList<>(ourInstance.keySet());
    }

    public static int getFileCount() {
        return ourInstance.size();
    }
}
