package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlelor.mycurrency.R;

/**
 * The currency list adapter is passed to b(), and footer rows come from FooterDataSource.
 */
public class FooterAdapter extends b.d.a.a.a.e.a_2<FooterAdapter.EmptyViewHolder, FooterAdapter.FooterViewHolder> {

    private FooterDataSource dataSource;

    public interface FooterDataSource {
        int getCount();

        String getFooterText(int pos);
    }

    /**
     * The data source may be null. Binding then sets no text, but f() always reads the count from
     * it.
     */
    FooterAdapter(RecyclerView.a_2 wrappedAdapter, FooterDataSource dataSource) {
        b(wrappedAdapter);
        this.dataSource = dataSource;
    }

    static class FooterViewHolder extends RecyclerView.w {
        final TextView label;

        FooterViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.tf_footer);
        }
    }

    static class EmptyViewHolder extends RecyclerView.w {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int g() {
        return 0;
    }

    @Override
    public void i(FooterViewHolder holder, int position) {
        String text = null;
        // With no data source, the label is set to null, which clears text left over from a
        // recycled row.
        if (dataSource != null) {
            text = dataSource.getFooterText(position);
        }

        holder.label.setText(text);
    }

    @Override
    public void j(EmptyViewHolder holder, int position) {

    }

    @Override
    public int f() {
        return dataSource.getCount();
    }

    @Override
    public FooterViewHolder c(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.listview_footer, parent, false);
        return new FooterViewHolder(v);
    }

    @Override
    public EmptyViewHolder d(ViewGroup parent, int viewType) {
        // The empty view is a plain View with no layout, and j() binds nothing to it.
        return new EmptyViewHolder(new View(parent.getContext()));
    }
}
