/*
 * Binds a list of BikeItem objects to rows inflated from the bike layout, showing the name and
 * price text and an image. Image loading is handed to MainActivity.loadImage together with the
 * adapter's context. The item id is set as the tag on the image, price and name views, so a click
 * on any of them can recover which bike was chosen.
 */
package in.solbetia.bikeprice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BikeAdapter extends RecyclerView.Adapter<BikeAdapter.BikeViewHolder> {

    List<BikeItem> items;
    Context context;

    public class BikeViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView priceView;
        ImageView imageView;

        public BikeViewHolder(View itemView) {
            super(itemView);
            imageView= (ImageView) itemView.findViewById(R.id.image);
            nameView= (TextView) itemView.findViewById(R.id.name);
            priceView = (TextView)itemView.findViewById(R.id.price);
        }
    }

    /**
     * The context is kept only to pass on to MainActivity.loadImage.
     */
    public BikeAdapter(List<BikeItem> items, Context context) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BikeViewHolder bikeViewHolder, int i) {
        BikeItem item = items.get(i);
        bikeViewHolder.nameView.setText(item.name);
        bikeViewHolder.priceView.setText(item.price);
        // Called on every bind; a recycled row's image view receives the new item's image through
        // this call.
        MainActivity.loadImage(item.imageUrl,bikeViewHolder.imageView,this.context);
        bikeViewHolder.imageView.setTag(item.id);
        bikeViewHolder.priceView.setTag(item.id);
        bikeViewHolder.nameView.setTag(item.id);
    }

    @Override
    public BikeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bike,viewGroup,false);
        BikeViewHolder bikeViewHolder = new BikeViewHolder(view);
        return bikeViewHolder;
    }
}
