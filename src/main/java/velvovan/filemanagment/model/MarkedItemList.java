package velvovan.filemanagment.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The files marked in the file picker, kept by location and shared by every picker list.
 */
public class MarkedItemList {

    private static final LinkedHashMap<String, FileListItem> markedItems = new LinkedHashMap<>();

    public static void addSelectedItem(FileListItem item) {
        markedItems.put(item.getLocation(), item);
    }

    /**
     * Marks this file alone, dropping every earlier mark.
     */
    public static void addSingleFile(FileListItem item) {
        markedItems.clear();
        markedItems.put(item.getLocation(), item);
    }

    public static void removeSelectedItem(String key) {
        markedItems.remove(key);
    }

    public static boolean hasItem(String key) {
        return markedItems.containsKey(key);
    }

    public static void clearSelectionList() {
        markedItems.clear();
    }

    public static List<String> getSelectedPaths() {
        return new ArrayList<>(markedItems.keySet());
    }

    public static int getFileCount() {
        return markedItems.size();
    }
}
