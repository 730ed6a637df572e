/*
 * Shows the details of one item picked as a gift and sends it with an optional message. onLogin
 * reads the item id, recipient id and regift flag from the launching intent, then fills the image,
 * name, description, stats and level from core.techTree. A text watcher calls updateTextCounter on
 * every edit; that method keeps the counter and the enabled state of the send button in step with
 * the length limit. The send button passes the message to core.giftManager, and only a successful
 * result changes the activity result to RESULT_SENT before closing.
 */
package ata.squid.pimd.social;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.StatImageView;

public class SendGiftDetailActivity extends BaseActivity {
    /**
     * Upper bound on message length. Longer text is not cut off; updateTextCounter instead turns
     * the counter red and disables sending.
     */
    static final int MAX_MESSAGE_LENGTH = 90;

    /**
     * Result codes reported back to the launching screen: RESULT_NONE unless the gift call
     * succeeds, RESULT_SENT after it does.
     */
    static final int RESULT_NONE = 0;
    static final int RESULT_SENT = 1;


    @Injector.InjectView(R.id.send_gift_detail_item_image)
    ImageView itemImage;

    @Injector.InjectView(R.id.send_gift_detail_item_description)
    TextView itemDescription;

    @Injector.InjectView(R.id.strength_text)
    private StatImageView strengthStat;

    @Injector.InjectView(R.id.intelligence_text)
    private StatImageView intelligenceStat;

    @Injector.InjectView(R.id.equipment_stat_container)
    LinearLayout equipmentStatContainer;

    @Injector.InjectView(R.id.send_gift_detail_item_level)
    TextView itemLevel;

    @Injector.InjectView(R.id.send_gift_detail_item_name)
    TextView itemName;

    @Injector.InjectView(R.id.send_gift_detail_message)
    EditText message;

    @Injector.InjectView(R.id.send_gift_detail_characters_left)
    TextView charactersLeft;

    @Injector.InjectView(R.id.send_gift_detail_send)
    Button sendButton;

    /**
     * Shows the current length against the limit and decides whether sending is allowed. For
     * example, 90 characters stay green and enabled, while 91 turn the counter red and disable the
     * button.
     */
    private void updateTextCounter() {
        charactersLeft.setText(ActivityUtils.tr(
                R.string.send_gift_detail_characters_left,
                Integer.toString(message.length()),
                Integer.toString(MAX_MESSAGE_LENGTH)));

        if (message.length() > MAX_MESSAGE_LENGTH) {
            charactersLeft.setTextColor(Color.RED);
            sendButton.setEnabled(false);

        } else {
            charactersLeft.setTextColor(getResources().getColor(R.color.swamp_green));
            sendButton.setEnabled(true);
        }
    }
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.send_gift_detail);
        // Sets the default result so that leaving without sending reports RESULT_NONE.
        setResult(RESULT_NONE);

        // Runs once before the watcher is attached, so the counter and button reflect the initial
        // text.
        updateTextCounter();

        // A missing extra falls back to -1 for the ids and to false for regift.
        final int itemId = getIntent().getIntExtra("item_id", -1);
        final int toUserId = getIntent().getIntExtra("to_user_id", -1);
        final boolean regift = getIntent().getBooleanExtra("regift", false);

        Item item = core.techTree.getItem(itemId);
        if (item.getType() != Item.Type.EQUIPMENT) {
            core.mediaStore.fetchItemImage(item.id, false, itemImage);
        } else {
            // For equipment, the image is fetched by baseId when one is set, and by the item's own
            // id otherwise.
            core.mediaStore.fetchItemImage(item.baseId != null ? item.baseId : item.id, false, itemImage);
        }

        itemName.setText(item.name);
        itemDescription.setText(item.getDescription());

        // The stat row is hidden if either stat is zero, and the description then gets 5 lines
        // instead of 3. For example, attack 12 with spyAttack 0 hides both stats.
        if (item.attack == 0 || item.spyAttack == 0) {
            equipmentStatContainer.setVisibility(View.GONE);
            itemDescription.setMaxLines(5);
        } else {
            // Each stat is cast to int and prefixed with "+", and '%' is appended for percentage
            // items, so 15 shows as "+15%".
            String attack = "+" + TunaUtility.formatDecimal((int) item.attack);
            String spyAttack = "+" + TunaUtility.formatDecimal((int) item.spyAttack);

            if(item.isPercentage) {
                attack += "%";
                spyAttack += "%";
            }
            strengthStat.setText(attack);
            intelligenceStat.setText(spyAttack);
            itemDescription.setMaxLines(3);
        }

        if(item.getType() == Item.Type.EQUIPMENT) {
            itemLevel.setVisibility(View.VISIBLE);
            // A null level is shown as "Level 0".
            itemLevel.setText("Level " + Integer.toString(item.level != null ? item.level : 0));
        } else {
            itemLevel.setVisibility(View.GONE);
        }


        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current message text and regift flag, using the sending string as the
                // progress label. Only onResult is overridden here, so the result stays
                // RESULT_NONE unless the call succeeds.
                core.giftManager.giftItemById(itemId, toUserId, message.getText().toString(), regift, new ProgressCallbackPointsStoreFailure<Void>(getString(R.string.send_gift_detail_sending)) {
                    @Override
                    public void onResult(Void result) {
                        setResult(RESULT_SENT);
                        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(message.getWindowToken(), 0);
                        finish();
                    }
                });

            }
        });
    }

}
