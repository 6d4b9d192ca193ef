/*
 * Stacks an optional image banner above a platform list that fills the rest of the height. The
 * banner holds a centre-cropped image, with its title and details text anchored to its bottom
 * edge. onMeasure sizes a visible banner from the width and the image's aspect ratio, then caps it
 * so that the minimum rows still fit below it. Taps on a row are turned into the adapter's item
 * and passed to the item click listener.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.util.LayoutUtil;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import timber.log.Timber;

/**
 * A list of styled rows below an optional image banner. The banner may carry a title and details
 * drawn over it, and it never grows so tall that fewer than the minimum number of rows stay
 * visible below it.
 *
 * @param <T> the type of the items
 */
public class ListView<T> extends LinearLayout {

    /**
     * Is told which item was tapped.
     */
    public interface OnItemClickListener<T> {
        /**
         * Receives the adapter's item for the tapped position.
         */
        void onItemClick(T item);
    }

    /**
     * Fallback row height, used while no row has been laid out yet.
     */
    private static final int DEFAULT_ROW_HEIGHT_DP = 60;

    private final FrameLayout banner;
    private final ImageView bannerImage;
    private final TextView bannerTitle;
    private final TextView bannerDetails;
    /**
     * The platform list, named in full because this class has the same simple name.
     */
    private final android.widget.ListView list;

    private StyledListAdapter<T> adapter;
    private OnItemClickListener<T> itemClickListener;
    /**
     * 0 leaves the banner limited only by the height available.
     */
    private int minimumVisibleRows = 0;

    public ListView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        banner = new FrameLayout(context);
        // Stays hidden until setImageBanner decodes an image.
        banner.setVisibility(GONE);
        bannerImage = new ImageView(context);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(bannerImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout bannerTexts = new LinearLayout(context);
        bannerTexts.setOrientation(VERTICAL);
        int padding = LayoutUtil.toPixel(12, this);
        bannerTexts.setPadding(padding, padding, padding, padding);
        bannerTitle = createBannerText(context, 20);
        bannerDetails = createBannerText(context, 14);
        bannerTexts.addView(bannerTitle);
        bannerTexts.addView(bannerDetails);
        banner.addView(bannerTexts, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Height 0 is only a starting value: onMeasure writes the real height while the banner is
        // visible, and a GONE banner takes no space.
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        list = new android.widget.ListView(context);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (itemClickListener != null) {
                // The tapped row's item is looked up through the adapter given to setAdapter.
                itemClickListener.onItemClick(adapter.getItem(position));
            }
        });
        // Weight 1 lets the list take all the height the banner leaves.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setAdapter(StyledListAdapter<T> adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter);
    }

    /**
     * The number of rows that stay visible below the banner.
     */
    public void setMinimumVisibleRows(int rows) {
        minimumVisibleRows = rows;
        // Triggers a new measure pass so the banner cap is recomputed.
        requestLayout();
    }

    /**
     * Shows the image file as the banner; an unreadable file leaves the list without a banner.
     */
    public void setImageBanner(Uri imageUri) {
        // Only the URI's path is used, so the image is read as a local file. decodeFile returns
        // null for a file it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        if (bitmap == null) {
            Timber.w("Banner image %s could not be read", imageUri);
            // Also hides a banner still showing an earlier image.
            banner.setVisibility(GONE);
            return;
        }
        bannerImage.setImageBitmap(bitmap);
        banner.setVisibility(VISIBLE);
        // A new image can change the aspect ratio, so the banner is measured again.
        requestLayout();
    }

    public void setBannerTitle(String title) {
        setBannerText(bannerTitle, title);
    }

    public void setBannerDetails(String details) {
        setBannerText(bannerDetails, details);
    }

    public void setBannerTitleColors(int titleColor, int detailsColor) {
        bannerTitle.setTextColor(titleColor);
        bannerDetails.setTextColor(detailsColor);
    }

    public void setBannerDoubleTapListener(DoubleTapListener listener) {
        banner.setOnTouchListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a visible banner is sized; a GONE banner takes no space anyway.
        if (banner.getVisibility() == VISIBLE) {
            // The banner keeps the image's aspect ratio, as far as the minimum rows leave room.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The banner is square when there is no drawable or its intrinsic width is 0.
            int height = width;
            android.graphics.drawable.Drawable image = bannerImage.getDrawable();
            if (image != null && image.getIntrinsicWidth() > 0) {
                // For example, width 1080 and an image of 1600 by 900 give 1080 × 900 / 1600 =
                // 607.5, rounded to 608.
                height = Math.round((float) width * image.getIntrinsicHeight() / image.getIntrinsicWidth());
            }
            // An UNSPECIFIED height has no limit to fit into, so the aspect-ratio height is kept.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                // With 1920 px available and three 160 px rows, 1440 px remain and 608 stays. With
                // twelve such rows nothing remains, and max(0, …) gives the banner 0 instead of a
                // negative height.
                int available = MeasureSpec.getSize(heightMeasureSpec) - minimumVisibleRows * getRowHeight();
                height = Math.max(0, Math.min(height, available));
            }
            // Written into the params before super measures the children, so it takes effect in
            // this same pass.
            banner.getLayoutParams().height = height;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int getRowHeight() {
        // Uses the first laid-out row as a sample of the real row height.
        View firstRow = list.getChildAt(0);
        if (firstRow != null && firstRow.getHeight() > 0) {
            return firstRow.getHeight();
        }
        return LayoutUtil.toPixel(DEFAULT_ROW_HEIGHT_DP, this);
    }

    private void setBannerText(TextView view, String text) {
        view.setText(text);
        // TextUtils.isEmpty treats null as empty, so null also hides the line.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private TextView createBannerText(Context context, float size) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // A black shadow of radius 3, offset 1 px downward, sets the white text off against light
        // images.
        text.setShadowLayer(3, 0, 1, Color.BLACK);
        text.setVisibility(GONE);
        return text;
    }
}
