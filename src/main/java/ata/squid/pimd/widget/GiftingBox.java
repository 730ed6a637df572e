/*
 * Frame layout that shows the image of a recent gift, or a no-items placeholder when there is
 * none, and opens the send-gift screen for a given user when tapped. Every constructor inflates
 * gift_box into this view through doSetup, which must run before setGift because setGift uses the
 * views it finds. The list overload reduces the list to its first gift, or null, and passes it to
 * the single-gift overload.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.RecentGift;
import ata.squid.pimd.R;
import ata.squid.pimd.social.SendGiftActivity;

import java.util.List;

public class GiftingBox extends FrameLayout {
  Context context;
  View noItems;
  ImageView itemImage;

  public void doSetup(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.gift_box, this, true);
    noItems = findViewById(R.id.gift_box_no_items_container);
    itemImage = (ImageView) findViewById(R.id.gift_box_gift_image);
  }

  public void setGift(List<RecentGift> gifts, final int userId, String from) {
    RecentGift gift;
    // A null list and an empty list both lead to the placeholder.
    if (gifts == null || gifts.size() == 0) {
      gift = null;
    } else {
      gift = gifts.get(0);
    }

    setGift(gift, userId, from);
  }

  public void setGift(final RecentGift gift, final int userId, final String from) {
    if (gift == null) {
      itemImage.setVisibility(GONE);
      noItems.setVisibility(VISIBLE);
    } else {
      // The item image is loaded into itemImage through the application's shared media store,
      // keyed by the gift's item id.
      SquidApplication.sharedApplication.mediaStore.fetchItemImage(gift.itemId, true, itemImage);
      itemImage.setVisibility(VISIBLE);
      noItems.setVisibility(GONE);
    }

    // The listener is replaced on each call, so a tap always targets the userId from the latest
    // setGift; it is set even when there is no gift.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(context, SendGiftActivity.class);
        // SendGiftActivity receives the recipient under "to_user_id".
        intent.putExtra("to_user_id", userId);
        context.startActivity(intent);
      }
    });
  }

  public GiftingBox(Context context) {
    super(context);
    doSetup(context);
  }

  public GiftingBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    doSetup(context);
  }

  public GiftingBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    doSetup(context);
  }
}
