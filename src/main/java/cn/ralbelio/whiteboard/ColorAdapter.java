/*
 * Shows one square swatch per colour resource id in a RecyclerView and, on tap, hands that
 * resource id plus the colorforbrushorbg value to the running MainActivity through
 * setColorforBurshorBG. Each bound view stores its position as its view id, and the click handler
 * reads that id back to index mColorIds, so the listener does not capture the position itself.
 */
package cn.ralbelio.whiteboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Colour resource ids, not colour values; bindColor resolves them with ContextCompat.getColor.
     * A null array gives zero items.
     */
    private Integer[] mColorIds;
    private int morecolor_btn_w,jiange;
    /**
     * Passed unchanged as the first argument of setColorforBurshorBG and read at click time, so a
     * change takes effect on the next tap without rebinding.
     */
    public int colorforbrushorbg = 1;

    public ColorAdapter(Context context, Integer[] colorIds, int _morecolor_btn_w,int _jiange) {
        mContext = context;
        mColorIds = colorIds;
        morecolor_btn_w = _morecolor_btn_w;
        jiange = _jiange;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.buttonformorecolor, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        holder.bindColor(position);
    }

    @Override
    public int getItemCount() {
        return (mColorIds != null) ? mColorIds.length : 0;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bindColor(int position) {
            itemView.setBackgroundColor(ContextCompat.getColor(mContext, mColorIds[position]));
            // Each swatch is a square of morecolor_btn_w pixels per side with a fixed 10-pixel
            // margin on every edge.
            LinearLayout.LayoutParams tbtnlp = new LinearLayout.LayoutParams(morecolor_btn_w, morecolor_btn_w);
            tbtnlp.setMargins(10, 10, 10, 10);
            itemView.setLayoutParams(tbtnlp);
            itemView.setTag("color");
            // The view id doubles as the index into mColorIds for the click handler below; for
            // example, the third swatch gets id 2 and selects mColorIds[2].
            itemView.setId(position);
            itemView.setOnClickListener((view -> {
                ((MainActivity) MainActivity.mContext) .setColorforBurshorBG(colorforbrushorbg,mColorIds[view.getId()]);
            }));
        }
    }

}
