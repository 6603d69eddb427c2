/*
 * Adapts the manager's IconPaths to a RecyclerView that behaves as endless. It reports
 * Integer.MAX_VALUE items and maps each position onto an icon index with modulo, so the icons
 * repeat. Each cell's width is a column fraction of the parent's width. Clicks report the wrapped
 * index, which matches the position in the config's app list.
 */
package dalvelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.common.android.R;
import com.common.android.utils.AppUtils;

import java.io.File;

public class ImageListAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    private Context context;
    private IconPaths iconPaths;

    public ImageListAdapter(Context context, IconPaths iconPaths) {
        this.context = context;
        this.iconPaths = iconPaths;
    }

    private OnItemClickListener itemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    /**
     * Example: a phone parent 1080 px wide gives 1080 / 6 = 180 px per item.
     */
    public int getColumnCount() {
        int columnCount = 6;
        if (AppUtils.isTablet(context)) {
            columnCount = 8;
        }
        return columnCount;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.img_list_item, viewGroup, false);
        ImageViewHolder holder = new ImageViewHolder(view);
        int parentWidth = viewGroup.getWidth();
        holder.itemView.getLayoutParams().width = parentWidth / getColumnCount();
        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
        final ImageView iconView = imageViewHolder.icon;
        if (iconView != null) {
            final int clickIndex;
            // Wrapping example: with 5 icons, position 12 maps to index 2. If there are no icons,
            // index 0 is used and its lookup yields no file.
            if (iconPaths != null && iconPaths.appIconPaths.size() > 0) {
                //防止无限滑动取到的pic为空；
                clickIndex = position % iconPaths.appIconPaths.size();
            } else {
                //如果数组是空，肯定显示在index==0处
                clickIndex = 0;
            }
            String iconPath = iconPaths != null ? iconPaths.appIconPaths.get(clickIndex) : null;
            File file = iconPath != null ? new File(iconPath) : null;
            Glide.with(context).load(file).apply(new RequestOptions().transform(new RoundedCorners(15))).into(iconView);
            imageViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null){
                        itemClickListener.onItemClick(v,clickIndex);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Makes the list effectively endless; onBindViewHolder wraps each position onto a real
        // icon.
        return Integer.MAX_VALUE;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
