/*
 * Runs the guild war status screen. Each profile update recomputes the war state, builds a new
 * panel controller when the kind of state changes, refreshes that panel and sets the state label
 * image. A one-second Timer, started on the first profile update and cancelled in onStop, posts
 * countdown refreshes to the main thread; when a countdown reaches zero the profile is reloaded
 * from the server. Subclasses supply the concrete panel through createWarStateController, and the
 * inner controllers draw peace, challenge (with acceptance votes), incoming and active war from
 * guildProfile.guild's war or warRequest. Action handlers confirm through a dialog before calling
 * guildManager, or open the declare and roster screens.
 */
package ata.squid.common.guild;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.panel.WarOpponentPanelViewController;
import ata.squid.common.guild.panel.WarStatsPanelController;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarRequest;
import ata.squid.core.models.player.GuildInfo;

import com.safedk.android.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract because the panel for each war state comes from createWarStateController, which
 * subclasses implement.
 */
public abstract class GuildWarStateCommonActivity extends BaseGuildActivity {
	
	/**
	 * Container given to each new panel controller as its parent; it is emptied when the kind of
	 * war state changes.
	 */
	@Injector.InjectView(R.id.war_state_details)
	public ViewGroup warStateDetails;
		
	/**
	 * Last computed state, null until the first updateWarState or after resetContent; comparing it
	 * with the new value decides whether the panel is rebuilt.
	 */
	protected GuildProfile.GuildWarState warState;

	/**
	 * Set at login from the account store and 0 until then; updateChallengeSummary compares
	 * request guild ids against it to choose the wording.
	 */
	private int ownGuildId = 0;
	
	/**
	 * Null while no countdown runs; resetTimer only creates a timer when this is null, so repeated
	 * profile updates never stack timers, and onStop nulls it again.
	 */
	private Timer warTimer = null;
	
	@Injector.InjectView(R.id.war_state_label)
	public ImageView warStateLabel;
	
	@Override
	public void renderContentView() {
		// Clearing state before the layout is set means the next updateWarState sees a null
		// warState and builds a fresh panel for the new views.
		resetContent();
		setContentViewWithChatShell(R.layout.guild_war_state);
		setTitle("War Status");
	}
	
	public void resetContent() {
		warState = null;
		currentActiveController = null;
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		// The own guild id is stored before the superclass login handling runs.
		ownGuildId = core.accountStore.getGuildInfo().guildId;
		super.onLogin();
	}
	
	/**
	 * Rebuilds the panel only when there was no previous state or its kind differs. For example,
	 * CHALLENGE to WAR clears warStateDetails and creates a war panel, while CHALLENGE to
	 * CHALLENGE keeps the same controller and only calls update on it.
	 */
	public void updateWarState() {
		// Keep the previous state so the kind can be compared after recomputing.
		GuildProfile.GuildWarState state = warState;
		warState = GuildProfile.GuildWarState.getWarStateOf(guildProfile.guild);
		
		if (state == null || state.warState != warState.warState) {
			// Old views are removed only if a panel existed; on the first build there is nothing
			// to clear.
			if (currentActiveController != null) {
				warStateDetails.removeAllViews();
			}
			// The result is null-checked below, so a subclass may return null for a state it does
			// not show.
			currentActiveController = createWarStateController(warState, warStateDetails);
		}
		
		if (currentActiveController != null) {
			currentActiveController.update();
		}
		
		updateWarStateLabel();
	}
	
	/**
	 * Needs warState to be non-null, which updateWarState ensures by setting it first; PEACE and
	 * any value not listed get the peace label.
	 */
	public void updateWarStateLabel() {
		switch(warState.warState) {
			case WAR:
				warStateLabel.setImageResource(R.drawable.guild_war_label);
				break;
			case INCOMING:
				warStateLabel.setImageResource(R.drawable.guild_war_incoming_label);
				break;
			case CHALLENGE:
				warStateLabel.setImageResource(R.drawable.guild_challenge_label);
				break;	
			case PEACE:
			default:
				warStateLabel.setImageResource(R.drawable.guild_peace_label);
				break;	
		}
	}
	
	@Override
	public void updateProfileView(GuildProfile data) {
		// Reads the guildProfile field rather than the data argument.
		updateWarState();
		// Started after the panel exists, so the first tick, which runs with no delay, already has
		// a controller to update.
		resetTimer();
	}

	/**
	 * Only starts a timer when none is running; it ticks every 1000 ms from the start. An
	 * IllegalStateException from scheduling is logged instead of thrown.
	 */
	public void resetTimer() {
		try {
			if (warTimer==null) {
				warTimer = new Timer();
				warTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 0,
						1000);
			}
		} catch (IllegalStateException e) {
			DebugLog.d(getTag(), e.getMessage());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The timer is cancelled, its cancelled tasks are purged and the field is cleared, so the
		// next profile update after a restart starts a new one.
		if (warTimer!=null) {
			warTimer.cancel();
			warTimer.purge();
			warTimer=null;
		}
	}
	
	/**
	 * Opens the declare screen for the guild shown here, passed as "guild_id".
	 */
	public void onDeclareWar(View v) {
		Intent i = ActivityUtils.appIntent(GuildWarDeclareCommonActivity.class);
		i.putExtra("guild_id", guildId);
		startActivityLogged(this, i);
	}
	
	public void onJoinWar(View v) {	
		// Returns silently when there is no current war to join.
		if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.war == null) {
			return;
		}
		
		String confirm = getString(R.string.guild_war_join_confirm);
		String progress = getString(R.string.guild_war_joining);
	
		ActivityUtils.showConfirmationDialog(this, confirm, 
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The war is read again when the user confirms, so the id is whatever the profile
				// holds at that moment.
				GuildWar war = guildProfile.guild.war;
				core.guildManager.joinWar(war.id, 
						new NoOpProgressCallback<>(progress));
			}
		});
	}
	
	/**
	 * Unlike join, accept and reject, a successful forfeit reloads the profile from the server.
	 */
	public void onForfeitWar(View v) {
		if (guildProfile == null || guildProfile.guild==null || guildProfile.guild.war == null) {
			return;
		}
		
		String confirm = getString(R.string.guild_war_surrender_confirm);
		String progress = getString(R.string.guild_war_surrendering);
	
		ActivityUtils.showConfirmationDialog(this, confirm, 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guild and war ids are read at confirm time, not when the dialog opens.
					final Guild g = guildProfile.guild;
					core.guildManager.forfeitWar(g.id, g.war.id, 
						new BaseActivity.ProgressCallback<Void>(progress) {
							@Override
							public void onResult(Void result) throws RemoteClient.FriendlyException {
								guildProfile.loadFromServer();
							}
						});
					}
			});
	}
	
	public void onAcceptChallenge(View v) {
		// Challenge actions check warRequest instead of war, since a challenge exists before any
		// war.
		if (guildProfile == null || guildProfile.guild == null 
				|| guildProfile.guild.warRequest == null) {
			return;
		}
		String confirm = getString(R.string.guild_war_vote_confirm);
		String progress = getString(R.string.guild_war_accepting);
	
		ActivityUtils.showConfirmationDialog(this, confirm, 
			new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The request is read again at confirm time.
							GuildWarRequest r = guildProfile.guild.warRequest;
							core.guildManager.acceptWarRequest(r.id, 
									new NoOpProgressCallback<>(progress));				
						}	
			});
	}
	
	/**
	 * Mirrors onAcceptChallenge, but sends a rejection for the current request id.
	 */
	public void onRejectChallenge(View v) {
		if (guildProfile == null || guildProfile.guild == null
				|| guildProfile.guild.warRequest == null) {
			return;
		}
		
		String confirm = getString(R.string.guild_war_reject_confirm);
		String progress = getString(R.string.guild_war_rejecting);
	
		ActivityUtils.showConfirmationDialog(GuildWarStateCommonActivity.this, confirm, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GuildWarRequest r = guildProfile.guild.warRequest;
							core.guildManager.rejectWarRequest(r.id, new NoOpProgressCallback<>(progress));	
						}
					});
	}
	
	/**
	 * Opens member stats for the requesting guild within the current war, with attacking allowed
	 * and only active members listed.
	 */
	public void onViewRequestingGuildRoster(View v) {
		Intent i = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
		i.putExtra("guild_id", guildProfile.guild.war.requestingGuildId);
		i.putExtra("war_id", guildProfile.guild.war.id);
		i.putExtra("allow_attack", true);
		i.putExtra("active_only", true);
		startActivityLogged(this, i);
	}
	
	/**
	 * Same as the requesting roster, but for the accepting guild of the current war.
	 */
	public void onViewAcceptingGuildRoster(View v) {
		Intent i = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
		i.putExtra("guild_id", guildProfile.guild.war.acceptingGuildId);
		i.putExtra("war_id", guildProfile.guild.war.id);
		i.putExtra("allow_attack", true);
		i.putExtra("active_only", true);
		startActivityLogged(this, i);
	}
	
	/**
	 * Base for the panel shown in warStateDetails; update is called on every updateWarState,
	 * whether or not the panel was just built.
	 */
	public abstract class WarStatePanelController extends Injector.InjectorViewController {
		public WarStatePanelController(ViewGroup parent,
				int layoutId, Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, layoutId, controllerClass);			
		}
		
		public abstract void update();
	}
	
	/**
	 * Called only when the kind of war state changes, with warStateDetails as the parent.
	 */
	public abstract WarStatePanelController createWarStateController(
			GuildProfile.GuildWarState warState, ViewGroup parent);
	
	/**
	 * Shared by updateWarState and the countdown task; the task reads it only inside a post to the
	 * main looper.
	 */
	private WarStatePanelController currentActiveController = null;
	
	/**
	 * Runs on the Timer's own thread, so view work is posted to the main looper; only non-peace
	 * panels have a countdown to refresh.
	 */
	public class UpdateCountDownTask extends TimerTask {
		@Override
		public void run() {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (currentActiveController instanceof NonPeacePanelController) {
						((NonPeacePanelController) currentActiveController).updateCountDown();
					}		
				}
			});
		}
	}
	
	/**
	 * Fills the options strip with roster lock, start time and war duration.
	 */
	public class WarOptionPanelViewController extends Injector.InjectorViewController {
		@Injector.InjectView(R.id.war_option_roster)
		public TextView warOptionRoster;
		
		@Injector.InjectView(R.id.war_option_begins)
		public TextView warOptionBegins;
		
		@Injector.InjectView(R.id.war_option_duration)
		public TextView warOptionDuration;
		
		/**
		 * True by default and changed only by showOptions; it decides whether updateWithWar writes
		 * roster text or hides the row.
		 */
		private boolean showRosterLocked = true;
		
		public WarOptionPanelViewController(View parent) {
			super(parent, WarOptionPanelViewController.class);
		}
		
		/**
		 * Roster row: locked and shown gives the locked text, shown but not locked gives the
		 * unlocked text, otherwise the row is hidden. The start value is startDate minus server
		 * now, e.g. 5000 - 3800 = 1200, negative once the war has begun; both durations are cast
		 * to int before formatting.
		 */
		public void updateWithWar(GuildWar war) {
			if (war.lockRoster && showRosterLocked) {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			} else if (showRosterLocked){
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_unlocked));
			} else {
				warOptionRoster.setVisibility(View.GONE);
			}
			
			long nowTime = core.getCurrentServerTime();
			
			// Measured from the current server time, so the value shrinks on each call.
			long warTime = war.startDate - nowTime;	
			warOptionBegins.setText(ActivityUtils.tr(R.string.guild_war_option_starts_in, Utility.formatDuration((int)warTime)));
			
			long durationTime = war.endDate - war.startDate;
			warOptionDuration.setText(ActivityUtils.tr(R.string.guild_war_option_duration,Utility.formatDuration((int)durationTime)));		
		}
		
		/**
		 * Unlike updateWithWar, the roster row is never hidden here: with showRosterLocked false
		 * it gets the unlocked text. The start time is not set.
		 */
		public void updateWithWarRequest(GuildWarRequest warRequest) {
			if (warRequest.lockRoster && showRosterLocked) {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			} else {
				warOptionRoster.setText(ActivityUtils.tr(R.string.guild_war_option_roster_unlocked));
			}		
			
			long durationTime = warRequest.endDate - warRequest.startDate;
			warOptionDuration.setText(ActivityUtils.tr(R.string.guild_war_option_duration,Utility.formatDuration((int)durationTime)));
		}
		
		/**
		 * A null text leaves the current roster text unchanged.
		 */
		public void updateRosterLockInfo(CharSequence text) {
			if (text != null) {
				warOptionRoster.setText(text);
			}
		}
		
		/**
		 * Stores the roster flag for later updateWith calls and sets visibility of the duration,
		 * roster and start rows.
		 */
		public void showOptions(boolean showDuration, boolean showRosterLocked, boolean showBegins) {
			this.showRosterLocked = showRosterLocked;
			
			if (showDuration) {
				warOptionDuration.setVisibility(View.VISIBLE);
			} else {
				warOptionDuration.setVisibility(View.GONE);
			}
			
			if (showRosterLocked) {
				warOptionRoster.setVisibility(View.VISIBLE);
			} else {
				warOptionRoster.setVisibility(View.GONE);
			}
			
			if (showBegins) {
				warOptionBegins.setVisibility(View.VISIBLE);
			} else {
				warOptionBegins.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows a title and a remaining-time value formatted by Utility.formatHHMMSS.
	 */
	public class WarTimerPanelViewController extends Injector.InjectorViewController {
		@Injector.InjectView(R.id.war_timer_title_label)
		public TextView warTimerTitleLabel;
		
		@Injector.InjectView(R.id.war_timer_label)
		public TextView warTimerLabel;
		
		public WarTimerPanelViewController(View parent) {
			super(parent, WarTimerPanelViewController.class);
		}
		
		/**
		 * NonPeacePanelController clamps diff to zero or more before calling this.
		 */
		public void updateTimer(long diff) {
			warTimerLabel.setText(Utility.formatHHMMSS(diff));
		}
		
		public void updateTimerTitleLabel(CharSequence text) {
			warTimerTitleLabel.setText(text);
		}
	}
	
	/**
	 * Shows up to three acceptance vote slots for a challenge, a vote total and the accept/reject
	 * choice.
	 */
	public class WarVotePanelController extends Injector.InjectorViewController {
		@Injector.InjectView(R.id.war_your_vote_panel)
		public View warYourVotePanel;
		@Injector.InjectView(R.id.war_challenge_decision)
		public View warChallengeDecision;
		
		@Injector.InjectView(R.id.war_your_vote_label)
		public TextView warYourVoteLabel;
			
		@Injector.InjectView(R.id.war_challenge_accept)
		public View warChallengeAcceptButton;
		
		@Injector.InjectView(R.id.war_challenge_reject)
		public View warChallengeRejectButton;
		
		@Injector.InjectView(R.id.war_vote_progress)
		public ProgressBar warVoteProgress;
		
		@Injector.InjectView(R.id.war_vote_progress_label)
		public TextView warVoteProgressLabe;
		
		@Injector.InjectView(R.id.war_vote_panel1)
		public View warVotePanel1;
		@Injector.InjectView(R.id.war_vote_avatar1)
		public ImageView warVoteAvatar1;
		@Injector.InjectView(R.id.war_vote_label1)
		public TextView warVoteLabel1;
		
		@Injector.InjectView(R.id.war_vote_panel2)
		public View warVotePanel2;
		@Injector.InjectView(R.id.war_vote_avatar2)
		public ImageView warVoteAvatar2;
		@Injector.InjectView(R.id.war_vote_label2)
		public TextView warVoteLabel2;
		
		@Injector.InjectView(R.id.war_vote_panel3)
		public View warVotePanel3;
		@Injector.InjectView(R.id.war_vote_avatar3)
		public ImageView warVoteAvatar3;
		@Injector.InjectView(R.id.war_vote_label3)
		public TextView warVoteLabel3;
		
		public WarVotePanelController(View parent) {
			super(parent, WarVotePanelController.class);
		}
		
		public WarVotePanelController(ViewGroup parent,
				Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, controllerClass);
		}
		
		/**
		 * A null username marks a slot that has no vote yet.
		 */
		public CharSequence formatVoteUserLabel(String username) {
			if (username == null) {
				return ActivityUtils.tr(R.string.guild_war_challenge_no_vote);
			} else {
				return ActivityUtils.tr(R.string.guild_war_challenge_vote_accept, username);
			}					
		}
		
		/**
		 * Each filled slot counts one vote toward the total.
		 */
		public int getVoteCount(String username) {
			return (username == null)?0:1;
		}
		
		public int getVoteAvatar(String username) {
			if (username == null) {
				return R.drawable.guild_avatar_vote_unconfirmed;
			} else {
				return R.drawable.guild_avatar_vote_confirm;
			}	
		}
		
		/**
		 * Builds the vote display. For example, with acceptingVotesRequired 2, username1 set and
		 * username2 null, slots 1 and 2 show, slot 3 stays hidden, totalVotes is 1 and the label
		 * reads "1/2 votes". A required count above 3 still shows three slots but sets the
		 * progress maximum to the full count.
		 */
		public void updateWithWarRequest(GuildWarRequest warRequest) {
			int totalVotes = 0;
			
			boolean userVoted = false;
			
			if (GuildMember.GuildMemberRole.canRunWar(guildProfile.role)) {
				warYourVotePanel.setVisibility(View.VISIBLE);
				
				// This check looks at all three user ids, whatever the required count; only
				// members who can run the war see the "your vote" panel.
				if (ownUserId == warRequest.acceptingUserId1 ||
						ownUserId == warRequest.acceptingUserId2 ||
						ownUserId == warRequest.acceptingUserId3) {
					warYourVoteLabel.setText(R.string.guild_war_already_voted);
				} else {
					warYourVoteLabel.setText(R.string.guild_war_vote_not_admin);
				}
			} else {
				warYourVotePanel.setVisibility(View.GONE);
			}
			
			// Every slot is hidden first, so slots shown for an earlier request with a higher
			// required count do not stay visible.
			warVotePanel1.setVisibility(View.GONE);
			warVotePanel2.setVisibility(View.GONE);
			warVotePanel3.setVisibility(View.GONE);
			
			if (warRequest.acceptingVotesRequired > 0) {
				warVotePanel1.setVisibility(View.VISIBLE);		
				warVoteAvatar1.setImageResource(getVoteAvatar(warRequest.acceptingUsername1));
				warVoteLabel1.setText(formatVoteUserLabel(warRequest.acceptingUsername1));
				totalVotes+=getVoteCount(warRequest.acceptingUsername1);
				
				// userVoted is only set from slots that are shown, unlike the label check above.
				if (!userVoted && warRequest.acceptingUserId1 == ownUserId) {
					userVoted = true;
				}
			}
			
			if (warRequest.acceptingVotesRequired > 1) {
				warVotePanel2.setVisibility(View.VISIBLE);		
				warVoteAvatar2.setImageResource(getVoteAvatar(warRequest.acceptingUsername2));
				warVoteLabel2.setText(formatVoteUserLabel(warRequest.acceptingUsername2));
				totalVotes+=getVoteCount(warRequest.acceptingUsername2);
				
				if (!userVoted && warRequest.acceptingUserId2 == ownUserId) {
					userVoted = true;
				}
			}
			
			if (warRequest.acceptingVotesRequired > 2) {
				warVotePanel3.setVisibility(View.VISIBLE);		
				warVoteAvatar3.setImageResource(getVoteAvatar(warRequest.acceptingUsername3));
				warVoteLabel3.setText(formatVoteUserLabel(warRequest.acceptingUsername3));
				totalVotes+=getVoteCount(warRequest.acceptingUsername3);
				
				if (!userVoted && warRequest.acceptingUserId3 == ownUserId) {
					userVoted = true;
				}
			}
			
			// The progress bar is allowed to be null; the text label below is set either way.
			if (warVoteProgress != null) {
				warVoteProgress.setMax(warRequest.acceptingVotesRequired);
				warVoteProgress.setProgress(totalVotes);
			}
			
			String label = totalVotes + "/" + warRequest.acceptingVotesRequired + " votes";
			warVoteProgressLabe.setText(label);		
			// The accept and reject buttons show only for members who can run the war and whose id
			// is not in a shown slot.
			if (!userVoted &&  GuildMember.GuildMemberRole.canRunWar(guildProfile.role)) {
				warChallengeDecision.setVisibility(View.VISIBLE);
			} else {
				warChallengeDecision.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Peace panel with the declare button; it hides itself whenever the state is known and is not
	 * PEACE.
	 */
	public abstract class WarPeacePanelController extends WarStatePanelController {
		@Injector.InjectView(R.id.war_declare_button)
		public View warDeclareButton;
		
		public WarPeacePanelController(ViewGroup parent, 
				Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, R.layout.guild_war_state_peace, controllerClass);
		}
		
		@Override
		public void update() {
			// A null warState is treated as peace, so the panel stays visible.
			if (warState != null && warState.warState != GuildProfile.GuildWarState.WarState.PEACE) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				
				// The declare button and rating change are only for viewers whose role is not a
				// member of this guild.
				if (GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
					warDeclareButton.setVisibility(View.GONE);
				} else {
					warDeclareButton.setVisibility(View.VISIBLE);
					updateWarRatingChange();
				}
			}
		}
		
		/**
		 * Empty hook that subclasses may override to show the rating change next to the declare
		 * button.
		 */
		public void updateWarRatingChange() {}
	}
	
	/**
	 * Shared by the challenge, incoming and war panels: a join button, an opponents panel, an
	 * options strip and a countdown to targetStateEndDate.
	 */
	public abstract class NonPeacePanelController extends WarStatePanelController {
		@Injector.InjectView(R.id.war_join_button)
		public View warJoinButton;
		
		@Injector.InjectView(R.id.war_countdown_panel)
		public View countDownPanel;
		
		@Injector.InjectView(R.id.war_opponents_panel)
		public View warOpponentsPanel;
		
		@Injector.InjectView(R.id.war_option_panel)
		public View warOptionPanel;
		
		@Injector.InjectView(R.id.war_option_roster)
		public TextView warOptionRoster;
		
		@Injector.InjectView(R.id.war_option_duration)
		public TextView warOptionDuration;
		
		/**
		 * Set by each subclass constructor to when the current state ends (request expiry, war
		 * start or war end) in server time; 0 until then.
		 */
		protected long targetStateEndDate = 0;
		
		protected WarTimerPanelViewController warTimerController = null;
		protected WarOpponentPanelViewController opponentController = null;	
		protected WarOptionPanelViewController optionController = null;
		
		public NonPeacePanelController(ViewGroup parent, 
			int layout, Class<? extends Injector.InjectorViewController> controllerClass) {
			// The sub-controllers are built from views injected by the super constructor, so this
			// call must come first.
			super(parent, layout, controllerClass);
			
			warTimerController = new WarTimerPanelViewController(countDownPanel);
			opponentController = new WarOpponentPanelViewController(warOpponentsPanel);
			optionController = new WarOptionPanelViewController(warOptionPanel);
		}
		
		@Override
		public void update() {		
			// The countdown is refreshed here as well as on each timer tick, so it is current as
			// soon as the panel is updated.
			updateJoinButton();
			updateOpponents();
			updateCountDown();
			
			view.setVisibility(View.VISIBLE);
		}
		
		public void updateJoinButton() {
			// The join button may be null; then nothing is changed.
			if (warJoinButton == null) {
				return;
			}
			
			//Non-members cannnot join this war
			if (!GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
				warJoinButton.setVisibility(View.GONE);
				return;
			}
			
			GuildInfo g = guildProfile.guildInfo;
			if (g == null) {
				warJoinButton.setVisibility(View.GONE);
				return;
			}
			
			// Only warState values 3 and 2 change the button; any other value leaves its
			// visibility as it was.
			if (g.warState == 3) {
				warJoinButton.setVisibility(View.GONE);
			} else if (g.warState == 2) {
				warJoinButton.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Remaining time is the end date minus server now. For example, an end of 1000 and a now
		 * of 1003 give -3, which requests a reload from the server and shows 0; each tick that
		 * finds the time elapsed requests another reload.
		 */
		public void updateCountDown() {
			long tto = core.getCurrentServerTime();
			long currentTime = targetStateEndDate - tto;
			
			if (currentTime <= 0) {
				guildProfile.loadFromServer();
				currentTime = 0;
			}

			warTimerController.updateTimer(currentTime);
		}
		
		/**
		 * A current war takes precedence over a pending request; with neither, the opponents panel
		 * is left unchanged.
		 */
		public void updateOpponents() {
			GuildWar war = guildProfile.guild.war;
			if (war != null) {
				opponentController.updateWithWar(war);
			} else {
				GuildWarRequest warRequest = guildProfile.guild.warRequest;
				if (warRequest != null) {
					opponentController.updateWithWarRequest(warRequest);
				}
			}	
		}
	}
	
	/**
	 * Challenge panel; the constructor needs guild.warRequest to be non-null, since it reads the
	 * expiry and options from it.
	 */
	public abstract class WarChallengePanelController extends NonPeacePanelController {	
		@Injector.InjectView(R.id.war_vote_panel)
		public View warVotePanel;
		
		@Injector.InjectView(R.id.war_challenge_summary)
		public TextView warChallengeSummary;
		
		private WarVotePanelController votePanelController = null;
		
		public WarChallengePanelController(ViewGroup parent,
				Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, R.layout.guild_war_state_challenge, controllerClass);
			
			votePanelController = new WarVotePanelController(warVotePanel);
			
			GuildWarRequest warRequest = guildProfile.guild.warRequest;
			
			// The countdown runs to the request's expiry.
			targetStateEndDate = warRequest.expireDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_choose_in));
			
			// This roster text is replaced by updateWithWarRequest below, which writes the locked
			// or unlocked text since the row is shown.
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_will_lock));
			optionController.showOptions(true, true, true);
			optionController.updateWithWarRequest(warRequest);
		}
		
		@Override
		public void update() {
			// Join button, opponents and countdown come from the superclass first, then the votes
			// and summary.
			super.update();
			
			updateVotePanel();
			updateChallengeSummary();
		}
		
		/**
		 * Picks the wording by viewpoint: our guild accepting uses the second person with the
		 * requester's name, our guild requesting uses the first person with the accepter's name,
		 * anything else the third person with both. With ownGuildId still 0, neither id matches
		 * unless one is 0.
		 */
		public void updateChallengeSummary() {
			GuildWarRequest r = guildProfile.guild.warRequest;
			
			if ( r.acceptingGuildId == ownGuildId ) {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_second_person, r.requestingGuildName));
			} else if (r.requestingGuildId == ownGuildId) {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_first_person, r.acceptingGuildName));
			} else {
				warChallengeSummary.setText(ActivityUtils.tr(R.string.guild_war_challenge_third_person, 
						r.requestingGuildName, r.acceptingGuildName));
			}
		}
		
		public void updateVotePanel() {
			Guild g = guildProfile.guild;
			
			// Votes are hidden when the displayed guild issued the challenge; any other guild sees
			// the vote panel.
			if (g.warRequest.requestingGuildId == g.id) {
				warVotePanel.setVisibility(View.GONE);
			} else {
				warVotePanel.setVisibility(View.VISIBLE);
				// The controller is created again if it is missing, so the vote panel can always
				// be filled.
				if (votePanelController == null) {
					votePanelController = new WarVotePanelController(warVotePanel);
				}
			
				votePanelController.updateWithWarRequest(guildProfile.guild.warRequest);
			}	
		}
	}
	
	/**
	 * Active war panel: stats, forfeit control and roster buttons, with a countdown to the war's
	 * end.
	 */
	public abstract class WarPanelController extends NonPeacePanelController {
		@Injector.InjectView(R.id.war_forfeit_panel)
		public View warForfeitPanel;
		@Injector.InjectView(R.id.war_forfeit_button)
		public View warForfeitButton;
		
		@Injector.InjectView(R.id.war_requesting_guild_roster)
		public View requestingGuildRoster;
		@Injector.InjectView(R.id.war_accepting_guild_roster)
		public View acceptingGuildRoster;
		
		private WarStatsPanelController warStatsPanelController = null;
		
		@Injector.InjectView(R.id.war_stats_panel)
		public View warStatsPanel;
		
		public WarPanelController(ViewGroup parent, 
			Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, R.layout.guild_war_state_war, controllerClass);
			
			// The stats controller gets the activity itself as well as its view.
			warStatsPanelController = new WarStatsPanelController(
					GuildWarStateCommonActivity.this, 
					warStatsPanel);
			
			GuildWar war = guildProfile.guild.war;
			targetStateEndDate = war.endDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_ends_in).toString());
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_locked));
			optionController.updateWithWar(war);
			// Only the duration row is shown, since a running war needs no roster or start
			// information.
			optionController.showOptions(true, false, false);
		}
		
		@Override
		public void update() {
			super.update();
			updateWarStats();
			updateForfeit();
		}
		
		public void updateWarStats() {
			Guild g = guildProfile.guild;
			warStatsPanelController.updateWithWar(g.war);
		}
		
		public void updateForfeit() {	
			// The forfeit panel shows only for roles that can run the war and only while the state
			// is WAR.
			if (!GuildMember.GuildMemberRole.canRunWar(guildProfile.role) || 
				(warState==null || warState.warState!=GuildProfile.GuildWarState.WarState.WAR)) {
				warForfeitPanel.setVisibility(View.GONE);
				return;
			}
			
			warForfeitPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Panel for a war that is set but not yet started; the countdown runs to the start date, so
	 * the start row is hidden and the roster and duration rows are shown.
	 */
	public abstract class WarIncomingPanelController extends NonPeacePanelController {
		public WarIncomingPanelController(ViewGroup parent, 
				Class<? extends Injector.InjectorViewController> controllerClass) {
			super(parent, R.layout.guild_war_state_war_incoming, controllerClass);
			
			GuildWar war = guildProfile.guild.war;
			targetStateEndDate = war.startDate;
			warTimerController.updateTimerTitleLabel(ActivityUtils.tr(R.string.guild_war_starts_in));
			optionController.updateRosterLockInfo(ActivityUtils.tr(R.string.guild_war_option_roster_will_lock));
			optionController.showOptions(true, true, false);
			optionController.updateWithWar(war);
		}
	}
	
	/**
	 * Writes a fixed log line, does nothing for a null intent, and otherwise starts the activity
	 * through the given context.
	 */
	public static void startActivityLogged(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
