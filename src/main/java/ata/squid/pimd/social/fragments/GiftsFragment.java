/*
 * Shows the player's incoming gift requests as a list with per-row accept, hide and follow
 * actions, plus a button that accepts every gift at once. On resume it creates a placeholder
 * GiftRequestList, subscribes giftsChanged to it and socialStoreChanged to the social store, and
 * calls both observers directly so the screen reflects the current state at once. giftsChanged
 * chooses between a no-results adapter and a reused GiftAdapter. socialStoreChanged either appends
 * a pushed gift or reloads from the server when the request count changes. The observers and the
 * row and button handlers all change the shared gifts list and then refresh the list view.
 */
package ata.squid.pimd.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.GiftRequest;
import ata.squid.core.models.social.GiftRequestList;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.SocialStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GiftsFragment extends BaseSocialFragment {

    public static final String TAG = GiftsFragment.class.getCanonicalName();

    @Injector.InjectView(R.id.gifting_list_view)
    ModelListView giftListView;
    @Injector.InjectView(R.id.social_gifting_accept_all)
    View acceptAllButton;
    /**
     * Replaced with a new placeholder on every onResume; the observers and the row click handlers
     * read this field when they run, so they act on whichever instance is current.
     */
    private GiftRequestList gifts;
    /**
     * Created on the first non-empty update and reused after that; it can stay set while the
     * no-results adapter is attached, which is why giftsChanged checks which adapter the list view
     * holds.
     */
    private GiftAdapter giftsAdapter;

    /**
     * User ids followed from this screen while the fragment lives, so bindView can disable a row's
     * follow button without waiting for req.isFollowed to come back from a reload; entries are
     * never removed.
     */
    private HashSet<Integer> usersFollowed = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_gifts_fragment, container, false);
    }

    @Override
    public void onResume() {
        // Just create an empty placeholder to show the loading icon while loading.
        try {
            // Assigned before super.onResume and before the observers are attached; if creation
            // throws, the error is only logged and gifts keeps its earlier value.
            gifts = GiftRequestList.getPlaceholder(GiftRequestList.class, 0);
        } catch (RemoteClient.FriendlyException e) {
            DebugLog.e(TAG, "Failed to initialize GiftRequestList", e);
        }

        super.onResume();

        // Watch for changes to gifts and show the current list.
        observe(gifts, giftsChanged);
        // Called directly with a null extra so the list view is filled from the current state on
        // resume.
        giftsChanged.onUpdate(gifts, null);

        // Watch for changes to the social store and reload gifts when the request count changes.
        SocialStore socialStore = core.socialStore;
        observe(socialStore, socialStoreChanged);
        // A null extra skips the pushed-gift branch, so this call only compares the counts and
        // sets the accept-all button's enabled state.
        socialStoreChanged.onUpdate(socialStore, null);

        // The listener is set again on every resume; it only forwards to acceptAllGifts.
        acceptAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptAllGifts(v);
            }
        });
    }

    @Override
    public void onTabAppear() {
        super.onTabAppear();
        // Reloads on every tab appearance; the result reaches the screen through giftsChanged.
        gifts.loadFromServer();
    }

    @Override
    public void onTabDisappear() {
        super.onTabDisappear();
    }

    private ObserverFragment.Observes<GiftRequestList> giftsChanged = new BaseFragment.BaseObserves<GiftRequestList>() {
        @Override
        public void onUpdate(GiftRequestList values, Object extra) {
            // Updates that come through this observer are serialized on the list view object, so
            // adapter swaps don't interleave.
            synchronized (giftListView) {
                giftListView.update(gifts);

                // No adapter is chosen until the list reports it is presentable, so a loading
                // placeholder leaves the current adapter in place.
                if (gifts.isPresentable()) {
                    // An empty list swaps in a no-results adapter but keeps giftsAdapter, so a
                    // later non-empty update can reuse it.
                    if (gifts.array.isEmpty()) {
                        NoResultsAdapter noresults = new NoResultsAdapter(getActivity(), getString(R.string.social_gifts_no_gifts));
                        giftListView.setAdapter(noresults);
                    } else {
                        if (giftsAdapter != null) {
                            giftsAdapter.updateContents(gifts.array);
                            // Re-attaching is needed after an empty period, when the no-results
                            // adapter is still on the list view although giftsAdapter exists.
                            if (giftListView.getAdapter() != giftsAdapter)
                                giftListView.setAdapter(giftsAdapter);
                        } else {
                            giftsAdapter = new GiftAdapter(gifts.array);
                            giftListView.setAdapter(giftsAdapter);
                        }
                    }
                }
            }
        }
    };

    private ObserverFragment.Observes<SocialStore> socialStoreChanged = new BaseFragment.BaseObserves<SocialStore>() {
        @Override
        public void onUpdate(SocialStore values, Object extra) {
            // extra carries a map when the store pushes a single gift request; the direct call
            // from onResume passes null.
            HashMap<String, Object> map = (HashMap<String, Object>) extra;
            if (map != null && map.containsKey("gift_request")) {
                GiftRequest request = new GiftRequest();
                try {
                    // If parsing throws, the add is never reached, so the list is left unchanged
                    // and the error is only printed.
                    request.loadFromJSON((JSONObject) map.get("gift_request"));
                    gifts.array.add(request);
                    gifts.loadedSuccessfully();
                } catch (ModelException e) {
                    e.printStackTrace();
                }
            } else if (values.giftRequestCount != values.prevGiftRequestCount) {
                // Skips the reload while the list is still a placeholder or already loading, so a
                // count change during a load doesn't start a second request; for example, a change
                // from 3 to 4 on an idle, loaded list triggers one loadFromServer.
                if (gifts != null && !gifts.isPlaceholder() && !gifts.isLoading())
                    gifts.loadFromServer();
            }

            // Runs on both branches: the button is enabled only while the store's count is above
            // zero.
            acceptAllButton.setEnabled(values.giftRequestCount > 0);
        }
    };

    /**
     * Binds each GiftRequest to a gift_list_item row through a GiftHolder; it is built from
     * gifts.array and later fed new contents by giftsChanged.
     */
    private class GiftAdapter extends Injector.InjectorAdapter<GiftHolder, GiftRequest> {
        private List<GiftRequest> giftRequests;
        public GiftAdapter(List<GiftRequest> giftRequests) {
            super(getActivity(), R.layout.gift_list_item, GiftHolder.class, giftRequests);
            this.giftRequests = giftRequests;
        }

        public List<GiftRequest> getGiftRequests() {
            return giftRequests;
        }

        protected void bindView(int position, final GiftRequest req, View convertView, ViewGroup parent, GiftHolder holder) {
            if (req.isFriend) {
                holder.onlineIcon.setVisibility(View.VISIBLE);
                // Only friends show a status icon; an isOnline value of 2 picks the online icon
                // and every other value the offline one.
                if (req.isOnline == 2)
                    holder.onlineIcon.setImageResource(R.drawable.status_online);
                else
                    holder.onlineIcon.setImageResource(R.drawable.status_offline);
            } else {
                holder.onlineIcon.setVisibility(View.INVISIBLE);
            }

            holder.username.setText(Emoji.convertImageEmojiIfNeeded(req.username));
            holder.username.setUserId(req.userId);
            // Rows are recycled, so the default avatar is set first; otherwise an earlier row's
            // image could show while the fetch runs or when userData is null.
            holder.avatar.setImageResource(R.drawable.avatar_unknown_thumbnail);
            if (req.userData != null) {
                core.mediaStore.fetchAvatarImage(req.userData, true, holder.avatar);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(getActivity(), req.userId);
                    }
                });
            } else {
                // Cleared so a recycled row doesn't open the profile of the user it showed before.
                holder.avatar.setOnClickListener(null);
            }

            if (!req.isFriend) {
                holder.followButton.setVisibility(View.VISIBLE);
                // The button is disabled when the request says the sender is already followed or
                // the user was followed from this screen.
                if (!req.isFollowed && !usersFollowed.contains(req.userId)) {
                    holder.followButton.setEnabled(true);
                    holder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recorded and redrawn before the request is sent, so the button
                            // disables at once; the id stays recorded whatever the request's
                            // outcome.
                            usersFollowed.add(req.userId);
                            notifyDataSetChanged();
                            core.relationshipManager.addRelationship(req.userId,
                                    getBaseActivity().new ProgressCallback<Relationship>(ActivityUtils.tr(R.string.view_profile_following)) {
                                @Override
                                protected void onResult(Relationship result) {
                                    ActivityUtils.makeToast(getActivity(),
                                            ActivityUtils.tr(R.string.view_profile_follow_confirmation, req.username),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                } else {
                    holder.followButton.setEnabled(false);
                }
            } else {
                holder.followButton.setVisibility(View.INVISIBLE);
            }

            // The item's name and image are looked up in the local tech tree by the request's
            // itemId.
            Item item = core.techTree.getItem(req.itemId);
            holder.itemName.setText(ActivityUtils.tr(R.string.gift_item_you_got_a, item.name));
            core.mediaStore.fetchItemImage(item.id, false, holder.itemImage);

            // An empty message is replaced by a fallback text that names the sender.
            if (req.message.equals(""))
                holder.message.setText(ActivityUtils.tr(R.string.social_gift_empty_message, req.username));
            else
                holder.message.setText(Emoji.convertImageEmojiIfNeeded(req.message));

            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.giftManager.acceptGiftById(req.giftId,
                            getBaseActivity().new ProgressCallback<PlayerItem>(getString(R.string.social_gifts_accepting_gifts)) {
                                @Override
                                protected void onResult(PlayerItem result) throws RemoteClient.FriendlyException {
                                    // Removes only the first entry whose giftId matches, then
                                    // giftsChanged redraws the list, switching to the no-results
                                    // adapter when that was the last gift.
                                    for (Iterator<GiftRequest> iter = gifts.array.iterator(); iter.hasNext();) {
                                        if (iter.next().giftId == req.giftId) {
                                            iter.remove();
                                            break;
                                        }
                                    }
                                    giftsChanged.onUpdate(gifts, null);
                                }
                            });
                }
            });

            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.giftManager.rejectGiftById(req.giftId,
                            getBaseActivity().new ProgressCallback<Void>(getString(R.string.social_gifts_hiding)) {
                                @Override
                                protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                    for (Iterator<GiftRequest> iter = gifts.array.iterator(); iter.hasNext();) {
                                        if (iter.next().giftId == req.giftId) {
                                            iter.remove();
                                            break;
                                        }
                                    }
                                    // Only tells the adapter its data changed and does not run
                                    // giftsChanged.
                                    if (giftsAdapter != null)
                                        giftsAdapter.notifyDataSetChanged();
                                }
                            });
                }
            });
        }
    }

    /**
     * Bound to the accept-all button in onResume; after the server accepts, the local list is
     * cleared and the adapter notified so the rows vanish while the reload runs.
     */
    public void acceptAllGifts(View v) {
        core.giftManager.acceptAllGifts(getBaseActivity().new ProgressCallback<ImmutableList<PlayerItem>>(getString(R.string.social_gifts_accepting_gifts)) {
            @Override
            protected void onResult(ImmutableList<PlayerItem> items) throws RemoteClient.FriendlyException {
                if (gifts.array != null)
                    gifts.array.clear();
                gifts.loadFromServer();
                if (giftsAdapter != null)
                    giftsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fields are filled by Injector from the views of each gift_list_item row.
     */
    public static class GiftHolder {
        @Injector.InjectView(R.id.gift_item_avatar) ImageView avatar;
        @Injector.InjectView(R.id.gift_item_username) UserNameTextView username;
        @Injector.InjectView(R.id.gift_item_message) TextView message;
        @Injector.InjectView(R.id.gift_item_name) TextView itemName;
        @Injector.InjectView(R.id.gift_item_image) ImageView itemImage;
        @Injector.InjectView(R.id.gift_item_accept) View acceptButton;
        @Injector.InjectView(R.id.gift_item_hide) View hideButton;
        @Injector.InjectView(R.id.gift_item_online_icon) ImageView onlineIcon;
        @Injector.InjectView(R.id.gift_item_follow) View followButton;
    }
}
