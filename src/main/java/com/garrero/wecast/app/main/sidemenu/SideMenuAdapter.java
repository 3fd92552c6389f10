/*
 * Builds side-menu rows from a label array and a parallel icon array, inflating a new row for each
 * position. The row the parent ListView reports as checked is drawn bold and activated. Its spoken
 * description gets the selected string appended.
 */
package com.garrero.wecast.app.main.sidemenu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

public class SideMenuAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    /**
     * Icon resource ids matched by index to values, so this array must be at least as long as
     * values.
     */
    private final Integer[] icons;

    public SideMenuAdapter(Context context, String[] values, Integer[] icons) {
        super(context, R.layout.item_side_menu, values);
        this.context = context;
        this.values = values;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assumes the adapter is only attached to a ListView, since the checked position comes
        // from it.
        ListView listView = (ListView)parent;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_side_menu, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
        TextView textView = (TextView) rowView.findViewById(R.id.title);
        imageView.setImageResource(icons[position]);
        textView.setText(values[position]);

        String contentDescription = values[position];

        // For the checked row, a label X is described as "X. " followed by the selected string;
        // other rows are described by the label alone.
        if (listView.getCheckedItemPosition() == position) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setActivated(true);
            contentDescription += ". " + App.state().getResourceString(R.string.selected);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setActivated(false);
        }

        textView.setContentDescription(contentDescription);

        return rowView;
    }
}
