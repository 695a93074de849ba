/*
 * Shows products in a RecyclerView, kept newest first by creation date in a SortedList. The
 * SortedList's callback turns each insert, remove, move and change into the matching notify call
 * on this adapter. updateProducts reconciles that list with a fresh product list inside one batch,
 * so the RecyclerView gets one merged set of change events. Each row shows a Picasso-loaded
 * avatar, the name, a type label, a "new" badge and a buy button whose text and look depend on
 * price and bought state. Taps on a row or on its buy button both go to the single registered
 * OnProductClickListener.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order. Positions from onBindViewHolder and from the click handlers index
     * straight into this list.
     */
    private final SortedList<Product> products;
    private final Context context;
    /**
     * Optional. While it is null, taps are ignored, and because the handlers read it on every tap
     * it can be set or replaced at any time.
     */
    private OnProductClickListener clickListener;

    public ProductAdapter(Context c) {
        this.context = c;
        // Passing this adapter to SortedListAdapterCallback makes every SortedList change notify
        // the RecyclerView without explicit notify calls here.
        this.products = new SortedList<Product>(Product.class, new SortedListAdapterCallback<Product>(this) {
            @Override
            public int compare(Product o1, Product o2) {
                // A negative result puts o1 first, so the reversed date comparison in compareDates
                // gives newest-first order.
                return compareDates(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(Product oldItem, Product newItem) {
                // Decides whether a row is redrawn. It compares name, bought flag and small icon,
                // so both products need a non-null name.
                return hasSameContent(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(Product item1, Product item2) {
                // Identity is the pid alone. SortedList.add uses this to match a product with an
                // equal sort key to an existing row instead of inserting a second copy.
                return hasSameId(item1, item2);
            }

            // A null product counts as date 0, so it sorts after any product with a positive date.
            // Example: left 200 and right 100 give 100.compareTo(200) = -1, so left (the newer
            // one) comes first.
            public int compareDates(Product left, Product right){
                Long leftDate = 0L;
                Long rightDate = 0L;
                if (left != null) {
                    leftDate = left.getCreateDate();
                }
                if (right != null) {
                    rightDate = right.getCreateDate();
                }
                return rightDate.compareTo(leftDate);
            }

            public boolean hasSameContent (Product o1, Product o2){
                return o1.getName().equals(o2.getName()) &&
                        o1.isBought() ==  o2.isBought() &&
                        (o1.getIcon_s() == null ? o2.getIcon_s() == null : o1.getIcon_s().equals(o2.getIcon_s()));
            }

            public boolean hasSameId (Product o1, Product o2){
                return o1.getPid() == o2.getPid();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup  parent, int viewType) {
        // The view is inflated with the parent's layout params but not attached, because
        // RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.productlistitem, parent, false);
        final ProductViewHolder holder = new ProductViewHolder(v);
        holder.itemView.setClickable(true);
        // The listener is set once per holder, not on every bind, so the product is looked up by
        // position at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition reflects moves made by the SortedList since binding, so a
                    // tap reaches the product now shown. NO_POSITION (row being removed or layout
                    // pending) drops the tap.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Product base = products.get(position);
                    clickListener.onItemClick(base, v);
                }
            }
        });

        // set click listener on buyButton
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Product base = products.get(position);
                    clickListener.onItemClick(base, v);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        Product p = products.get(position);
        // Rows with no icon get their Picasso request cancelled and the default avatar, so a
        // recycled view never keeps the previous product's image.
        loadIcon(p.getIcon_s(), holder.photo);
        holder.nameView.setText(p.getName());
        String buttonText = null;
        // A positive price labels the button with the buy string; a zero or negative price labels
        // it with the "free" string.
        if (p.getPrice() > 0) {
            buttonText = String.valueOf(p.getPrice()) + " " + getContext().getString(R.string.coins);
            holder.buyButton.setText(R.string.btn_buy);
        }else{
            buttonText = getContext().getString(R.string.free);
            holder.buyButton.setText(buttonText);
        }
        // Bought state overrides the price branch: the button is disabled, transparent, light grey
        // and shows "bought". The else branch restores enabled state, green background and white
        // text, because holders are recycled and may still carry a bought row's styling.
        if (p.isBought()) {
            buttonText = getContext().getString(R.string.bought);
            holder.buyButton.setEnabled(false);
            holder.buyButton.setBackgroundColor(Color.TRANSPARENT);
            holder.buyButton.setText(buttonText);
            holder.buyButton.setTextColor(Color.LTGRAY);
        }else{
            holder.buyButton.setEnabled(true);
            holder.buyButton.setBackgroundResource(R.drawable.button_green);
            holder.buyButton.setTextColor(Color.WHITE);
        }
        holder.typeView.setText(p.getTypeName(getContext()));
        // GONE rather than INVISIBLE, so the badge's space collapses when the product is not new.
        holder.newBadge.setVisibility(p.isNew() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        public final ImageView photo;
        public final ImageView newBadge;
        public final TextView nameView;
        public final TextView typeView;
        public final Button buyButton;

        public ProductViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.iv_foto);
            newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            typeView = (TextView) itemView.findViewById(R.id.tv_type);
            buyButton = (Button) itemView.findViewById(R.id.btn_buy);
        }
    }

    /**
     * With a URL, the image is resized to a square of the ImageView's layout width, so the layout
     * must give that view a fixed pixel width. Example: width 120 gives a 120×120 image, and
     * AvatarTransformation receives 60 as its first argument.
     */
    public void loadIcon(String url, ImageView imageView) {
        if (url!=null){
            int defaultImageRes = R.drawable.ava_round;
            int size = imageView.getLayoutParams().width;
            Picasso.with(getContext().getApplicationContext())
                    .load(url)
                    .resize(size, size)
                    .transform(new AvatarTransformation((int) ((size*0.5f)), 0))
                    .centerCrop()
                    .placeholder(defaultImageRes)
                    .into(imageView);
        }else{
            // Cancels any pending load on this recycled view first, so a late image for an earlier
            // product cannot overwrite the default avatar.
            Picasso.with(getContext().getApplicationContext()).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.ava_round);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * p must not be null. Rows are first removed when p.contains (which relies on Product.equals)
     * rejects them. Each incoming product is then matched to a row by pid with a linear scan: a
     * match is updated in place, since updateItemAt re-sorts it if its date changed; otherwise it
     * is added. If p repeats a pid, the later entry overwrites the row written by the earlier one.
     */
    public void updateProducts(ArrayList<Product> p) {
        // Must be paired with endBatchedUpdates, which is where the merged notifications are sent
        // to the RecyclerView.
        products.beginBatchedUpdates();
        //remove items which are not in the list
        for (int i = products.size() - 1; i >= 0; i--) {
            final Product product = products.get(i);
            if (!p.contains(product)) {
                products.removeItemAt(i);
            }
        }
        for (Product product : p) {
            int position = -1;
            int c = 0;

            while (c < products.size()) {
                Product existing = products.get(c);
                if (product.getPid() == existing.getPid()) {
                    position = c;
                    break;
                }
                c++;
            }
            if (position != -1) {
                products.updateItemAt(position, product);
            } else {
                products.add(product);
            }
        }
        // Dispatches every change collected since beginBatchedUpdates as one batch.
        products.endBatchedUpdates();
    }

    public void setClickListener(OnProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public Context getContext() {
        return context;
    }

    public interface OnProductClickListener {
        void onItemClick(Product d, View v);
    }
}
