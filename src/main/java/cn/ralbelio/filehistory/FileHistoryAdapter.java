/*
 * Binds file history entries to grid cards, each showing a thumbnail, a timestamp and a selection
 * checkbox. The card for the file open in the editor is shown in green and the others in grey.
 * Selections are stored as model objects, not positions, so they survive updateList swapping in a
 * filtered list. Tapping a thumbnail closes the hosting FileHistoryActivity and opens that file
 * for editing.
 */
package cn.ralbelio.filehistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.ralbelio.ResourceUtils.CurrentFileModelManager;
import cn.ralbelio.ResourceUtils.FileHistoryModel;
import cn.ralbelio.ResourceUtils.WhiteboardConfig;
import cn.ralbelio.Util.BitmapUtil;
import cn.ralbelio.Util.SystemUtil;
import cn.ralbelio.whiteboard.MainActivity;
import cn.ralbelio.whiteboard.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileHistoryAdapter extends RecyclerView.Adapter<FileHistoryAdapter.ViewHolder> {

    private final Context context;
    /**
     * Replaced wholesale by updateList; starts as the list passed in by the activity.
     */
    private List<FileHistoryModel> files;
    /**
     * Matched with contains and remove, so membership depends on FileHistoryModel equality.
     */
    private final List<FileHistoryModel> selectedFiles = new ArrayList<>();
    /**
     * Formats timestamps to the minute on a 24-hour clock, in the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    public FileHistoryAdapter(Context context, List<FileHistoryModel> files) {
        this.context = context;
        this.files = files;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.document_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileHistoryModel file = files.get(position);
        // Load thumbnail image
        int defaultMaxWidth= WhiteboardConfig.getDefaultMaxWidth(context);
        int defaultMaxHeight= WhiteboardConfig.getDefaultMaxHeight(context);

        String resultImageFileName=file.getResultImageFileName();

        // The thumbnail is loaded on every bind, on the calling thread.
        Bitmap bitmap= BitmapUtil.loadThemailBitmap(MainActivity.mContext,resultImageFileName, SystemUtil.dpToPx(context,defaultMaxWidth),SystemUtil.dpToPx(context,defaultMaxHeight));
        holder.thumbnailImageView.setImageBitmap(bitmap);
        // Load timestamp
        holder.timestampTextView.setText(dateFormat.format(file.getTimestamp()));
        // Remove previous listener
        holder.checkBox.setOnCheckedChangeListener(null);
        // 初始化CheckBox状态
        holder.checkBox.setChecked(selectedFiles.contains(file));
        // The card for the current file is found by comparing file names, so two entries with the
        // same name would both be highlighted.
        String currentname = CurrentFileModelManager.getInstance().getCurrentFileModel().getFileName();
        if (file.getFileName().equals(currentname)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(MainActivity.mContext, R.color.forestgreen ));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(MainActivity.mContext,R.color.lightgrey));
        }
        // Set listeners or additional logic here
        holder.thumbnailImageView.setOnClickListener(v -> {
            // Handle item click event
            ((FileHistoryActivity) context).finish();
            // finish only schedules the activity to close, so this call still runs after it.
            WhiteboardConfig.selectFileToEdit( this.context,file.getResultJsonFileName());

        });
        // Attached only after the checked state has been restored, so rebinding a recycled view
        // does not add or remove selections.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Prevents duplicate entries if the same item is checked again.
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                }
            } else {
                selectedFiles.remove(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
    /**
     * Returns the live list, so callers see later changes and clearing it clears the selection.
     */
    public List<FileHistoryModel> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Does not redraw the cards; callers follow this with notifyDataSetChanged.
     */
    public void clearSelection() {
        selectedFiles.clear();
    }
    /**
     * Replaces the displayed list and redraws everything; the selection is kept.
     */
    public void updateList(List<FileHistoryModel> filteredList) {
        this.files = filteredList;
        notifyDataSetChanged();
    }

    /**
     * Holds the three views of one card, looked up once per inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnailImageView;
        TextView timestampTextView;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            // Initialize views from document_item.xml
            thumbnailImageView = itemView.findViewById(R.id.document_thumbnail);
            timestampTextView = itemView.findViewById(R.id.document_timestamp);
            checkBox = itemView.findViewById(R.id.checkbox_select);
        }
    }
}
