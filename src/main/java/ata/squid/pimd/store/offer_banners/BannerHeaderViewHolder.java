/*
 * ViewHolder that only wraps its item view; it looks up no child views and binds no data.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BannerHeaderViewHolder extends RecyclerView.ViewHolder {

    public BannerHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
