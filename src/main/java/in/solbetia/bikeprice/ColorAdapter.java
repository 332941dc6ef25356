/*
 * Binds a list of ColorItem objects to rows inflated from the color layout, each showing a colour
 * name and a picture. Pictures are loaded with Picasso, scaled to the full screen width, and show
 * the loading drawable until they arrive. Unlike the other adapters it sets no tags, so rows carry
 * no id for click handling.
 */
package in.solbetia.bikeprice;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

    List<ColorItem> items;
    Context context;

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView imageView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            imageView= (ImageView) itemView.findViewById(R.id.image);
            nameView= (TextView) itemView.findViewById(R.id.name);
        }
    }

    public ColorAdapter(List<ColorItem> items, Context context) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(final ColorViewHolder colorViewHolder, final int i) {
        ColorItem item = items.get(i);
        colorViewHolder.nameView.setText(item.name);

        // The display width is read again on every bind.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();

        RequestCreator requestCreator = Picasso.get().load(item.imageUrl);
        // A height of 0 tells Picasso to keep the aspect ratio, so only the width is fixed at the
        // screen width.
        requestCreator.resize(width,0);
        // Shown in place of the image until loading finishes, so a recycled row does not keep
        // showing the previous colour's picture.
        requestCreator.placeholder(R.drawable.loading);
        requestCreator.into(colorViewHolder.imageView);
    }


    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.color,viewGroup,false);
        ColorViewHolder colorViewHolder = new ColorViewHolder(view);
        return colorViewHolder;
    }
}
