/*
 * Lets a moderator pick a reason from a list and, after confirming, ask the moderator manager to
 * clear a user's status, warn them, or disable their messaging; the result code tells the caller
 * which succeeded. onLogin reads the intent extras, builds a list header with the offender's name,
 * original message and private notes, and fills the reason list. It takes the reasons from the
 * cached quick messages for the action, or fetches them from the server. Reasons shown are the
 * keys of commentsMap, and the value under the chosen key is the reason detail sent with the
 * request.
 */
package ata.squid.common.moderator;

import android.app.ActivityManager;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.managers.ModeratorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * ModeratorCommentCommonActivity lets a moderator pick a reason and clear a status,
 * warn a user or disable a user's messaging.
 */
public class ModeratorCommentCommonActivity extends BaseActivity {

  @Injector.InjectView(R.id.moderator_comment_reload_button)
  protected View reloadButton;
  @Injector.InjectView(R.id.moderator_comment_submit_button)
  protected View submitButton;
  @Injector.InjectView(R.id.moderator_comment_warn_submit_button)
  protected View warnButton;
  @Injector.InjectView(R.id.moderator_comment_list)
  protected ListView listView;
  /**
   * Keys of commentsMap in its key iteration order; ReasonAdapter reads this list, so it must be
   * set before an adapter is attached.
   */
  private List<String> comments;
  /**
   * Taken from the intent, then suffixed with the location type in onLogin when one is given.
   */
  private String action;

  private Map<String, String> commentsMap;

  private String originalLocationType;
  private int originalLocationId;

  private int targetUserId;
  /**
   * Left null when the intent has no chat_region extra, so a missing region differs from region 0.
   */
  private Integer chatRegion;

  private String originalMessage;
  /**
   * Codes passed to setResult once the matching request succeeds.
   */
  public static int RESULT_CLEAR_STATUS = 3;
  public static int RESULT_DISABLE_MESSAGING = 4;
  public static int RESULT_SENT_WARNING = 5;

  private String offenderUsername;

  protected TextView username;
  protected ViewGroup usernameContainer;
  protected TextView message;
  protected ViewGroup messageContainer;
  protected EditText privateNotes;
  protected ViewGroup privateNotesContainer;

  private void loadQuickMessages() {
    // Reload is disabled while a request is running; a failure turns it back on, and a success
    // keeps it off after installing a fresh adapter.
    reloadButton.setEnabled(false);
    core.moderatorManager.getMessages(action, new ProgressCallback<Map<String, String>>(ActivityUtils.tr(R.string.moderator_loading_comments), true) {
      @Override
      public void onFailure(RemoteClient.Failure failure) {
        super.onFailure(failure);
        reloadButton.setEnabled(true);
      }
      @Override
      public void onResult(Map<String, String> result) throws ModelException {
        //when we receive results, populate the comments member variable, then use that to populate the UI
        commentsMap = result;
        comments = new ArrayList<String>(commentsMap.keySet());
        ReasonAdapter reasonAdapter = new ReasonAdapter();
        listView.setAdapter(reasonAdapter);
        reloadButton.setEnabled(false);
      }
    });
  }

  //handle presses on the submit and warn buttons
  private void submitModeratorAction(final boolean warn) {

    //first, check whether a reason has been selected
    int position = listView.getCheckedItemPosition() + listView.getHeaderViewsCount();
    // No reason chosen: tell the moderator and send nothing.
    if (listView.getCheckedItemPosition() == AdapterView.INVALID_POSITION) {
      ActivityUtils.makeToast(this, R.string.moderator_select_reason, Toast.LENGTH_LONG).show();
      return;
    }

    String selectedComment = (String) (listView.getAdapter().getItem(position));
    //look up the reason detail for the selected comment
    final String reasonDetail = commentsMap.get(selectedComment);

    int title;
    int message;

    //display dialogue prompting the moderator to confirm their action
    if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) { //inform user that status is about to be cleared
      title = R.string.view_profile_moderator_comment_confirm_clear_desc;
      message = R.string.view_profile_moderator_comment_confirm_clear_status;

      ActivityUtils.showConfirmationDialog(
              ModeratorCommentCommonActivity.this,
              ActivityUtils.tr(title), message, new View.OnClickListener() {
                @Override public void onClick(View view) {
                  // Under automated monkey testing the confirmation does nothing, so no moderation
                  // request is sent.
                  if (ActivityManager.isUserAMonkey()) {
                    return;
                  }

                  core.moderatorManager.clearStatus(targetUserId, reasonDetail, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_clearing_status)) {
                    @Override
                    public void onResult(Void result) throws RemoteClient.FriendlyException {
                      // The result code is set before finish so the calling activity receives it.
                      setResult(RESULT_CLEAR_STATUS);
                      finish();
                    }
                  });
                }
    });

    } else {
      // The warn flag picks both the dialog wording and which manager call is made on
      // confirmation.
      if (warn) {
        title = R.string.view_profile_moderator_comment_confirm_warning_desc;
        message = R.string.view_profile_moderator_comment_confirm_warning_msg;
      } else {
        title = R.string.view_profile_moderator_comment_confirm_disable_desc;
        message = R.string.view_profile_moderator_comment_confirm_disable_msg;
      }

      ActivityUtils.showConfirmationDialog(ModeratorCommentCommonActivity.this, ActivityUtils.tr(title), message, new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (ActivityManager.isUserAMonkey()) {
            return;
          }

          if (warn) {
            // Private notes are read when the moderator confirms, not when the button was pressed.
            core.moderatorManager.warnUserMessaging(targetUserId, reasonDetail, privateNotes.getText().toString(), originalLocationType, originalLocationId, originalMessage, chatRegion, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_sending_warning)) {
              @Override
              public void onResult(Void result) throws RemoteClient.FriendlyException {
                setResult(RESULT_SENT_WARNING);
                finish();
              }
            });
          } else {
            core.moderatorManager.disableUserMessaging(targetUserId, reasonDetail, privateNotes.getText().toString(), originalLocationType, originalLocationId, originalMessage, chatRegion, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_disabling_messaging)) {
              @Override
              public void onResult(Void result) throws RemoteClient.FriendlyException {
                setResult(RESULT_DISABLE_MESSAGING);
                finish();
              }
            });
          }
        }
      });
    }
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    //set the view
    setContentViewWithChatShell(R.layout.moderator_comment);

    setTitle(R.string.moderator_comment_title);
    //parse activity intent parameters
    targetUserId = getIntent().getExtras().getInt("target_user_id");
    //parse this separately since we'll evaluate it differently for different actions
    action = getIntent().getExtras().getString("action");
    originalLocationType = getIntent().getExtras().getString("original_location_type");
    originalLocationId = getIntent().getExtras().getInt("original_location_id");
    originalMessage = getIntent().getExtras().getString("original_message");
    offenderUsername = getIntent().getExtras().getString("offender_username");
    if (getIntent().getExtras().containsKey("chat_region")) {
      chatRegion = getIntent().getExtras().getInt("chat_region");
    }

    //when an original location type is given, pull the action specific to it
    if (originalLocationType != null) {
      // Example: action "a" with location type "b" becomes "a_b", which selects the quick messages
      // and branches below.
      action += "_" + originalLocationType;
    }

    // The header is inflated without a parent and attached only by addHeaderView.
    View header = getLayoutInflater().inflate(R.layout.moderator_comment_header, null);

    //set up GUI elements from the header view
    usernameContainer = (ViewGroup) header.findViewById(R.id.moderator_comment_username_container);
    username = (TextView) header.findViewById(R.id.moderator_comment_username);
    messageContainer = (ViewGroup) header.findViewById(R.id.moderator_comment_message_container);
    message = (TextView) header.findViewById(R.id.moderator_comment_message);
    privateNotesContainer = (ViewGroup) header.findViewById(R.id.moderator_comment_private_notes_container);
    privateNotes = (EditText) header.findViewById(R.id.moderator_comment_private_notes);

    // The header is added before any adapter is set, which older platform versions require.
    listView.addHeaderView(header);

    //check whether we have quick messages for the current action
    Map<String, String> quickMessages = core.moderatorMessagesStore.getQuickMessagesForAction(action);
    // Cached quick messages are used directly; only without them is a server fetch made.
    if (quickMessages != null) {
      commentsMap = quickMessages;
      comments = new ArrayList<String>(commentsMap.keySet());
      ReasonAdapter reasonAdapter = new ReasonAdapter();
      listView.setAdapter(reasonAdapter);
    } else {
      //otherwise, we will need to fetch them
      loadQuickMessages();
    }

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the adapter-relative index that submitModeratorAction and ReasonAdapter.getView
        // both rely on.
        listView.setItemChecked(position - listView.getHeaderViewsCount(), true);
      }
    });

    submitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitModeratorAction(false);
      }
    });

    warnButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitModeratorAction(true);
      }
    });

    // Reload starts enabled; a successful fetch disables it again.
    reloadButton.setEnabled(true);
    reloadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        loadQuickMessages();
      }
    });

    //show or hide the username depending on if we have one
    if (offenderUsername != null) {
      usernameContainer.setVisibility(View.VISIBLE);
      username.setText(offenderUsername);
    } else {
      usernameContainer.setVisibility(View.GONE);
    }

    //show or hide the message depending on if we have one
    if (originalMessage != null) {
      messageContainer.setVisibility(View.VISIBLE);
      message.setText(originalMessage);
    } else {
      messageContainer.setVisibility(View.GONE);
    }

    //hide notes box for clear status
    privateNotesContainer.setVisibility(View.VISIBLE);
    if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) {
      privateNotesContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Serves the reason keys in comments. Observer registration is ignored, so new data is shown by
   * installing a new adapter, as loadQuickMessages does.
   */
  public class ReasonAdapter extends BaseAdapter {
    private ReasonAdapter() {
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public int getCount() {
      return comments.size();
    }

    @Override
    public String getItem(int position) {
      return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
      // All ids are 0 and not stable, so rows are found by position, never by id.
      return 0;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      // A recycled row is reused; otherwise a new one is inflated.
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.moderator_comment_item, viewGroup, false);
      }
      // Highlights the row whose adapter position matches the stored checked index, and hides the
      // highlight on reused rows that are not checked.
      if (listView.getCheckedItemPosition() == position) {
        view.findViewById(R.id.moderator_comment_active_background).setVisibility(View.VISIBLE);
      } else {
        view.findViewById(R.id.moderator_comment_active_background).setVisibility(View.GONE);
      }

      ((TextView) view.findViewById(R.id.moderator_comment_item_name)).setText(getItem(position));

      return view;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean isEmpty() {
      // Reports non-empty even when comments is empty, so the list never switches to an empty
      // view.
      return false;
    }
  }
}
