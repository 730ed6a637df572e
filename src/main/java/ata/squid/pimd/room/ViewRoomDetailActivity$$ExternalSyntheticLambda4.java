/*
 * A click listener that passes each click and its view to one of five static
 * ViewRoomDetailActivity methods. The integer given to the constructor picks the method, so one
 * class serves several buttons.
 */
package ata.squid.pimd.room;

import android.view.View;

public final /* synthetic */ class ViewRoomDetailActivity$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ViewRoomDetailActivity f$0;

    public /* synthetic */ ViewRoomDetailActivity$$ExternalSyntheticLambda4(
            ViewRoomDetailActivity viewRoomDetailActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = viewRoomDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 3 each select one method. Any other value, including negatives, goes to the
        // default method.
        switch (this.$r8$classId) {
            case 0:
                ViewRoomDetailActivity.$r8$lambda$3PcqNPwI4bNc3cE5_hu_rQEZv6U(this.f$0, view);
                return;
            case 1:
                ViewRoomDetailActivity.$r8$lambda$y4rK3_i6Ie8VQjXpQmovKDlKabw(this.f$0, view);
                return;
            case 2:
                ViewRoomDetailActivity.$r8$lambda$l4QYYxWydzBX8x3zlQDJcX0AdGg(this.f$0, view);
                return;
            case 3:
                ViewRoomDetailActivity.$r8$lambda$AUJhswSY50rRiiCys6VoAUDfbY0(this.f$0, view);
                return;
            default:
                ViewRoomDetailActivity.$r8$lambda$O2ZrkgUswxbV7Wlfl8UjkXiEWUY(this.f$0, view);
                return;
        }
    }
}
