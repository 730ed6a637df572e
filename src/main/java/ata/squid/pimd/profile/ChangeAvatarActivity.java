/*
 * Adds no behaviour of its own to ChangePhotoActivity; the only thing defined here is the shop-tab
 * entry point.
 */
package ata.squid.pimd.profile;

import android.content.Context;
import android.content.Intent;

/**
 * The avatar screen used when the login packet turns the avatar store on
 * (core.avatarStoreV1Enabled): the avatar list of ChangePhotoActivity, which offers the avatars on
 * sale (recommended ones first) beside the owned ones.
 */
public class ChangeAvatarActivity extends ChangePhotoActivity {

    /**
     * Opens the screen on the avatars for sale, which head its list.
     */
    public static void startOnShopTab(Context context) {
        // The intent carries no extras, so the screen opens as ChangePhotoActivity does for a
        // plain intent.
        context.startActivity(new Intent(context, ChangeAvatarActivity.class));
    }
}
