package com.prilano.radio.library.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<E, T extends BaseRecyclerAdapter.BaseViewHolder>
    extends RecyclerView.Adapter<T> {

  protected List<E> data;

  public BaseRecyclerAdapter(final List<E> dataList) {
    // A null list becomes a new empty list that swap can fill. Otherwise the caller's list is kept
    // by reference, not copied.
    data = dataList == null ? new ArrayList<E>() : dataList;
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  /**
   * Changes the list given to the constructor in place, so anyone holding that list sees the new
   * contents. Given that same list, it keeps its contents and only notifies.
   */
  public void swap(final List<E> dataList) {
    if (dataList != data) {
      data.clear();
      data.addAll(dataList);
    }
    notifyDataSetChanged();
  }

  public interface RecyclerClickListener {

    void onClick(View view, int position);
  }

  public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView, final RecyclerClickListener listener) {
      super(itemView);

      if (listener != null) {
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The position is read at click time so it reflects moves. It can be
            // RecyclerView.NO_POSITION while a layout is pending.
            listener.onClick(view, BaseViewHolder.this.getAdapterPosition());
          }
        });
      }
    }
  }
}
