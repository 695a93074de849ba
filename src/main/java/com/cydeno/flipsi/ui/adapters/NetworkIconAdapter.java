/*
 * Shows a list of network ids as rows with a large network icon on a tinted background and the
 * network's name. The constructor loads two TypedArrays indexed directly by network id. getView
 * reuses convertView through a NetworkViewHolder kept in the view tag, so lookups happen only when
 * a row is inflated.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.NetworkManager;

import java.util.ArrayList;

public class NetworkIconAdapter extends ArrayAdapter<Integer> {
	
	private Context context;
	private ArrayList<Integer> networkIds;
    private TypedArray iconsBig;
    private TypedArray iconsColor;
	
	public NetworkIconAdapter(Context context, ArrayList<Integer> values) {
		super(context, R.layout.networklistitem, values);
		this.context = context;
		this.networkIds = values;
        Resources res = context.getResources();
        iconsBig = res.obtainTypedArray(R.array.networkIconBig);
        iconsColor = res.obtainTypedArray(R.array.networkIconColor);
	}

	static class NetworkViewHolder {
		public TextView name;
		public ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NetworkViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.networklistitem, parent, false);
			holder = new NetworkViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivNetPic);
			convertView.setTag(holder);
		} else {
			holder = (NetworkViewHolder) convertView.getTag();
		}
        // The network id is used as the index into both TypedArrays. A missing icon falls back to
        // net_ico_vk, and a missing color gives 0, which is fully transparent.
        int networkId = networkIds.get(position);
        holder.icon.setImageResource(iconsBig.getResourceId(networkId, R.drawable.net_ico_vk));

        // The icon's background must be a LayerDrawable containing a GradientDrawable layer with
        // id shape_net_bg; otherwise these casts fail.
        LayerDrawable ld = (LayerDrawable) holder.icon.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) ld.findDrawableByLayerId(R.id.shape_net_bg);
        gradientDrawable.setColor(iconsColor.getColor(networkId, 0x0));

		holder.name.setText(NetworkManager.getNetworkName(networkId, getContext()));
        
		return convertView;
	}


}
