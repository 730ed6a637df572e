/*
 * Draws equipment item images onto a room content view, scaled to the screen and centred on each
 * location's configured point. setEquipmentImage picks the item, or the location default when the
 * slot is empty, and asks the media store for its display image. Whichever media callback fires
 * hands the drawable to sizeEquipmentForDrawable. That method removes the location's earlier
 * views, scales the bitmap, crops it at the left edge and splits it into strips when it is wider
 * than the screen, then adds new views and restacks all locations. equipmentDisplayMap keeps each
 * location's current views so the next call can remove them.
 */
package ata.squid.pimd.room;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.EquipmentLocationConfig;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EquipmentHelper {
    protected SquidApplication core = SquidApplication.sharedApplication;

    RelativeLayout contentView;
    Activity activity;
    float contentScale;
    float contentScalePixels;
    private DisplayMetrics displayMetrics;
    /**
     * Computed once from the display metrics and used as the vertical origin for every location.
     */
    private final int cachedHeightWithInsets;
    /**
     * The constructor adds one list per configured location id, and sizeEquipmentForDrawable
     * expects the list to be there for any id it is given.
     */
    HashMap<Integer, List<ImageView>> equipmentDisplayMap;

    public EquipmentHelper(RelativeLayout contentView, Activity activity, float contentScale, float contentScalePixels, DisplayMetrics displayMetrics) {
        this.contentView = contentView;
        this.activity = activity;
        this.contentScale = contentScale;
        this.contentScalePixels = contentScalePixels;
        this.displayMetrics = displayMetrics;
        this.cachedHeightWithInsets = ActivityUtils.getDisplayContentHeightPixels(displayMetrics, contentView);

        Map<Integer, EquipmentLocationConfig> equipmentLocationConfigs = core.techTree.getEquipmentLocationConfigs();
        equipmentDisplayMap = new HashMap<>();

        for (int equipmentConfigId : equipmentLocationConfigs.keySet()) {
            equipmentDisplayMap.put(equipmentConfigId, new ArrayList<ImageView>());
        }
    }

    private void sizeEquipmentForDrawable(Drawable drawable, int equipmentConfigId, final Runnable callback, final Runnable memErrCallback) {
        // get the current location config
        EquipmentLocationConfig equipmentLocationConfig = core.techTree.getEquipmentLocationConfig(equipmentConfigId);

        // remove old image views
        List<ImageView> imageViewsToRemove = equipmentDisplayMap.get(equipmentConfigId);
        for (ImageView oldImg : imageViewsToRemove) {
            if (oldImg.getParent() != null) {
                ((ViewGroup)oldImg.getParent()).removeView(oldImg);
            }
        }
        imageViewsToRemove.clear();

        // A null drawable only clears the location, and this path runs no callback, so
        // setEquipmentImage runs it itself.
        if (drawable == null) {
            return;
        }

        // The drawable must be a BitmapDrawable for these casts. An OutOfMemoryError anywhere in
        // this block runs memErrCallback instead of callback.
        try {
            int yCenter = cachedHeightWithInsets / 2;
            ((BitmapDrawable)drawable).setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
            Bitmap originalBitmap = ((BitmapDrawable)drawable).getBitmap();
            // The scale is halved when the screen_xhdpi resource is true. Example:
            // contentScalePixels 2 with a 300 px bitmap on a screen without the flag gives width
            // 600.
            double scaleFactor = activity.getResources().getBoolean(R.bool.screen_xhdpi) ? contentScalePixels / 2 : contentScalePixels;
            int width = (int) (originalBitmap.getWidth() * scaleFactor);
            int height = (int) (originalBitmap.getHeight() * scaleFactor);

            // Measures how far the image's left half would reach past x=0, plus 1. Example: width
            // 600, displayCenterX 100 and contentScale 2 give 300-200+1=101, so the image is
            // cropped.
            int widthDiff = width / 2 - (int) (equipmentLocationConfig.displayCenterX * contentScale) + 1;
            if (widthDiff > 0) {
                // image needs to be cropped to fit left edge
                int widthDiffScaled = (int) (widthDiff / scaleFactor);
                Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, widthDiffScaled, 0, originalBitmap.getWidth() - widthDiffScaled, originalBitmap.getHeight());
                drawable = new BitmapDrawable(core.getResources(), croppedBitmap);
                ((BitmapDrawable)drawable).setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
                // Only the width is recomputed, and the height stays as scaled. In the example,
                // 250 source pixels become 500.
                width = (int) (croppedBitmap.getWidth() * scaleFactor);
            }

            BitmapDrawable[] drawableList;
            if (width > displayMetrics.widthPixels) {
                // image needs to be split into multiple
                int numImages = (int) Math.ceil(width / (double) displayMetrics.widthPixels);

                Bitmap[] spectralBitmaps = splitBitmap(((BitmapDrawable)drawable).getBitmap(), numImages);
                drawableList = new BitmapDrawable[spectralBitmaps.length];

                for (int i = 0; i < spectralBitmaps.length; ++i) {
                    Bitmap oldRes = spectralBitmaps[i];
                    BitmapDrawable newRes = new BitmapDrawable(core.getResources(), oldRes);
                    newRes.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
                    drawableList[i] = newRes;
                }
            } else {
                drawableList = new BitmapDrawable[1];

                drawableList[0] =  (BitmapDrawable)drawable;
            }

            for (int i = 0; i < drawableList.length; ++i) {
                // add a new image view
                ImageView newImageView = new ImageView(activity);
                contentView.addView(newImageView);

                imageViewsToRemove.add(newImageView);

                // Uses integer division, so 1500 split over 3 strips gives 500 each.
                int subImageWidth = width / drawableList.length;

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)newImageView.getLayoutParams();
                // The location's Y is an offset from the vertical middle of the content height,
                // and the image is centred on it.
                mlp.topMargin = (int) (equipmentLocationConfig.displayCenterY * contentScale) + yCenter - height / 2;
                int leftOffset = widthDiff > 0 ? widthDiff / 2 : 0;
                // Strips are placed side by side from the scaled centre minus half the width, and
                // a cropped image is shifted right by half of widthDiff. In the example the margin
                // is 200+0-250+50=0, which sets the image flush with the left edge.
                mlp.leftMargin = (int) (equipmentLocationConfig.displayCenterX * contentScale) + subImageWidth * i - width / 2 + leftOffset;
                mlp.width = subImageWidth;
                mlp.height = height;

                newImageView.setLayoutParams(mlp);

                newImageView.setImageDrawable(drawableList[i]);
                // FIT_XY stretches each strip to fill exactly its margin box.
                newImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            Map<Integer, EquipmentLocationConfig> locationConfigs = core.techTree.getEquipmentLocationConfigs();
            ArrayList<EquipmentLocationConfig> locationConfigList = new ArrayList<EquipmentLocationConfig>(locationConfigs.values());
            // Each location's views are brought to front in the configs' natural order, so the
            // location that sorts last is drawn on top.
            Collections.sort(locationConfigList);

            for (EquipmentLocationConfig config : locationConfigList) {
                List<ImageView> views = equipmentDisplayMap.get(config.id);

                for (ImageView view : views) {
                    view.bringToFront();
                }
            }

            callback.run();
        } catch (OutOfMemoryError e) {
            memErrCallback.run();
        }
    }

    /**
     * An itemId of 0 means the location's default item is used. If that default is also 0, the
     * location is cleared and callback runs straight away. Otherwise the image of the item's base
     * id is fetched, and whichever media callback fires does the sizing.
     */
    public void setEquipmentImage(int itemId, final int equipmentConfigId, final Runnable callback, final Runnable memErrCallback) {
        EquipmentLocationConfig equipmentLocationConfig = core.techTree.getEquipmentLocationConfig(equipmentConfigId);

        // empty
        if (itemId == 0) {
            itemId = equipmentLocationConfig.defaultItemId;

            if (itemId == 0) {
                sizeEquipmentForDrawable(null, equipmentConfigId, callback, memErrCallback);
                callback.run();
                return;
            }
        }

        // Falls back to the item's own id when it has no base id.
        int baseId = core.techTree.getItem(itemId).baseId != null ?
                core.techTree.getItem(itemId).baseId : itemId;

        // This ImageView is only a fetch target, since the drawable reaches the screen through the
        // callbacks.
        ImageView waitingImage = new ImageView(activity);
        core.mediaStore.fetchItemDisplayImage(baseId, false, waitingImage, new MediaStore.ImageSetterCallbacks() {
            @Override
            public void setBackground(ImageView view, Drawable drawable) {
                sizeEquipmentForDrawable(drawable, equipmentConfigId, callback, memErrCallback);
            }

            @Override
            public void setImage(ImageView view, Drawable drawable) {
                sizeEquipmentForDrawable(drawable, equipmentConfigId, callback, memErrCallback);
            }

            @Override
            public void setImageResId(ImageView view, int imageResId) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                EquipmentHelper.this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // A resource id is loaded as a drawable and sized the same way as a fetched image.
                Drawable d = EquipmentHelper.this.activity.getResources().getDrawable(imageResId);
                sizeEquipmentForDrawable(d, equipmentConfigId, callback, memErrCallback);
            }
        });

        contentView.invalidate();
    }

    public Bitmap[] splitBitmap(Bitmap bitmap, int slices) {
        Bitmap[] splitImages = new Bitmap[slices];
        // Integer division drops the rightmost width % slices columns. Example: 1000 px over 3
        // slices gives three 333 px strips and leaves out 1 column.
        int eachSize = bitmap.getWidth() / slices;

        //loop through snipping the bitmap
        for (int i = 0; i < slices; i++)
        {
            splitImages[i] = Bitmap.createBitmap(bitmap, i * eachSize, 0, eachSize, bitmap.getHeight());
        }

        return splitImages;
    }
}
