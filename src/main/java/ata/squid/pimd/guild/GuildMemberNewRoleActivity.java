/*
 * Lets a guild manager choose a new role for one guild member, shown as a list with one row per
 * entry of GuildMember.PIMD_ROLES. onLogin reads the member's id, name, role and last login time
 * from the launching Intent and hides the purchase popup. updateProfileView fetches the guild's
 * role info once, copies its used-slot counts into roleSlotsUsed under mapPIMDRoleToClient keys,
 * and only then installs the adapter. Each row's select button sends a role change, an owner
 * transfer or an inactivity kick. Its purchase button raises that role's slot cap through the
 * shared popup. Successful role changes adjust roleSlotsUsed and guildMemberRole in place and
 * return the new role as the activity result.
 */
package ata.squid.pimd.guild;

import static ata.common.ActivityUtils.makeToast;
import static ata.common.ActivityUtils.tr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.Utility;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildRoleInfo;
import ata.squid.core.models.tech_tree.GuildRole;
import ata.squid.core.models.user.GroupMember;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class GuildMemberNewRoleActivity extends BaseGuildActivity implements ActivityNavigator{
	
	ListView listView;
	/**
	 * Last login time from the Intent, -1 when absent; getView subtracts it from
	 * core.getCurrentServerTime() to judge inactivity.
	 */
	long guildMemberLastLoginTime;
	String guildMemberName;
	TextView usernameTextView;
	int guildId;
	int guildMemberId;
	/**
	 * Starts as the role from the Intent (-1 if absent) and is overwritten with the client-mapped
	 * role after each successful change; getView passes it through mapPIMDRoleToClient wherever it
	 * reads it.
	 */
	int guildMemberRole;
	View popup;
	/**
	 * Fetched once per activity instance in updateProfileView, where a non-null value skips the
	 * fetch; it also supplies roleCosts for the purchase popup.
	 */
	GuildRoleInfo roleInfo;
	/**
	 * Used-slot count per client-side role, seeded from roleInfo.usedSlots and then adjusted
	 * locally after role changes instead of being fetched again; getView shows a missing key as 0.
	 */
	private HashMap<Integer, Integer> roleSlotsUsed = new HashMap();
	
	@Override
	public void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_member_new_role);
		setTitle("New Role");
		
		listView = (ListView)findViewById(R.id.list_view);
	}
	
	private void setListViewAdapter() {
		GuildMemberNewRoleAdapter adapter = new GuildMemberNewRoleAdapter(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void updateProfileView(GuildProfile guildProfile) {
		this.guildProfile = guildProfile;
		// Role info is requested only on the first profile update; later updates reuse it and just
		// rebuild the adapter so the rows read the new guildProfile.
		if (roleInfo == null) {
			core.guildManager.getGuildRoleInfo(guildProfile.guild.id, new UICallback<GuildRoleInfo>() {

				@Override
				public void onResult(GuildRoleInfo roleInfo) {
					GuildMemberNewRoleActivity.this.roleInfo = roleInfo;
					// Server keys are remapped to client roles so that getView can look counts up
					// by cellRole.
					for (Integer role : GuildMemberNewRoleActivity.this.roleInfo.usedSlots.keySet()) {
						roleSlotsUsed.put(mapPIMDRoleToClient(role), GuildMemberNewRoleActivity.this.roleInfo.usedSlots.get(role));
					}
					// The adapter is installed only after the counts are copied, so the first
					// rendering already shows used slots.
					setListViewAdapter();
				}
				
			});
		}
		else {
			setListViewAdapter();
		}
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		// Each numeric extra falls back to -1 when the launching Intent did not supply it.
		guildId = getIntent().getIntExtra("guild_id", -1);
		guildMemberId = getIntent().getIntExtra("guild_member_id", -1);
		guildMemberName = getIntent().getStringExtra("guild_member_name");
		guildMemberRole = getIntent().getIntExtra("guild_member_role", -1);
		guildMemberLastLoginTime = getIntent().getLongExtra("guild_member_last_login_time", -1);
		usernameTextView = (TextView)findViewById(R.id.username_text_view);
		usernameTextView.setText(guildMemberName);
		setupPopup();
		// Defaults the result to cancelled; GuildMemberRoleChangeCallBack replaces it with
		// RESULT_OK and the new role once a change succeeds.
		setResult(Activity.RESULT_CANCELED);
	}
	
	/**
	 * handleBackPress and every row's purchase button use the popup field set here.
	 */
	private void setupPopup() {
		popup = findViewById(R.id.popup);
		popup.setVisibility(View.GONE);
		popup.findViewById(R.id.popup_cancel_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				popup.setVisibility(View.GONE);
			}
			
		});
	}
	
	@Override
	public boolean handleBackPress() {
		// Back first closes an open purchase popup and consumes the press; only with the popup
		// hidden does it fall through to the default handling.
		if (popup.getVisibility() == View.VISIBLE) {
			popup.setVisibility(View.GONE);
			return true;
		}
		return super.handleBackPress();
	}
	
	public void onPetsButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);
		showOwnPets(this);
	}
	
	public void onRoomButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);
		showRoom(this);
	} 
	
	/**
	 * Holds no items: getCount returns the fixed role list length and getView builds each row from
	 * GuildMember.PIMD_ROLES[position], so notifyDataSetChanged re-renders every row from the
	 * activity's current fields.
	 */
	public class GuildMemberNewRoleAdapter extends ArrayAdapter {

		public GuildMemberNewRoleAdapter(Context context) {
			super(context, R.layout.guild_member_new_role_cell);
		}

		@Override
		public int getCount() {
			return GuildMember.PIMD_ROLES.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, so the enabled states, visibility and listeners set
			// below start from the layout defaults on every render.
			View v = LayoutInflater.from(GuildMemberNewRoleActivity.this).inflate(R.layout.guild_member_new_role_cell, parent, false);
			TextView titleTextView = v.findViewById(R.id.title);
			TextView descriptionTextView = v.findViewById(R.id.description);
			ImageView roleImageView = v.findViewById(R.id.role_image_view);
			TextView usedSlotsTextView = v.findViewById(R.id.used_slots);
			TextView maxSlotsTextView = v.findViewById(R.id.max_slots);
			LinearLayout maxSlotsFrame = v.findViewById(R.id.max_slots_frame);
			int cellRole = GuildMember.PIMD_ROLES[position];

			// Any exception while filling the row, such as a role absent from the tech tree map,
			// is printed and the partly filled row is still returned.
			try {
				ImmutableMap<Integer, GuildRole> roles = core.techTree.getGuildRoles();
				final String name = roles.get(cellRole).name;
				titleTextView.setText(name);
				int kickTime = GuildMemberNewRoleActivity.this.guildProfile.guild.autoKickTime;
				// The auto-kick note is added only to the guest row and only when the guild has a
				// positive autoKickTime.
				if (cellRole == GuildMemberRole.PIMD_GUEST && kickTime > 0) {
					String message = "Guests can be autokicked after " + Utility.formatDuration(kickTime) + " days of inactivity.";
					descriptionTextView.setText(roles.get(cellRole).description + " " + message);
				}
				else {
					descriptionTextView.setText(roles.get(cellRole).description);
				}
				// The image is looked up under the client-mapped role, while name and description
				// use cellRole directly; getIdentifier returns 0 when no drawable has that name.
				final String imageFileName = roles.get(mapPIMDRoleToClient(cellRole)).image;
				final int imageId = getResources().getIdentifier(imageFileName, "drawable", core.getPackageName());
				roleImageView.setImageResource(imageId);
				String usedSlots = "";
				if (roleSlotsUsed.get(cellRole) != null) {
					usedSlots += String.valueOf(roleSlotsUsed.get(cellRole));
				}
				else
					usedSlots = "0"; 
				final String roleLimit;
				
				// The client role 160 is known to the server as role 3
				int rivalClientRole = 160;
				int rivalServerRole = 3;
				int correctRole;
				if (cellRole == rivalClientRole) {
					correctRole = rivalServerRole;
				}
				else {
					correctRole = cellRole;
				}
				
				// A role with no entry in roleLimit or maxRoleLimit gets "-", which drops the
				// "/limit" suffix or hides the max-slots frame below; for example, 2 used with
				// limit 5 shows "2/5", and with no limit just "2".
				if (GuildMemberNewRoleActivity.this.guildProfile.guild.roleLimit.get(correctRole) != null) {
					roleLimit = "" + String.valueOf(GuildMemberNewRoleActivity.this.guildProfile.guild.roleLimit.get(correctRole));
				}
				else { roleLimit = "-"; }
				
				String maxRoleLimit;
				if (GuildMemberNewRoleActivity.this.guildProfile.guild.maxRoleLimit.get(correctRole) != null) {
					maxRoleLimit = "" + String.valueOf(GuildMemberNewRoleActivity.this.guildProfile.guild.maxRoleLimit.get(correctRole));
				}
				else { maxRoleLimit = "-"; }
				
				if (roleLimit.equals("-")) {
					usedSlotsTextView.setText(usedSlots);
				}
				else {
					usedSlotsTextView.setText(usedSlots + "/" + roleLimit);
				}
				
				if (maxRoleLimit.equals("-")) {
					maxSlotsFrame.setVisibility(View.GONE);
				}
				else {
					maxSlotsFrame.setVisibility(View.VISIBLE);
					maxSlotsTextView.setText(maxRoleLimit);
				}
				
				TextView selectButton = v.findViewById(R.id.select_button);
				TextView purchaseButton = v.findViewById(R.id.purchase_button);
				// The comparison is on strings, so purchase is also disabled when both limits are
				// "-".
				if (roleLimit.equals(maxRoleLimit)) {
					purchaseButton.setEnabled(false);
				}
				
				// Select is disabled when the viewer's mapped role is numerically at or above this
				// row's role, or when used equals the limit, e.g. "5" and "5"; a "-" limit never
				// matches a count.
				if (mapPIMDRoleToClient(GuildMemberNewRoleActivity.this.guildProfile.role) >= cellRole || usedSlots.equals(roleLimit)) {
					selectButton.setEnabled(false);
				}
				
				// An owner viewing the owner row gets select re-enabled, overriding both tests
				// above.
				if (GuildMemberNewRoleActivity.this.guildProfile.role == GuildMemberRole.OWNER && cellRole == GuildMemberRole.OWNER) {
					selectButton.setEnabled(true);
				}
				
				long currentServerTime = core.getCurrentServerTime();
				final long guildMemberInactiveTime = currentServerTime - guildMemberLastLoginTime;
				final String fuzzyInactiveDays = Utility.formatFuzzyDays(guildMemberInactiveTime);
				// Moving to guest a member whose inactivity already exceeds autoKickTime sends an
				// auto-kick request instead of a role change, after a confirmation stating how
				// long they have been inactive; on success the activity finishes.
				if (kickTime > 0 && guildMemberInactiveTime > kickTime && cellRole == GuildMemberRole.PIMD_GUEST) {
					selectButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String confirmationMessageString = "This user has been inactive " + fuzzyInactiveDays + ". If you demote them to guest now, they will be kicked out for inactivity.";
							ActivityUtils.showConfirmationDialog(GuildMemberNewRoleActivity.this, confirmationMessageString, new OnClickListener() {
								@Override
								public void onClick(View view) {
									CharSequence message = tr(R.string.guild_member_manage_kicking);
									ProgressCallback callback = new ProgressCallback<GroupMember>(message) {
										@Override
										public void onResult(GroupMember groupMember) throws RemoteClient.FriendlyException {
											CharSequence successMessage = tr(R.string.guild_member_manage_kicked, guildMemberName);
											makeToast(GuildMemberNewRoleActivity.this, successMessage, Toast.LENGTH_SHORT).show();
											finish();
										}
									};
									core.guildManager.autoKickMember(guildId, guildMemberId, kickTime, callback);							
								}
							});
						}			
					});
				}
				else if (cellRole == GuildMemberRole.OWNER) {
					// The owner row transfers ownership; on success the viewer's own profile role
					// is set to 3 before the shared callback updates counts and the result, and
					// the activity then closes.
					selectButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							CharSequence confirmationMessageString = tr(R.string.guild_member_manage_change_owner_alert);
							ActivityUtils.showConfirmationDialog(GuildMemberNewRoleActivity.this, confirmationMessageString, new OnClickListener() {
								@Override
								public void onClick(View view) {
									CharSequence message = tr(R.string.guild_member_manage_changing_owner);
									CharSequence successMessage = tr(R.string.guild_member_manage_changed_owner);
									core.guildManager.changeGuildOwner(guildId, guildMemberId, 
											new GuildMemberRoleChangeCallBack(message, successMessage) {
										public void onResult(GuildMember groupMember) throws FriendlyException {
											guildProfile.role = 3;
											super.onResult(groupMember);
											finish();
										}
									});
								}
							});					
						}
					});
				}
				else {
					selectButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CharSequence confirmationMessageString;
							// A numerically lower role counts as a promotion: the prompt says
							// promote when the row's role is below the member's mapped current
							// role and demote otherwise.
							if (cellRole < mapPIMDRoleToClient(GuildMemberNewRoleActivity.this.guildMemberRole)) {
								confirmationMessageString = tr(R.string.guild_member_new_role_promote_alert);
							}
							else {
								confirmationMessageString = tr(R.string.guild_member_new_role_demote_alert);
							}
							ActivityUtils.showConfirmationDialog(GuildMemberNewRoleActivity.this, confirmationMessageString, new OnClickListener() {
								@Override
								public void onClick(View view) {
									CharSequence message = tr(R.string.guild_member_manage_changing_role);
									CharSequence successMessage = tr(R.string.guild_member_manage_changed_role);
									
									// The client role 160 is sent to the server as role 3
									int rival = 160;
									int desiredRole = cellRole;
									if (cellRole == rival) {
										desiredRole = 3;
									}
									
									// Unlike the kick and owner paths, the activity stays open
									// here; the callback re-renders the rows, which hides select
									// on the member's new role.
									core.guildManager.setMemberRole(guildId, guildMemberId, desiredRole, new GuildMemberRoleChangeCallBack(message, successMessage));
								}
							});
						}			
					});
				}
				// All rows share one popup, so each click rebinds its icon, title, cost and
				// purchase listener to this row; the cost is read under cellRole, while the cap
				// request sends correctRole.
				purchaseButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popup.setVisibility(View.VISIBLE);						
						((ImageView)popup.findViewById(R.id.popup_icon)).setImageResource(imageId);						
						((TextView)popup.findViewById(R.id.popup_title)).setText(name + " " + tr(R.string.guild_member_role_slot_name));
						((TextView)popup.findViewById(R.id.popup_cost)).setText(Utility.formatDecimal(roleInfo.roleCosts.get(cellRole), true));						
						((TextView)popup.findViewById(R.id.popup_you_have)).setText(Utility.formatDecimal(core.accountStore.getBankAccount().getBalance(), true));
						popup.findViewById(R.id.popup_purchase_button).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								core.guildManager.increaseRoleCap(
										guildProfile.guild.id, 
										correctRole, 
										new UpgradeCapCallBack(
												tr(R.string.guild_member_new_role_upgrading_cap)
										));
								
							}		
						});
					}					
				});
				// Select is hidden on the member's current role row, and on every row when the
				// member's mapped role is numerically at or below the viewer's.
				if (mapPIMDRoleToClient(GuildMemberNewRoleActivity.this.guildMemberRole) != cellRole) {
					int guildMemberRole = mapPIMDRoleToClient(GuildMemberNewRoleActivity.this.guildMemberRole);
					int currentClientRole = mapPIMDRoleToClient(GuildMemberNewRoleActivity.this.guildProfile.role);
					if (guildMemberRole <= currentClientRole) {
						selectButton.setVisibility(View.GONE); 
					}
				}
				else { // Hide selection of the member's current role
					selectButton.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				
			
			// Odd positions get a semi-transparent black background, striping alternate rows.
			if (position % 2 == 1) {
				v.setBackgroundColor(0x88000000);
			}
			return v;
		}
		
		/**
		 * The returned Guild is not read; the re-rendered rows take their limits from
		 * guildProfile.guild.
		 */
		public class UpgradeCapCallBack extends ProgressCallback<Guild> {
			
			public UpgradeCapCallBack(CharSequence message) {
				super(message);
			}

			@Override
			public void onResult(Guild guild) throws FriendlyException {
				GuildMemberNewRoleAdapter.this.notifyDataSetChanged();
				popup.setVisibility(View.GONE);
			}			
		}
		
		public class GuildMemberRoleChangeCallBack extends ProgressCallback<GuildMember> {			
			final CharSequence successMessage;
			public GuildMemberRoleChangeCallBack(CharSequence message, CharSequence successMessage) {
				super(message);
				this.successMessage = successMessage;
			}

			@Override
			public void onResult(GuildMember groupMember) throws FriendlyException {
				// Moves one slot from the member's previous role to the new one. A previous role
				// with no count is seeded with 1 so it drops to 0, and a new role with no count
				// starts at 0 before the increment; for example, {old: 3, new: 1} becomes {old: 2,
				// new: 2}.
				if (roleSlotsUsed.get(mapPIMDRoleToClient(guildMemberRole)) == null) {
					roleSlotsUsed.put(mapPIMDRoleToClient(guildMemberRole), 1);
				}
				roleSlotsUsed.put(mapPIMDRoleToClient(guildMemberRole), roleSlotsUsed.get(mapPIMDRoleToClient(guildMemberRole)) - 1);
				if (roleSlotsUsed.get(mapPIMDRoleToClient(groupMember.role)) == null) {
					roleSlotsUsed.put(mapPIMDRoleToClient(groupMember.role), 0);
				}
				roleSlotsUsed.put(mapPIMDRoleToClient(groupMember.role), roleSlotsUsed.get(mapPIMDRoleToClient(groupMember.role)) + 1);
				guildMemberRole = mapPIMDRoleToClient(groupMember.role);
				if (successMessage != null) {
					makeToast(GuildMemberNewRoleActivity.this, successMessage, Toast.LENGTH_SHORT).show();
				}			
				GuildMemberNewRoleAdapter.this.notifyDataSetChanged();
				
				// Returns the member's new client-mapped role under the same extra key that the
				// launching Intent used.
				Intent intent = new Intent();
				intent.putExtra("guild_member_role", guildMemberRole);
				setResult(Activity.RESULT_OK, intent);
			}			
		}
		
	}

}
