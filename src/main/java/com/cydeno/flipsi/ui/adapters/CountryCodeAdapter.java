/*
 * Supplies country code rows for a spinner, where each entry is a string array holding the code at
 * index 0 and the country name at index 1. The closed spinner shows only the code, and the open
 * drop-down shows code and name.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydeno.flipsi.R;

import java.util.ArrayList;

public class CountryCodeAdapter extends ArrayAdapter<String[]> {
    private boolean forceInflate;
    private Context context;
    private ArrayList<String[]> countryCodes;

    public CountryCodeAdapter(Context context, ArrayList<String[]> countryCodes) {
        super(context, R.layout.country_code_spinner_item2, countryCodes);
        this.context = context;
        this.countryCodes = countryCodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The code text is filled only when a new view is inflated, because there is no view to
        // reuse or forceInflate is set; a reused view is returned as it is.
        if (forceInflate || convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.country_code_spinner2, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.tvCountryCode);
            // A position past the end or a null entry leaves the text as inflated.
            if (countryCodes.size() > position) {
                if (countryCodes.get(position) != null) {
                    textView.setText(countryCodes.get(position)[0]);
                }
            }
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call with no view reuse; if the position is out of range
        // the texts are left as inflated.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.country_code_spinner_item2, parent, false);
        TextView codeTV = (TextView) view.findViewById(R.id.tvCountryCode);
        TextView nameTV = (TextView) view.findViewById(R.id.tvCountryName);
        if (countryCodes.size() > position) {
            String[] codes = countryCodes.get(position);
            codeTV.setText(codes[0]);
            nameTV.setText(codes[1]);
        }
        return view;
    }

}
