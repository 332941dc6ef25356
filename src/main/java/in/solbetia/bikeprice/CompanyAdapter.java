/*
 * Binds a list of CompanyItem into RecyclerView rows inflated from the bike row layout. Each row
 * shows the company name and image. The company slug is set as the tag on the image, name and
 * price views, so whichever one a click handler receives, it can read the slug from the view's
 * tag. The price view never gets text here. The list is kept by reference, so later changes to it
 * appear only after the adapter is notified.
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

public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.CompanyViewHolder> {
    List<CompanyItem> items;
    Context context;

    public class CompanyViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView priceView;
        ImageView imageView;

        public CompanyViewHolder(View itemView) {
            super(itemView);
            imageView= (ImageView) itemView.findViewById(R.id.image);
            nameView= (TextView) itemView.findViewById(R.id.name);
            priceView = (TextView)itemView.findViewById(R.id.price);
        }
    }

    public CompanyAdapter(List<CompanyItem> items, Context context) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CompanyViewHolder companyViewHolder, int i) {
        CompanyItem item = items.get(i);
        companyViewHolder.nameView.setText(item.name);
        MainActivity.loadImageDirect(item.imageUrl,companyViewHolder.imageView,this.context);
        // All three views carry the same slug because any of them may be the one clicked.
        companyViewHolder.imageView.setTag(item.slug);
        companyViewHolder.nameView.setTag(item.slug);
        companyViewHolder.priceView.setTag(item.slug);
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row gets the right layout params.
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bike,viewGroup,false);
        CompanyViewHolder companyViewHolder = new CompanyViewHolder(view);
        return companyViewHolder;
    }
}
