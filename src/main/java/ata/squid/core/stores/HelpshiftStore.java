/*
 * Wraps the unread help-message count in LiveData and mirrors every change to Observable
 * observers, so both lifecycle-aware and plain observers hear about it.
 */
package ata.squid.core.stores;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Observable;

public class HelpshiftStore extends Observable {
    private MutableLiveData<Integer> unreadMessageCount;

    public HelpshiftStore() {
        unreadMessageCount = new MutableLiveData<>(0);
        // LiveData allows observeForever only on the main thread, so this store must be
        // constructed there.
        unreadMessageCount.observeForever(new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                setChanged();
                notifyObservers();
            }
        });
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount.getValue();
    }

    public void observeUnreadMessageCount(LifecycleOwner owner, Observer<Integer> observer) {
        unreadMessageCount.observe(owner, observer);
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        // postValue hands the change to the main thread, so getUnreadMessageCount may still return
        // the old value right after this call.
        this.unreadMessageCount.postValue(unreadMessageCount);
    }
}
