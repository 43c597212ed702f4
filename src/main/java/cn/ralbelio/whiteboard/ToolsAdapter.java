/*
 * Feeds an array of ToolModel entries into a RecyclerView, one tool_item row each. Each icon is
 * looked up as a drawable whose resource name equals getToolName(). A check mark shows only when
 * the tool is both selected and needs selection. Taps pass the row position to the one listener
 * set through setOnToolClickListener.
 */
package cn.ralbelio.whiteboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ralbelio.model.ToolModel;

public class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ViewHolder> {

    private Context context;
    /**
     * The adapter keeps the caller's array, so changing an entry shows up only once the caller
     * notifies the adapter.
     */
    private ToolModel toolModels[];
    private OnToolClickListener onToolClickListener;
    /**
     * Receives the position captured when the row was last bound.
     */
    public interface OnToolClickListener {
        void onToolClick(int position);
    }

    public void setOnToolClickListener(OnToolClickListener listener) {
        this.onToolClickListener = listener;
    }

    public ToolsAdapter(Context context, ToolModel[] toolModels) {
        this.context = context;
        this.toolModels = toolModels;
    }

    //创建一个新的ViewHolder
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 使用布局填充器inflate一个新的工具项视图，并创建一个新的ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tool_item, parent, false);
        return new ViewHolder(view);
    }

    //将数据绑定到ViewHolder上
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 通过资源名称获取资源ID
        int resId = context.getResources().getIdentifier(
                toolModels[position].getToolName(), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        holder.toolImageView.setImageResource(resId);
        // Tools that do not need selection never show the mark, even when flagged selected.
        if(toolModels[position].isSelected() && toolModels[position].isNeedSelected()){
            holder.checkCircle.setVisibility(View.VISIBLE);
        }else {
            holder.checkCircle.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            // Taps before a listener is set are ignored.
            if (onToolClickListener != null) {
                onToolClickListener.onToolClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the array length, so a null array would fail here.
        return toolModels.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView toolImageView;
        ImageView checkCircle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            toolImageView = itemView.findViewById(R.id.toolImageView);
            checkCircle = itemView.findViewById(R.id.check_circle);
        }
    }
}
