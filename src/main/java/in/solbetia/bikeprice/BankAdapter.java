/*
 * Binds a list of BankItem objects to rows inflated from the bank layout, one row per item. Each
 * bind sets the name and interest text and loads the logo with Picasso at a size derived from the
 * display width. The item id is stored as the tag on all three views, so a click on any part of
 * the row can recover which bank it was.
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

public class BankAdapter extends RecyclerView.Adapter<BankAdapter.BankViewHolder> {

    List<BankItem> items;
    Context context;

    /**
     * Looks up the three row views once, when the row is created, so binding does not search the
     * view tree again.
     */
    public class BankViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView imageView;
        public TextView interestView;

        public BankViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.bankName);
            imageView= (ImageView) itemView.findViewById(R.id.bankImg);
            interestView = (TextView)itemView.findViewById(R.id.bankInt);
        }
    }

    public BankAdapter(List<BankItem> items, Context context) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BankViewHolder bankViewHolder, int i) {
        BankItem item = items.get(i);
        bankViewHolder.nameView.setText(item.name);
        bankViewHolder.nameView.setTag(item.id);
        bankViewHolder.interestView.setText(item.interest);
        bankViewHolder.interestView.setTag(item.id);

        // The display is queried on every bind; the logo is sized from the full screen width
        // rather than the row's measured width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // One third of the screen width, e.g. 1080 pixels gives 360.
        int ivWidth = Math.round(width / 3);

        RequestCreator requestCreator = Picasso.get().load(item.imageUrl);
        // Height is a third of that width, so a 360-pixel-wide logo is resized to 360×120.
        requestCreator.resize(ivWidth,Math.round(ivWidth/3));
        requestCreator.into(bankViewHolder.imageView);
        bankViewHolder.imageView.setTag(item.id);
    }

    @Override
    public BankViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bank,viewGroup,false);
        BankViewHolder bankViewHolder = new BankViewHolder(view);
        return bankViewHolder;
    }
}
