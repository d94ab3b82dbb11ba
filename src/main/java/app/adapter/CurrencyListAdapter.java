/*
 * Shows the user's currency list in a RecyclerView whose rows can be reordered by dragging or
 * swiped sideways. A left swipe removes a currency and a right swipe asks the listener to make it
 * the base. No list is kept here: every count, row, id, removal and move goes to the data source,
 * and each change is made there before the matching notify call. The drag-and-swipe library drives
 * the flow. On a touch it asks onGetSwipeReactionType and onCheckCanStartDrag, during a drag it
 * calls onMoveItem, and it turns a finished swipe into the SwipeResultAction returned by
 * onSwipeItem. The start and end of each drag or swipe rebinds every row, so backgrounds follow
 * each row's state flags.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToOrigin;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import com.norlelor.mycurrency.R;

import app.currency.Currency;
import app.util.CurrencyIcons;
import lib.core.util.Logger;

/**
 * Adapter for the editable currency list. It reads every value through CurrencyDataSource and
 * sends row clicks and make-base swipes to CurrencyActionListener.
 */
public class CurrencyListAdapter extends RecyclerView.Adapter<CurrencyListAdapter.CurrencyViewHolder>
        implements SwipeableItemAdapter<CurrencyListAdapter.CurrencyViewHolder>,
        DraggableItemAdapter<CurrencyListAdapter.CurrencyViewHolder> {

    private static final String TAG = Logger.makeLogTag(CurrencyListAdapter.class);

    /**
     * An empty state array clears every state flag, such as pressed or focused, from a drawable.
     */
    private static final int[] EMPTY_STATE_SET = {};

    /**
     * The data source the adapter reads and writes. DeleteAction reaches it through its adapter
     * reference, and a change must be made in the source before the notify call, so that
     * RecyclerView already sees the new count.
     */
    private CurrencyDataSource dataSource;

    /**
     * Read on every bind and every swipe query. When true, drag handles are shown and swiping is
     * turned off for all rows.
     */
    boolean showHandles = false;

    /**
     * onCurrencyClick receives the clicked container view, not a position or a currency;
     * onMakeBase receives the currency of a row swiped right.
     */
    public interface CurrencyActionListener {
        void onCurrencyClick(View v);

        void onMakeBase(Currency currency);
    }

    /**
     * May stay null; the click lambda and MakeBaseAction both check it when the event happens, so
     * a missing listener simply drops the event.
     */
    private CurrencyActionListener itemListener;

    /**
     * getCurrency is expected to return a currency for every position in [0, getCurrencyCount());
     * onBindViewHolder and getItemId use the result without a null check.
     */
    public interface CurrencyDataSource {
        String getConvertedAmount(Currency currency);

        int getCurrencyCount();

        Currency getCurrency(int pos);

        void removeCurrency(int pos);

        void moveCurrency(int from, int to);
    }

    /**
     * Stable ids are switched on here, before any RecyclerView observes the adapter, because
     * RecyclerView refuses the change once observers are registered; getItemId supplies the ids.
     */
    public CurrencyListAdapter(CurrencyDataSource dataSource) {
        this.dataSource = dataSource;

        // stable ids
        setHasStableIds(true);
    }

    /**
     * A null foreground is skipped, so rows without a foreground drawable are fine.
     */
    private static void clearDrawableState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE_SET);
        }
    }

    /**
     * Passes the position straight to the source with no range check; onBindViewHolder and
     * MakeBaseAction both go through here.
     */
    public Currency getCurrency(int pos) {
        return this.dataSource.getCurrency(pos);
    }

    /**
     * Looks its views up once, when the row is inflated, so a bind only sets content; the
     * container is both the click target and the part that moves during a swipe.
     */
    static class CurrencyViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        private final FrameLayout container;

        private final TextView codeView;
        private final TextView nameView;
        private final TextView rateView;
        private final ImageView iconView;
        private final ImageView dragHandle;

        CurrencyViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            this.codeView = itemView.findViewById(R.id.tf_currency_code);
            this.nameView = itemView.findViewById(R.id.tf_currency_name);
            this.rateView = itemView.findViewById(R.id.tf_currency_rate);
            this.iconView = itemView.findViewById(R.id.CurrencyIcon);
            this.dragHandle = itemView.findViewById(R.id.drag_handle);
        }

        /**
         * The library slides this view during a swipe, so itemView stays in place behind it and
         * shows the background chosen in onSetSwipeBackground.
         */
        @Override
        public View getSwipeableContainerView() {
            return this.container;
        }
    }

    /**
     * Bounds include the view's translation, rounded to the nearest pixel. For example, a
     * translation of 2.6 adds 3 pixels. All four edges count as inside.
     */
    private static boolean hitTest(View v, int x, int y) {
        // The (int) cast cuts toward zero, so negative translations round up: -2.6 + 0.5 = -2.1
        // becomes -2, and -2.4 + 0.5 = -1.9 becomes -1.
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @Override
    public int getItemCount() {
        // Asked of the source on every call, so the count follows removeCurrency at once.
        return dataSource.getCurrencyCount();
    }

    /**
     * Rebinds every row so each one, the lifted row and the others alike, gets the background
     * onBindViewHolder picks for its new drag flags.
     */
    @Override
    public void onItemDragStarted(int position) {
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row again so backgrounds leave the dragging look; the move was already applied
     * in onMoveItem, so the arguments are not needed here.
     */
    @Override
    public void onItemDragFinished(int fromPosition, int itemCount, boolean itemMoved) {
        notifyDataSetChanged();
    }

    /**
     * Result of a left swipe. The row is removed only when the library performs the action, not
     * when onSwipeItem creates it.
     */
    private static class DeleteAction extends SwipeResultActionRemoveItem {

        /**
         * Cleared in onCleanUp, so the finished action no longer holds the adapter.
         */
        private CurrencyListAdapter adapter;
        private int position;

        DeleteAction(CurrencyListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        /**
         * onPerformAction() reads adapter, so it has to run while this reference is still set.
         */
        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // The position was captured when the action was created. Removal only happens if it
            // still falls in [0, count).
            if (adapter.dataSource != null && position >= 0 && position < adapter.dataSource.getCurrencyCount()) {
                // remove currency
                adapter.dataSource.removeCurrency(position);
                // Notified after removeCurrency, so RecyclerView finds the count already one
                // smaller: with 5 rows and position 4, the source now reports 4.
                adapter.notifyItemRemoved(position);
            }
        }
    }

    /**
     * Result of a right swipe. The row slides back to where it was and the list is not changed
     * here; what happens next is up to the listener.
     */
    private static class MakeBaseAction extends SwipeResultActionMoveToOrigin {

        private CurrencyListAdapter adapter;
        private final int position;

        MakeBaseAction(CurrencyListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }

        /**
         * The listener is only told when it is set and the data source returns a currency for the
         * captured position.
         */
        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // The lookup uses the position captured when the swipe ended.
            Currency currency = adapter.getCurrency(position);
            if (adapter.itemListener != null && currency != null) {
                adapter.itemListener.onMakeBase(currency);
            }
        }
    }

    @Override
    public void onBindViewHolder(CurrencyViewHolder holder, final int pos) {
        // The click listener is set on every bind. itemListener is read when the click happens, so
        // it can be set or changed after binding.
        Currency currency = getCurrency(pos);

        holder.container.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onCurrencyClick(v);      // single click
            }
        });

        holder.codeView.setText(currency.getCode());
        holder.nameView.setText(currency.name);
        // Decodes the icon file stored for the code, or draws a coloured placeholder, on each
        // bind, and builds a new Drawable every time.
        holder.iconView.setImageDrawable(CurrencyIcons.getIcon(currency, holder.itemView.getContext()));
        // The converted amount is asked for on each bind, so the rate text changes only when the
        // row is bound again.
        holder.rateView.setText(dataSource.getConvertedAmount(currency));

        // The high bit of either state value marks an update. Without it, the background set by an
        // earlier bind stays as it was.
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // change the background of the container only when the drag or swipe state was updated
        if ((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0 || (swipeState & SwipeableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            // Drag bits are tested before swipe bits, and the active flag before the other, so only the first
            // match decides the background.
            if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_recycler_dragging_item;
                // Clearing the foreground's state keeps a pressed or focused look, left from the
                // touch that lifted the row, from staying drawn while it is dragged.
                clearDrawableState(holder.container.getForeground());
            } else if ((dragState & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.drawable.bg_recycler_dragging;
            } else if ((swipeState & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_recycler_swiping_item;
            } else if ((swipeState & SwipeableItemConstants.STATE_FLAG_SWIPING) != 0) {
                bgResId = R.drawable.bg_recycler_swiping;
            } else {
                bgResId = R.drawable.bg_recycler_item_normal;
            }

            // This background goes on the container, while onSetSwipeBackground sets itemView
            // beneath it, so the two kinds of background never overwrite each other.
            holder.container.setBackgroundResource(bgResId);
        }

        // drag handles are shown only in handles mode
        if (showHandles) {
            // Visibility is set both ways on every bind, because a recycled row can carry the
            // state of its previous item.
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the handle takes no room in swipe mode.
            holder.dragHandle.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the swipe library with a direction type. The background goes on itemView, behind
     * the sliding container, and each side matches the action onSwipeItem returns for it.
     */
    @Override
    public void onSetSwipeBackground(CurrencyViewHolder holder, int pos, int type) {

        // The neutral, left and right types each get their own background. Any other value passes resource 0,
        // which removes the background.
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_neutral);
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                // Left swipe: the background that goes with DeleteAction.
                holder.itemView.setBackgroundResource(R.drawable.btn_delete_favorite);
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                // Right swipe: the background that goes with MakeBaseAction.
                holder.itemView.setBackgroundResource(R.drawable.btn_make_base_currency);
                break;
            default:
                holder.itemView.setBackgroundResource(0);
                break;
        }
    }

    /**
     * Can be called at any time, also with null; nothing is rebound, because the listener is read
     * when an event happens.
     */
    public void setActionListener(CurrencyActionListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * A drag may start only from a touch on the drag handle; onGetSwipeReactionType reuses this
     * test to keep swipes off the handle.
     */
    @Override
    public boolean onCheckCanStartDrag(CurrencyViewHolder holder, int pos, int x, int y) {

        final View containerView = holder.container;
        final View dragHandleView = holder.dragHandle;

        // Converts the touch point to coordinates relative to the container, including its rounded
        // translation. For example, left 16 and translationX 40.4 give an offset of 56, so x = 70
        // becomes 14.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        // The handle's left and top are relative to its parent, so this test holds only while the
        // handle sits directly inside the container.
        return hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public int onGetSwipeReactionType(CurrencyViewHolder holder, int pos, int x, int y) {

        // Handles mode turns off swiping, so rows can only be dragged.
        if (showHandles) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }

        if (onCheckCanStartDrag(holder, pos, x, y)) {
            // no swiping while touching the drag handle
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        } else {
            // allow horizontal swiping
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions at or beyond the count return -1. With stable ids turned on, currency ids need
        // to be unique within the list.
        if (position < dataSource.getCurrencyCount()) {
            // The id comes from Currency.getId, so a row keeps its id as its currency moves
            // through the list.
            return dataSource.getCurrency(position).getId();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(CurrencyViewHolder holder, int position) {
        // Null sets no range, so a row may be dragged to any position; onCheckCanDrop alone bounds
        // the target.
        return null;
    }

    @Override
    public SwipeResultAction onSwipeItem(CurrencyViewHolder holder, int position, int result) {
        // Only right and left swipes produce an action. Every other result resets the row to the neutral
        // background and returns null.
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                // make current currency to base currency
                return new MakeBaseAction(this, position);
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // remove item action
                return new DeleteAction(this, position);
            // other --- do nothing
            default:
                holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_neutral);
                return null;
        }
    }


    @Override
    public CurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate a new view hierarchy from the specified xml resource. Throws
        // InflateException if there is an error.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's own layout params apply.
        final View v = inflater.inflate(R.layout.list_item_foreign_currency, parent, false);
        return new CurrencyViewHolder(v);
    }

    @Override
    public void onSwipeItemStarted(CurrencyViewHolder holder, int position) {
        // Rebinds every row so the swiped row and the others show their swipe-state backgrounds.
        notifyDataSetChanged();
    }

    /**
     * Called while a row is dragged over others. notifyItemMoved(3, 1) tells RecyclerView that the
     * row at 3 is now at 1 and that rows 1 and 2 shifted down by one, so moveCurrency must reorder
     * the source the same way.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Equal positions return early, so moveCurrency is never called for a move that changes
        // nothing.
        if (fromPosition == toPosition) {
            return;
        }

        this.dataSource.moveCurrency(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Example: with 5 currencies a target of 4 is accepted and a target of 5 refused;
        // fromPosition is not checked.
        int numItems = this.dataSource.getCurrencyCount();
        // A move is only accepted when the target lies in [0, count).
        return ((toPosition >= 0) && (toPosition < numItems));
    }
}
