/*
 * Generic RecyclerView adapter base that keeps a caller-supplied list, a row layout id and click
 * listeners, while subclasses supply view holders and bind logic. ItemViewHolder registers itself
 * for clicks and long clicks on its row view. It reports the adapter position to listeners stored
 * in the outer adapter, so holders must be created through an adapter instance. addAll and clear
 * change the list in place and then refresh every row.
 */
package app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ItemListAdapter<T extends ItemListAdapter.ItemViewHolder, DT> extends RecyclerView.Adapter<T> {

    private Context context;
    /**
     * The constructor's list is kept without copying, so addAll and clear also change the caller's
     * list.
     */
    private List<DT> items;
    private int layoutRes;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public ItemListAdapter(Context context, List<DT> list, int layoutId) {
        this.items = list;
        this.context = context;
        this.layoutRes = layoutId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * attachToRoot is false so RecyclerView attaches the row itself, while parent still supplies
     * the layout params.
     */
    public View inflateItem(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addAll(List<DT> newlist) {
        this.items.addAll(newlist);
        // No item ranges are reported, so RecyclerView rebinds every visible row.
        notifyDataSetChanged();
    }

    public DT getItem(int index) {
        return items.get(index);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return this.context;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public ItemViewHolder(Context context, View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it reflects the row's current place in the
            // adapter rather than the place it had when it was bound.
            int position = getAdapterPosition();
            if (clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (longClickListener != null) {
                longClickListener.onItemLongClick(position);
            }
            // Returning true consumes the long press, so a normal click is not also fired.
            return true;
        }

    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
