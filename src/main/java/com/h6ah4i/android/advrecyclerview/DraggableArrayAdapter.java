/*
 * Connects a DataProvider list to a RecyclerView that supports drag reordering. Item holders are
 * created by the listener, and DrawableItem subclasses bind their own views and name the container
 * and drag-handle views. Stable ids come from each Data's id. A drag may start only when the touch
 * lands on the handle, and each move updates the provider before notifying the RecyclerView.
 */
package com.h6ah4i.android.advrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class DraggableArrayAdapter extends RecyclerView.Adapter<DraggableArrayAdapter.DrawableItem> implements DraggableItemAdapter<DraggableArrayAdapter.DrawableItem> {

	private OnDrawableArrayAdapterEventListener iListener;
	private DataProvider iDataProvider;
	
	public DraggableArrayAdapter(@NonNull OnDrawableArrayAdapterEventListener listener, @NonNull DataProvider dataProvider) {
		iListener = listener;
		iDataProvider = dataProvider;
		// Stable ids let the RecyclerView track items across moves; getItemId returns the Data id,
		// which is unique across all providers in the process.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		return iDataProvider.getItem(position).id;
	}

	@Override
	public DrawableItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType is ignored because getItemViewType always returns 0.
		return iListener.onNewDrawableItemRequired(this, iDataProvider);
	}

	@Override
	public void onBindViewHolder(@NonNull DrawableItem holder, int position) {
		holder.onBindView(iDataProvider.getItem(position), position);
	}

	@Override
	public int getItemCount() {
		return iDataProvider.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
		// A move to the same position changes nothing and sends no notification.
		if (fromPosition != toPosition) {
			iDataProvider.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
	}

	@Override
	public boolean onCheckCanStartDrag(@NonNull DrawableItem holder, int position, int x, int y) {
		View container = holder.getContainer(holder.getView());
		View dragHandle = holder.getDragHandle(holder.getView());
		// The touch point is relative to the item, so the container's offset (left or top plus
		// rounded translation) is subtracted to reach the space the handle's bounds use. For
		// example, container left 10 and translationX 4.6 give an offset of 15, so touch x 40 is
		// tested as 25. A null container or handle blocks dragging.
		return ((container == null) || (dragHandle == null))?false:ViewUtils.hitTest(dragHandle, x - (container.getLeft()+(int)(ViewCompat.getTranslationX(container)+0.5f)), y - (container.getTop()+(int)(ViewCompat.getTranslationY(container)+0.5f)));
	}
	
	@Override
	public void onItemDragStarted(int position) {
        // Rebinds every item at the start and end of a drag.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

	@Override
	public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
		return false;
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(@NonNull DrawableItem holder, int position) {
		// Returning null sets no custom draggable range.
		return null;
	}

	public static interface OnDrawableArrayAdapterEventListener {
		public DrawableItem onNewDrawableItemRequired(@NonNull DraggableArrayAdapter adapter, @NonNull DataProvider provider);
	} 
	
	/**
	 * Keeps the adapter, provider and root view for subclasses. Subclasses implement binding and
	 * return the container and drag handle; returning null for either prevents dragging that item.
	 */
	public static abstract class DrawableItem extends AbstractDraggableItemViewHolder {
		private DraggableArrayAdapter iAdapter;
		private DataProvider iDataProvider;
		private View iView;
		
		protected DrawableItem(@NonNull DraggableArrayAdapter adapter, @NonNull DataProvider provider, @NonNull View view) {
			super(view);
			iAdapter = adapter;
			iDataProvider = provider;
			iView = view;
		}
		
		protected DraggableArrayAdapter getAdapter() {
			return iAdapter;
		}
		
		protected DataProvider getDataProvider() {
			return iDataProvider;
		}
		
		private void onBindView(@NonNull DataProvider.Data data, int position) {
			onBindView(iView, data, position);
		}
		
		private View getView() {
			return iView;
		}
		
		public abstract void onBindView(@NonNull View view, @NonNull DataProvider.Data data, int position); 
		public abstract View getContainer(@NonNull View view);
		public abstract View getDragHandle(@NonNull View view);
	}

	private static class ViewUtils {
	    public static boolean hitTest(View v, int x, int y) {
	    	// Adding 0.5 before truncating rounds non-negative translations to the nearest pixel.
	    	// The bounds below are inclusive on all four edges.
	    	int translationX = (int)(ViewCompat.getTranslationX(v)+0.5f);
	    	int translationY = (int)(ViewCompat.getTranslationY(v)+0.5f);
	        final int left = v.getLeft() + translationX;
	        final int right = v.getRight() + translationX;
	        final int top = v.getTop() + translationY;
	        final int bottom = v.getBottom() + translationY;

	        return ((x >= left) && (x <= right) && (y >= top) && (y <= bottom));
	    }
	}
}
