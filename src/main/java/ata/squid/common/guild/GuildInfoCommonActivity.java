/*
 * Shows a guild's description and lets guild admins edit it. updateProfileView restores any saved
 * draft, or else the server description. It then either enables editing with a length limit and a
 * live remaining-count label, or locks the field and hides the edit panel. onPause saves the
 * draft, and onSetGuildInfo sends the text through the guild manager and closes the screen on
 * success.
 */
package ata.squid.common.guild;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;

public class GuildInfoCommonActivity extends BaseGuildActivity {
  protected final int MAX_GUILD_DESCRIPTION = 1000;

  @Injector.InjectView(R.id.guild_info_description) public EditText guildDescription;
  @Injector.InjectView(R.id.guild_info_chars_remained) public TextView charsRemained;

  @Injector.InjectView(R.id.guild_info_edit_panel) public View editPanel;

  @Override
  public void renderContentView() {
    setContentView(R.layout.guild_info);
  }

  @Override
  public void updateProfileView(GuildProfile guildProfile) {
    // A draft saved in onPause takes priority over the server copy, so an unsent edit survives a
    // pause.
    if (!loadEditTextState(guildDescription, "guildDescription")) {
      guildDescription.setText(guildProfile.guild.description);
    }

    // Only roles accepted by canEdit get an enabled field; the remaining count is set before the
    // watcher is added, so it already matches the loaded text.
    if(canEdit()) {
      updateRemaining(guildDescription.getText());
      guildDescription.setEnabled(true);
      guildDescription.setFocusableInTouchMode(true);
      // The length filter caps further typing or pasting at MAX_GUILD_DESCRIPTION characters.
      guildDescription.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_GUILD_DESCRIPTION) });
      guildDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
      guildDescription.requestFocus();
      guildDescription.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          updateRemaining(s);
        }
      });
    } else {
      guildDescription.clearFocus();
      guildDescription.setEnabled(false);
      guildDescription.setFocusableInTouchMode(false);
      editPanel.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    saveEditTextState(guildDescription, "guildDescription");
    super.onPause();
  }

  /**
   * Sends the field's current text for this guild under a progress callback; the screen closes
   * only when the updated Guild comes back.
   */
  public void onSetGuildInfo(View v) {
    core.guildManager.setDescription(guildId, guildDescription.getText()
        .toString(), new BaseActivity.ProgressCallback<Guild>(ActivityUtils.tr(R.string.guild_setting_info)) {
      @Override
      public void onResult(Guild guild) {
        finish();
      }
    });
  }

  /**
   * Remaining characters are the limit minus the current length: 240 typed leaves 760.
   */
  public void updateRemaining(Editable s) {
    charsRemained.setText(ActivityUtils.tr(R.string.input_dialog_chars_remained,
        MAX_GUILD_DESCRIPTION - s.length()));
  }

  /**
   * Editing is allowed only for roles that isGuildAdmin accepts.
   */
  public boolean canEdit() {
    return GuildMember.GuildMemberRole.isGuildAdmin(guildProfile.role);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.alternate_menu, menu);
    return true;
  }
}
