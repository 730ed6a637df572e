/*
 * A FrameLayout for one tappable room slot, whose pin, "new" badge, lock marker and unlock price
 * are set by updatePin from the slot's state. An owned slot clears the pin image and badge.
 * Otherwise the pin is either the pricetag drawable or a numbered pin drawable found by name.
 * updatePinLockedState then shows the lock and price only for locked slots that are not owned.
 * onFinishInflate keeps a reference to the tutorial arrow child, and the layout must contain every
 * child id looked up here.
 */
package ata.squid.pimd.room;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class RoomTappableArea extends FrameLayout {

    /**
     * Assigned in onFinishInflate, and null before then or when the layout has no tutorial_arrow
     * view.
     */
    public ImageView tutorialArrow;

    public RoomTappableArea(Context context) {
        super(context);
    }

    public RoomTappableArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomTappableArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void updatePin(int pinNumber, boolean isPricetag, boolean isNew, boolean isOwned, boolean isLocked, int lockPriceId, int lockPriceAmt) {
        // Ownership overrides the other flags. Only the lock update still runs, and it hides the
        // lock because isOwned is true.
        if (isOwned) {
            ((ImageView) findViewById(R.id.room_tap_pin)).setImageDrawable(null);
            findViewById(R.id.room_badge_container).setVisibility(GONE);
            updatePinLockedState(isOwned, isLocked, lockPriceId, lockPriceAmt);
            return;
        }

        if (isPricetag) {
            ((ImageView) findViewById(R.id.room_tap_pin)).setImageResource(R.drawable.room_icon_pricetag);
        } else {
            // For example, pinNumber 3 with isNew true looks up "room_pin_new_3", and with isNew
            // false it looks up "room_pin_3".
            String pinName = "room_pin_" + (isNew ? "new_" : "") + Integer.toString(pinNumber);
            int pinid = SquidApplication.sharedApplication.getResources().getIdentifier(pinName, "drawable",
                    SquidApplication.sharedApplication.getPackageName());

            // When no drawable matches, the pin keeps its previous image. A missing pin view
            // returns early and skips the badge and lock updates.
            if (pinid != 0) {
                ImageView iv = ((ImageView) findViewById(R.id.room_tap_pin));
                if (iv == null) {
                    return;
                }
                iv.setImageResource(pinid);
            }
        }
        // For unowned slots the badge is visible exactly when isNew is true.
        if (!isNew) {
            findViewById(R.id.room_badge_container).setVisibility(GONE);
        } else {
            findViewById(R.id.room_badge_container).setVisibility(VISIBLE);
        }

        updatePinLockedState(isOwned, isLocked, lockPriceId, lockPriceAmt);
    }

    // Shows the lock and unlock price only for slots that are locked and not owned
    private void updatePinLockedState(boolean isOwned, boolean isLocked, int lockPriceId, int lockPriceAmt) {
        if (isLocked && !isOwned) {
            ((TextView) findViewById(R.id.multi_dorm_rooms_new_furniture_slot_cost)).setText(Integer.toString(lockPriceAmt));
            ImageView priceIcon = findViewById(R.id.multi_dorm_rooms_new_furniture_slot_price_icon);
            // The icon is the image of the item lockPriceId in the application's tech tree, loaded
            // through its media store.
            SquidApplication.sharedApplication.mediaStore
                    .fetchItemImage(SquidApplication.sharedApplication.techTree.getItem(lockPriceId).getImageId(), false, priceIcon);
            findViewById(R.id.room_slot_lock).setVisibility(VISIBLE);
            findViewById(R.id.room_slot_unlock_price).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.room_slot_lock).setVisibility(GONE);
            findViewById(R.id.room_slot_unlock_price).setVisibility(GONE);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        tutorialArrow = (ImageView) findViewById(R.id.tutorial_arrow);
    }
}
