/*
 * Backs a selection widget with a plain String array of language names. The closed view uses an
 * inflated row with a flag icon chosen by matching the name. Drop-down entries are bare black
 * TextViews. getCount, getItem and getView all read the array directly rather than the
 * superclass's copy.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

public class LanguageAdapter extends ArrayAdapter {

    private Context context;

    private LayoutInflater inflater;

    private String[] languages;

    @SuppressWarnings("unchecked")
    public LanguageAdapter(Context context, String[] objects) {
        // The superclass also receives the array and row layout, but the overridden methods here
        // read languages directly.
        super(context, R.layout.lyt_lst_item_pgto, objects);
        this.context = context;
        this.languages = objects;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A position out of range returns an empty string.
     */
    public String getLanguage(int position) {
        try {
            return languages[position];
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is ignored, so drop-down rows are
        // never reused.
        View v = null;
        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setText(languages[position]);
        v = tv;
        return v;
    }

    @Override
    public Object getItem(int position) {
        return getLanguage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_lst_item_pgto, null);

            holder = new ViewHolder();
            holder.valueView = (TextView) convertView.findViewById(R.id.txtValue);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIco);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.valueView.setText(languages[position]);
        // Each language is recognised by its Portuguese, English or Spanish spelling; for example,
        // "Inglés" or "English" both pick the US flag.
        if (languages[position].equals("Português") || languages[position].equals("Portuguese") || languages[position].equals("Portugués")) {
            holder.iconView.setImageResource(R.drawable.ic_language_br);
        } else if (languages[position].equals("Inglês") || languages[position].equals("English") || languages[position].equals("Inglés")) {
            holder.iconView.setImageResource(R.drawable.ic_language_us);
        } else if (languages[position].equals("Espanhol") || languages[position].equals("Spanish") || languages[position].equals("Español")) {
            holder.iconView.setImageResource(R.drawable.ic_language_es);
        } else {
            // Unknown names clear the icon so a recycled row does not show a stale flag.
            holder.iconView.setImageDrawable(null);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView valueView;
        ImageView iconView;
    }

}
