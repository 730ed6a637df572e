/*
 * Keeps a set of followed usernames behind synchronized methods, plus a flag telling whether the
 * full list has been cached; adds, removes and caching notify observers, while uncaching clears
 * the set without notifying.
 */
package ata.squid.core.stores;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

public class RelationshipStore extends Observable {
    HashSet<String> followedUserNames = new HashSet<String>();
    boolean cached = false;

    public synchronized void addFollowedUsername(String username) {
        followedUserNames.add(username);
        setChanged();
        notifyObservers();
    }

    /**
     * Copies into the caller's set while holding the lock, so callers never iterate the live
     * internal set while another thread changes it.
     */
    public synchronized void addFollowedUsernamesToSet(Set<String> set) {
        set.addAll(followedUserNames);
    }

    public synchronized void cacheFollowedUsernames(ImmutableList<String> list) {
        followedUserNames.addAll(list);
        cached = true;
        setChanged();
        notifyObservers();
    }

    public synchronized boolean isFollowedUsernamesCached() {
        return cached;
    }

    public synchronized void removeFollowedUsername(String username) {
        followedUserNames.remove(username);
        setChanged();
        notifyObservers();
    }

    public synchronized void uncacheFollowedUsernames() {
        followedUserNames.clear();
        cached = false;
    }
}
