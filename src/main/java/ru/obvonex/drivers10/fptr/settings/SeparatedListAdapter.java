/*
 * Merges several child adapters into one list, with a header row before each child's rows. Each
 * lookup walks the sections in order, subtracting each section's size (child count plus one
 * header) until the position falls inside one, then hands the lookup to the header adapter or to
 * that child. View types are renumbered so that 0 is the header type and each child's types take
 * their own consecutive block after it.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * One list of titled sections: each section is a header row followed by its adapter's rows. Header
 * rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.fptr_option_item_header, R.id.header);
    }

    public void addSection(String title, Adapter adapter) {
        headers.add(title);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            // The extra one is the section's header row.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    /**
     * Finds the section a position falls in and calls back with the position inside it, -1 for the
     * section's header.
     */
    private <T> T locate(int position, SectionVisitor<T> visitor) {
        int typeOffset = TYPE_HEADER + 1;
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            // Example: sections of 2 and 3 rows have sizes 3 and 4; position 4 is not below 3,
            // becomes 1 in the second section, and reaches the child as its row 0.
            int size = adapter.getCount() + 1;
            if (position < size) {
                return visitor.visit(i, adapter, position - 1, typeOffset);
            }
            position -= size;
            // Moves each later child's view types past the earlier children's, matching the total
            // from getViewTypeCount, so types of different children do not collide.
            typeOffset += adapter.getViewTypeCount();
        }
        // Reached when position is at or past getCount().
        throw new IndexOutOfBoundsException();
    }

    private interface SectionVisitor<T> {
        T visit(int section, Adapter adapter, int position, int typeOffset);
    }

    @Override
    public Object getItem(int position) {
        return locate(position, (section, adapter, pos, typeOffset) ->
                pos < 0 ? headers.getItem(section) : adapter.getItem(pos));
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so the same row gets a new id when sections before it
        // change size.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position, (section, adapter, pos, typeOffset) ->
                pos < 0 ? TYPE_HEADER : typeOffset + adapter.getItemViewType(pos));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled; areAllItemsEnabled returning false makes the list ask this for
        // each row.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on unchanged; the distinct view types keep the list from handing a
        // header's view to a child or one child's view to another.
        return locate(position, (section, adapter, pos, typeOffset) ->
                pos < 0 ? headers.getView(section, convertView, parent) : adapter.getView(pos, convertView, parent));
    }
}
