package ata.squid.common.social;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.core.clients.RemoteClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

/**
 * Fetch phone contacts and allows the user to send invites to them via SMS
 */
public class InviteContactsCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.contacts_list)
    private AmazingListView logList;

    @Injector.InjectView(R.id.contacts_empty_view)
    private View emptyView;

    private static class Contact{
        public String name;
        public String number;
        public long id;
        public Bitmap image;
        public boolean loadedImage;
        public int phoneType;
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.contact_name)         public TextView name;
        @Injector.InjectView(R.id.contact_phone_number) public TextView phoneNumber;
        @Injector.InjectView(R.id.contact_avatar)       public ImageView avatar;
    }

    private class ContactAdapter extends AmazingAdapter<ViewHolder,Contact> {

        public ContactAdapter(@Nullable List<Contact> objects) {
            super(InviteContactsCommonActivity.this, R.layout.contacts_list_item, ViewHolder.class, objects);
        }

        @Override
        protected void bindView(int position, Contact object, View view, ViewGroup parent, ViewHolder holder) {
            holder.name.setText(object.name);
            holder.phoneNumber.setText(object.number);

            // The photo is looked up once per contact and cached on the object; with no photo, the
            // shared default bitmap set at load stays in place.
            if(!object.loadedImage) {
                object.loadedImage = true;

                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, object.id);
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                if (input != null)
                    object.image = BitmapFactory.decodeStream(input);
            }

            holder.avatar.setImageBitmap(object.image);
        }

    }

    private List<Contact> filteredContactList = null;

    private static class ContactDedupingComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact o1, Contact o2) {
            // Compare ids
            if(o1.id != o2.id) {
                // Explicit comparison instead of subtraction, so a long difference cannot be
                // truncated or overflow.
                return (o1.id < o2.id ? -1 : 1);
            }

            // Same id, depends on phone type
            if(o1.phoneType != o2.phoneType) {
                // If first type is mobile, it should come first
                if (o1.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    return -1;
                else if (o2.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    return 1;
                else // this just returns based on the enum value
                    return (o1.phoneType < o2.phoneType ? -1 : 1);
            }

            return 0;
        }

    }

    private static class ContactDisplayComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact o1, Contact o2) {
            // Compare name
            if(o1.name != o2.name) {
                // When the names differ, a null name always sorts before a non-null name.
                return (o1.name == null ? -1 : (o2.name == null ? 1 : o1.name.compareTo(o2.name)));
            }

            // Same name, depends on phone type
            if(o1.phoneType != o2.phoneType) {
                // If first type is mobile, it should come first
                if (o1.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    return -1;
                else if (o2.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    return 1;
                else // this just returns based on the enum value
                    return (o1.phoneType < o2.phoneType ? -1 : 1);
            }

            // Same name and phone type, compare phone numbers
            return (o1.number != null ? o1.number.compareTo(o2.number) : -1);
        }

    }

    private enum states {
        RESET, CONSUMING_MOBILE, SKIPPING_TILL_ID_CHANGE
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.contacts_list);

        setTitle(R.string.invite_title);

        Vector<Contact> fullContactList = new Vector<Contact>();
        fullContactList.clear();

        String[] p = { Phone.DATA, Phone.TYPE, Phone.DISPLAY_NAME, Phone.CONTACT_ID };

        // The cursor is managed by the activity, so it is not closed here.
        Cursor phones = managedQuery(Phone.CONTENT_URI,p,null,null,null);

        final int PHONE_INDEX      = phones.getColumnIndex(Phone.DATA);
        final int TYPE_INDEX       = phones.getColumnIndex(Phone.TYPE);
        final int NAME_INDEX       = phones.getColumnIndex(Phone.DISPLAY_NAME);
        final int CONTACT_ID_INDEX = phones.getColumnIndex(Phone.CONTACT_ID);

        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact);

        // An empty cursor leaves the list empty, and the empty view is then shown.
        if (phones.moveToFirst()) {
            while (!phones.isAfterLast()) {
                String name = phones.getString(NAME_INDEX);
                String phone = phones.getString(PHONE_INDEX);
                int type = phones.getInt(TYPE_INDEX);
                // The contact id is read as int and widened to long.
                int id = phones.getInt(CONTACT_ID_INDEX);

                Contact newContact = new Contact();
                newContact.name  = name;
                newContact.number = phone;
                newContact.id = id;
                // All contacts share this one decoded default bitmap until a real photo replaces
                // it.
                newContact.image = defaultImage;
                newContact.loadedImage = false;
                newContact.phoneType = type;

                fullContactList.add(newContact);
                phones.moveToNext();
            }
        }

        // Clean up the contact list:
        //  - If the contact has a mobile type phone number, only keep that number
        //  - If the contact doesn't have a mobile phone number, then remove all but one its numbers
        Collections.sort(fullContactList, new ContactDedupingComparator());

        // Compact the uniques to the front of fullContactList
        // Using a basic state model here
        int insertIndex = 0;
        // The initial value is never compared, since the first row always goes through RESET.
        long lastId = 0;
        states state = states.RESET;
        // The loop compacts in place: insertIndex never passes i, so every set() writes a slot
        // already read. Steps that decrement i re-read the same row in the new state; each such
        // step changes state, so the loop always ends.
        for (int i = 0; i < fullContactList.size(); ++i) {
            Contact curContact = fullContactList.get(i);

            switch(state) {
                case RESET:
                    // Start state, reload the id and check the type
                    lastId = curContact.id;
                    fullContactList.set(insertIndex, curContact);
                    insertIndex++;

                    if(curContact.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        state = states.CONSUMING_MOBILE;
                    } else {
                        state = states.SKIPPING_TILL_ID_CHANGE;
                    }
                    break;

                // Because mobile rows sort first, the first non-mobile row for the same id means
                // no mobile rows remain for it.
                case CONSUMING_MOBILE:
                    // Current id is the same as previous, only want to keep mobile numbers
                    if(lastId != curContact.id) {
                        // Okay this is a new id, restart and try again with this object
                        state = states.RESET;
                        --i;
                    } else if(curContact.phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        fullContactList.set(insertIndex, curContact);
                        insertIndex++;
                    } else {
                        // We've finished pulling all out the mobile numbers, switch state
                        state = states.SKIPPING_TILL_ID_CHANGE;
                        --i;
                    }
                    break;

                // Drops every further row of the current id; for a contact without a mobile number
                // only its lowest-type row was kept.
                case SKIPPING_TILL_ID_CHANGE:
                    if(lastId != curContact.id) {
                        // Okay this is a new id, restart and try again with this object
                        state = states.RESET;
                        --i;
                    }
                    break;
            }
        }

        // Now fullContactList has unique objects from 0 to insertIndex
        // Will create a sublist between the two indexes as our final list
        filteredContactList = fullContactList.subList(0, insertIndex);

        // Sort... again
        Collections.sort(filteredContactList, new ContactDisplayComparator());

        ContactAdapter adapter = new ContactAdapter(filteredContactList);
        logList.setAdapter(adapter);

        // The empty view is shown only when no contact rows remain.
        if(!adapter.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        logList.setItemsCanFocus(false);

        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                core.metricsManager.pingEvent("send_invite-v1");

                // position indexes filteredContactList directly, so the adapter's rows must match that
                // list's display order.
                Contact curContact = filteredContactList.get(position);

                // Bring up the sms editor
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // The SMS composer is addressed through this MIME type plus the "address" and
                // "sms_body" extras.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", curContact.number);

                String message = ActivityUtils.tr(R.string.invite_sms_message,
                        core.accountStore.getPlayer().username)
                        .toString();
                sendIntent.putExtra("sms_body",  message);

                try {
                    startActivity(sendIntent);
                } catch(ActivityNotFoundException e) {
                    ActivityUtils.showAlertDialog(InviteContactsCommonActivity.this,
                            getString(R.string.invite_contacts_no_sms));
                }
            }
        });
    }
}
