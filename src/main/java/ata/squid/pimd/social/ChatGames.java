/*
 * Formats chat game messages and shows the cards they deal. parseMessage turns a message into
 * display text, italic for the narrated types. The two adapters split a message's info on ';' into
 * cards built by makeCard: the playing adapter draws suit symbols, and the tarot adapter opens
 * TarotCardDialogFragment on tap. Both use flip to stagger a turn-over animation by position, and
 * switch it off once the last card has been bound so later rebinding does not replay it.
 */
package ata.squid.pimd.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.Emoji;
import ata.squid.core.models.chat.Message;
import ata.squid.pimd.R;

/**
 * The chat games (dice, bottle, rock paper scissors, playing cards, tarot): how their messages read
 * and how dealt cards are shown. A card message's info lists the cards separated by ';'.
 */
public class ChatGames {
    /**
     * Serves as both the length of one card flip and the delay step between consecutive cards.
     */
    private static final long FLIP_DURATION_MS = 300;

    /**
     * The text of a chat message of the given type: italic messages (and the game results the
     * server narrates: dice, bottle, cards, tarot) in italics, with the emoji images kept.
     */
    public static CharSequence parseMessage(String text, int messageType) {
        // Emoji are converted first so the italic span wraps the converted text. The span runs
        // from 0 to the full length, covering the whole message.
        CharSequence converted = Emoji.convertImageEmojiIfNeeded(text);
        if (messageType == Message.GuildMessageType.ITALIC.type
                || messageType == Message.GuildMessageType.ROLL_DICE.type
                || messageType == Message.GuildMessageType.SPIN_BOTTLE.type
                || messageType == Message.GuildMessageType.CARD.type
                || messageType == Message.GuildMessageType.TAROT.type) {
            SpannableString italic = new SpannableString(converted);
            italic.setSpan(new StyleSpan(Typeface.ITALIC), 0, italic.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return italic;
        }
        return converted;
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView card;

        CardViewHolder(View view) {
            super(view);
            card = (TextView) view.findViewById(R.id.chat_game_card_text);
        }
    }

    /**
     * Both adapters inflate the same chat_game_card layout and differ only in the background
     * drawable.
     */
    private static CardViewHolder makeCard(ViewGroup parent, int background) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_game_card, parent, false);
        view.setBackgroundResource(background);
        return new CardViewHolder(view);
    }

    /**
     * New cards are turned over one after the other.
     */
    private static void flip(View card, int position) {
        // The card starts edge-on at 90 degrees and turns flat. With 300 ms per card, position 0
        // starts at once, position 2 starts after 600 ms and finishes at 900 ms.
        card.setRotationY(90);
        card.animate().rotationY(0).setStartDelay(position * FLIP_DURATION_MS).setDuration(FLIP_DURATION_MS).start();
    }

    /**
     * Playing cards; a card is its rank followed by a suit letter (S, H, D or C), e.g. "10H".
     */
    public static class PlayingCardRecyclerAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private final String[] cards;
        /**
         * Cleared once the last card is bound, so cards bound again later appear without the flip.
         */
        private boolean animate;

        public PlayingCardRecyclerAdapter(String info, boolean animate) {
            // split drops trailing empty strings, so "AS;10H;" gives two cards, while an empty
            // info gives one empty card.
            this.cards = info.split(";");
            this.animate = animate;
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return makeCard(parent, R.drawable.chat_game_card_playing);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            // Whitespace around each entry is trimmed before the suit letter is read.
            holder.card.setText(cardFace(cards[position].trim()));
            if (animate) {
                flip(holder.itemView, position);
                if (position == cards.length - 1) {
                    animate = false;
                }
            }
        }

        @Override
        public int getItemCount() {
            return cards.length;
        }

        private static String cardFace(String card) {
            // An entry of one character has no separate rank and suit, so it is shown as is.
            if (card.length() < 2) {
                return card;
            }
            // The rank is everything before the last character: "10H" gives rank "10" and suit
            // 'H', shown as 10 with the heart symbol. Lowercase suit letters match too, and any
            // other letter leaves the text unchanged.
            String rank = card.substring(0, card.length() - 1);
            switch (Character.toUpperCase(card.charAt(card.length() - 1))) {
                case 'S': return rank + "\u2660";
                case 'H': return rank + "\u2665";
                case 'D': return rank + "\u2666";
                case 'C': return rank + "\u2663";
                default: return card;
            }
        }
    }

    /**
     * Tarot cards by name; tapping one shows it large.
     */
    public static class TarotCardRecyclerAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private final String[] cards;
        private boolean animate;
        /**
         * May be null, in which case a tap does nothing.
         */
        private final FragmentManager fragmentManager;

        public TarotCardRecyclerAdapter(String info, boolean animate, FragmentManager fragmentManager) {
            this.cards = info.split(";");
            this.animate = animate;
            this.fragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return makeCard(parent, R.drawable.chat_game_card_tarot);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            // Only the trimmed card name is shown and captured for the dialog. The listener is
            // reset on every bind, so a recycled row opens the card it currently shows.
            final String card = cards[position].trim();
            holder.card.setText(card);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown only while the manager's state is not saved, because
                    // DialogFragment.show throws after the state has been saved.
                    if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                        TarotCardDialogFragment.newInstance(card).show(fragmentManager, TarotCardDialogFragment.class.getName());
                    }
                }
            });
            if (animate) {
                flip(holder.itemView, position);
                if (position == cards.length - 1) {
                    animate = false;
                }
            }
        }

        @Override
        public int getItemCount() {
            return cards.length;
        }
    }

    public static class TarotCardDialogFragment extends DialogFragment {
        private static final String ARG_CARD = "card";

        /**
         * The card name is kept in the arguments so the dialog still has it after being recreated.
         */
        static TarotCardDialogFragment newInstance(String card) {
            TarotCardDialogFragment fragment = new TarotCardDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ARG_CARD, card);
            fragment.setArguments(arguments);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A plain alert with the card's name as its message. The OK button only closes it.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.chat_games_tarot_title)
                    .setMessage(getArguments().getString(ARG_CARD))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
