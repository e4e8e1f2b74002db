package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are inflated from one layout and keep their views in a holder, found
 * once per row and stored in the row's tag. Subclasses find the views and bind an item to them.
 */
public abstract class ViewHolderAdapter<T, VH> extends BaseAdapter {
    private final Context context;
    private final ArrayList<T> items;
    private final int layoutRes;

    public ViewHolderAdapter(Context context, ArrayList<T> items, int layoutRes) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<>();
        this.layoutRes = layoutRes;
    }

    /**
     * Finds the row's views; called once for each new row.
     */
    public abstract VH createViewHolder(View convertView);

    public abstract void bindViewHolder(T item, VH holder, int position);

    /**
     * Replaces the adapter's items and redraws. The list given may be the adapter's own one, so it
     * is copied before the own one is cleared.
     */
    public void setItems(List<T> newItems) {
        ArrayList<T> copy = newItems != null ? new ArrayList<>(newItems) : new ArrayList<>();
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindViewHolder(getItem(position), holder, position);
        return convertView;
    }
}
