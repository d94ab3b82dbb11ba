package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

import com.norlelor.mycurrency.R;

/**
 * The currency list adapter is passed to setAdapter(), and footer rows come from FooterDataSource.
 */
public class FooterAdapter extends AbstractHeaderFooterWrapperAdapter<FooterAdapter.EmptyViewHolder, FooterAdapter.FooterViewHolder> {

    private FooterDataSource dataSource;

    public interface FooterDataSource {
        int getCount();

        String getFooterText(int pos);
    }

    /**
     * The data source may be null. Binding then sets no text, and there are no footer rows.
     */
    FooterAdapter(RecyclerView.Adapter wrappedAdapter, FooterDataSource dataSource) {
        setAdapter(wrappedAdapter);
        this.dataSource = dataSource;
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        FooterViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.tf_footer);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getHeaderItemCount() {
        return 0;
    }

    @Override
    public void onBindFooterItemViewHolder(FooterViewHolder holder, int position) {
        String text = null;
        // With no data source, the label is set to null, which clears text left over from a
        // recycled row.
        if (dataSource != null) {
            text = dataSource.getFooterText(position);
        }

        holder.label.setText(text);
    }

    @Override
    public void onBindHeaderItemViewHolder(EmptyViewHolder holder, int position) {

    }

    @Override
    public int getFooterItemCount() {
        return dataSource != null ? dataSource.getCount() : 0;
    }

    @Override
    public FooterViewHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.listview_footer, parent, false);
        return new FooterViewHolder(v);
    }

    @Override
    public EmptyViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
        // The empty view is a plain View with no layout, and onBindHeaderItemViewHolder binds nothing to it.
        return new EmptyViewHolder(new View(parent.getContext()));
    }
}
