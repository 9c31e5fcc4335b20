package velvovan.filemanagment.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that keeps which positions are selected, in the order they were selected.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<Integer> selectedItems = new ArrayList<>();

    public boolean isSelected(int position) {
        return selectedItems.contains(position);
    }

    /**
     * Flips the selection of the position and redraws its row.
     */
    public void toggleSelection(int position) {
        toggleSelectionWithoutNotify(position);
        notifyItemChanged(position);
    }

    /**
     * Flips the selection of the position without redrawing; the caller refreshes the row.
     */
    public void toggleSelectionWithoutNotify(int position) {
        if (!selectedItems.remove(Integer.valueOf(position))) {
            selectedItems.add(position);
        }
    }

    /**
     * Selects the position without redrawing; the caller refreshes the list.
     */
    public void setItemSelected(int position) {
        if (!isSelected(position)) {
            selectedItems.add(position);
        }
    }

    public void clearSelection() {
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The selected positions in the order they were selected.
     */
    public List<Integer> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }
}
