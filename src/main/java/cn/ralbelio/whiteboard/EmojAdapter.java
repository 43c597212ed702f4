/*
 * Binds each entry to a grid cell that shows its remote preview image and a lock badge, and
 * reports taps back through OnToolClickListener with the adapter position. Images are fetched by
 * appending the entry name to a fixed base URL and cached on disk, with a placeholder while
 * loading and a broken-image drawable on failure. The lock test repeats the purchase check in
 * EmojActivity, reading state from the static MainActivity.mContext.
 */
package cn.ralbelio.whiteboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.model.EmojModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EmojAdapter extends RecyclerView.Adapter<EmojAdapter.ViewHolder> {
    private Context context;
    private EmojModel[] emojModels;
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnToolClickListener onToolClickListener;

    public EmojAdapter(Context context, EmojModel[] emojModels) {
        this.context = context;
        this.emojModels = emojModels;
    }

    public void setOnToolClickListener(OnToolClickListener onToolClickListener) {
        this.onToolClickListener = onToolClickListener;
    }

    @NonNull
    @Override
    public EmojAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View emojView = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoj_item, parent, false);
        // The background colour is set once when the cell is created, not on every bind.
        emojView.setBackgroundColor(Color.parseColor("#efefef"));
        return new ViewHolder(emojView);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojAdapter.ViewHolder holder, int position) {

        Boolean isPro = emojModels[position].getIsPro();
        String imageUrl = "https://files.app-host.example/" + emojModels[position].getName();
        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_launcher_logo_with_padding)
                .error(R.drawable.broken_image)
                .into(holder.emojImageView);
        holder.itemView.setOnClickListener((View.OnClickListener) view -> {
            if (onToolClickListener != null) {
                onToolClickListener.onToolClick(position);
            }
        });
        // The badge shows only when the entry is pro, not bought, in-app purchasing is active and
        // no temporary unlock is set. Both branches set visibility because holders are recycled
        // and would otherwise keep a stale badge.
        if (isPro && !(SystemUtil.isBuy()) && (((MainActivity) MainActivity.mContext).inapp_active) && !(((MainActivity) MainActivity.mContext).tempBuy)) {
            holder.lockImageView.setVisibility(ImageView.VISIBLE);
        } else {
            holder.lockImageView.setVisibility(ImageView.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return emojModels.length;
    }

    public interface OnToolClickListener {
        void onToolClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView emojImageView;
        ImageView lockImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            emojImageView = (ImageView) itemView.findViewById(R.id.emojImageView);
            lockImageView = (ImageView) itemView.findViewById(R.id.lockImageView);
            int _color = Color.parseColor("#4CAF50");
            // The lock badge is tinted once per holder with a fixed colour.
            lockImageView.setColorFilter(_color);

        }
    }
}
