/*
 * Shows a room full screen from the item map in its launch intent and closes on a single tap. On
 * login it inflates the layout, adds a full-scale DormBattleFragment without the full-screen
 * button, and routes touches on an overlay both to a gesture detector and to the horizontal scroll
 * view.
 */
package ata.squid.pimd.competition;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.pimd.R;

import java.util.HashMap;

public class DormBattleFullScreenActivity extends BaseActivity {
  public static String SOURCE_EQUIPMENT_ITEM_MAP_KEY = "source_equipment_item_map";

  @Injector.InjectView(R.id.vote_view_tappable_overlay)
  View tappableOverlay;
  @Injector.InjectView(R.id.full_dorm_scroll_view)
  HorizontalScrollView fullScreenScrollView;

  private GestureDetector detector;

  public class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A confirmed single tap closes the activity; a drag is not a tap, so scrolling leaves it
      // open.
      finish();
      return true;
    }
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    Intent launchIntent = getIntent();
    @SuppressWarnings("unchecked")
    HashMap<Integer, Integer> equipmentItemMap = (HashMap<Integer, Integer>) launchIntent.getSerializableExtra(SOURCE_EQUIPMENT_ITEM_MAP_KEY);

    setContentView(R.layout.competition_dorm_full_screen);
    detector = new GestureDetector(this, new TapGestureDetector());

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    DormBattleFragment dormBattleFragment = DormBattleFragment.newInstance(equipmentItemMap, true, false);
    fragmentTransaction.replace(R.id.full_screen_dorm, dormBattleFragment, null);
    // commitAllowingStateLoss does not throw if the activity's state was already saved, though the
    // transaction may then be lost on restore.
    fragmentTransaction.commitAllowingStateLoss();

    tappableOverlay.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Each event goes to both the tap detector and the scroll view, and returning true keeps
        // the overlay receiving the whole gesture.
        detector.onTouchEvent(event);
        fullScreenScrollView.onTouchEvent(event);
        return true;
      }
    });
  }
}
