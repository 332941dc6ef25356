/*
 * Binds a list of NewsItem objects to rows inflated from the news layout, showing title,
 * description and thumbnail. The thumbnail is loaded through MainActivity.loadImageDirect with the
 * adapter's context. Each item's srno is set as the tag on all three views, which is the value
 * A152_NewsSingleActivity.loadNewsSinglePost reads to open that article.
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

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder>  {

    List<NewsItem> items;
    Context context;

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descView;
        ImageView imageView;

        public NewsViewHolder(View itemView) {
            super(itemView);
            imageView= (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView)itemView.findViewById(R.id.title);
            descView = (TextView)itemView.findViewById(R.id.desc);
        }
    }

    /**
     * A152_NewsSingleActivity passes its fully built list here, so item count and order come
     * straight from that list.
     */
    public NewsAdapter(List<NewsItem> items, Context context) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, int i) {
        NewsItem item = items.get(i);


        newsViewHolder.titleView.setText(item.title);
        newsViewHolder.descView.setText(item.desc);

        MainActivity.loadImageDirect(item.imageUrl,newsViewHolder.imageView,this.context);
        // Tagging every clickable view with the same srno means a click anywhere in the row opens
        // the same article.
        newsViewHolder.imageView.setTag(item.srno);
        newsViewHolder.titleView.setTag(item.srno);
        newsViewHolder.descView.setTag(item.srno);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news,viewGroup,false);
        NewsViewHolder newsViewHolder = new NewsViewHolder(view);
        return newsViewHolder;
    }
}
