/*
 * Binds a list of ReviewItem objects to rows inflated from the review_and_problem layout, one row
 * per review. Each row shows the title, a byline built from the user and date, and the review
 * text. No images, tags or click data are set.
 */
package in.solbetia.bikeprice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

    List<ReviewItem> items;

    public class ReviewViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView userView;
        TextView reviewView;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
            userView = (TextView)itemView.findViewById(R.id.user);
            reviewView = (TextView)itemView.findViewById(R.id.review);
        }
    }

    /**
     * The context argument is accepted but not stored.
     */
    public ReviewAdapter(List<ReviewItem> items, Context context) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(ReviewViewHolder reviewViewHolder, int i) {
        ReviewItem item = items.get(i);
        reviewViewHolder.titleView.setText(item.title);
        // Builds the byline from two fields, e.g. user "Ravi" and date "12 May" give "Ravi wrote
        // on 12 May".
        reviewViewHolder.userView.setText(item.user+" wrote on "+item.date);
        reviewViewHolder.reviewView.setText(item.review);
    }


    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.review_and_problem,viewGroup,false);
        ReviewViewHolder reviewViewHolder = new ReviewViewHolder(view);
        return reviewViewHolder;
    }
}
