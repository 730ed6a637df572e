/*
 * A TextView that opens a guild's profile screen when tapped, but only once a nonzero guild id is
 * set. setGuildId stores the id and attaches or detaches the view as its own click listener.
 * onClick resets the application's activity count, then starts the profile intent through a
 * logging helper that skips null intents.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.application.SquidApplication;

import com.safedk.android.utils.Logger;

public class GuildNameTextView extends TextView implements View.OnClickListener {

  protected int guildId = 0;

  public GuildNameTextView(Context context) {
    super(context);
  }

  @Override
  public void onClick(View view) {
    Context context = getContext();
    ((SquidApplication) context.getApplicationContext()).resetActivityCount();
    startActivityLogged(context,
        GuildProfileCommonActivity.viewProfile(context, guildId));
  }

  public void setGuildId(int id) {
    guildId = id;
    // Zero means no guild, so the listener is cleared and onClick can only run with a nonzero id.
    setOnClickListener(id == 0 ? null : this);
  }
  public GuildNameTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public GuildNameTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public static void startActivityLogged(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    // A null intent is dropped instead of being passed to startActivity.
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }
}
