/*
 * RecyclerView holder that finds the icon view and sizes it once at construction: 80 dp on
 * tablets, 40 dp otherwise.
 */
package dalvelin;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.R;
import com.common.android.utils.AppUtils;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    int iconWeight = 0;
    int iconSize = 0;
    ImageView icon;


    public ImageViewHolder(View view) {
        super(view);
        Context context = view.getContext();
        // Must run before the layout params are set, or weight and height would stay 0.
        initIconSize(context);
        icon = view.findViewById(R.id.icon);
        // The cast requires the icon's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconParams.weight = iconWeight;
        iconParams.height = iconSize;
    }

    private void initIconSize(Context context) {
        if (AppUtils.isTablet(context)) {
            // The int cast truncates the pixel value.
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
        } else {
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        }
        // Weight reuses the pixel size, so a 40 dp icon at density 2.0 gets 80 px and weight 80.
        iconWeight = iconSize;
    }
}
