/*
 * Builds a horizontal bar from the actionbar layout and plugs Action objects into it. The
 * constructor inflates the layout and keeps the home button, title, status line and action row.
 * setHomeAction and addAction draw an action's drawable and send clicks to performAction. They
 * then hand the built view back through setView, so the action can update it later. Row views
 * carry their action as a tag, which is how removeAction finds them. BadgeAction remembers its
 * count with or without a view, applies it once setView arrives, and dispose detaches it from
 * those views.
 */
package ata.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.pimd.R;

/**
 * The screens' own title bar (R.id.actionbar in the shells): a home button on the left, the title
 * with an optional status line, and a row of action buttons on the right.
 */
public class ActionBar extends LinearLayout {
    private final ImageButton mHomeButton;
    private final TextView mTitleView;
    /**
     * Public, unlike the other views, so callers can reach the status line directly; only
     * setTitleStatus also keeps its visibility in step with the text.
     */
    public final TextView mTitleStatusView;
    private final LinearLayout mActionsView;
    private final LayoutInflater mInflater;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mInflater = LayoutInflater.from(context);
        // Inflates straight into this layout, so the findViewById calls below search the children
        // just added; they must run after this line.
        mInflater.inflate(R.layout.actionbar, this);
        mHomeButton = (ImageButton) findViewById(R.id.actionbar_home_btn);
        mTitleView = (TextView) findViewById(R.id.actionbar_title);
        mTitleStatusView = (TextView) findViewById(R.id.actionbar_title_status);
        mActionsView = (LinearLayout) findViewById(R.id.actionbar_actions);
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setTitle(int resid) {
        mTitleView.setText(resid);
    }

    /**
     * A second, smaller line under the title; null or empty hides it.
     */
    public void setTitleStatus(CharSequence status) {
        mTitleStatusView.setText(status);
        mTitleStatusView.setVisibility(status == null || status.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        mTitleView.setOnClickListener(listener);
    }

    public void setHomeAction(final Action action) {
        // The drawable is always used as the image here, whereas addAction may use it as a
        // background; the action's getLayout plays no part in the home slot.
        mHomeButton.setImageResource(action.getDrawable());
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        // setView runs after the click listener is attached, so an action that styles or keeps its
        // view gets the wired button.
        action.setView(mHomeButton);
        mHomeButton.setVisibility(View.VISIBLE);
    }

    public void clearHomeAction() {
        // Only the click and the visibility are cleared; the image stays, and the previous action
        // still holds this button as its view.
        mHomeButton.setOnClickListener(null);
        mHomeButton.setVisibility(View.GONE);
    }

    /**
     * Inflates the action's layout at the end of the row. An image view shows the action's
     * drawable; any other layout gets it as its background.
     */
    public void addAction(final Action action) {
        // Inflated with the row as parent but not attached, so the item's layout params are
        // resolved against the LinearLayout; the view is attached by addView below.
        View view = mInflater.inflate(action.getLayout(), mActionsView, false);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(action.getDrawable());
        } else {
            view.setBackgroundResource(action.getDrawable());
        }
        // The tag is the only link from the view back to its action; removeAction compares it by
        // identity, not by equals.
        view.setTag(action);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        mActionsView.addView(view);
        // setView runs after addView, so a BadgeAction looks up its badge in a view that is
        // already in the bar.
        action.setView(view);
    }

    public void removeAction(Action action) {
        // Walks from the end so removeViewAt does not shift the indices still to visit; every view
        // tagged with the same action instance goes, e.g. one added twice. The action keeps its
        // own view reference.
        for (int i = mActionsView.getChildCount() - 1; i >= 0; i--) {
            if (mActionsView.getChildAt(i).getTag() == action) {
                mActionsView.removeViewAt(i);
            }
        }
    }

    public void removeAllActions() {
        mActionsView.removeAllViews();
    }

    /**
     * One button of the bar. setView hands over the view built for it.
     */
    public interface Action {
        int getDrawable();

        /**
         * Layout resource that addAction inflates for the row; the home slot ignores it.
         */
        int getLayout();

        void setView(View view);

        void performAction(View view);
    }

    public interface ViewRunnable {
        void run(View view);
    }

    /**
     * An action with a fixed drawable in the standard item layout.
     */
    public static abstract class AbstractAction implements Action {
        private final int mDrawable;
        /**
         * Set by setView; protected so subclasses can reach the view they were drawn into.
         */
        protected View mView;

        public AbstractAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }

        @Override
        public int getLayout() {
            return R.layout.actionbar_item;
        }

        @Override
        public void setView(View view) {
            mView = view;
        }
    }

    /**
     * Passes the click, with the clicked view, to the runnable; it keeps the standard item layout
     * from AbstractAction.
     */
    public static class RunnableAction extends AbstractAction {
        private final ViewRunnable mRunnable;

        public RunnableAction(int drawable, ViewRunnable runnable) {
            super(drawable);
            mRunnable = runnable;
        }

        @Override
        public void performAction(View view) {
            mRunnable.run(view);
        }
    }

    /**
     * Goes back to the home screen, reusing it if it is already on the stack.
     */
    public static class HomeAction extends AbstractAction {
        protected final Activity mActivity;
        private final Intent mIntent;

        public HomeAction(Activity activity, Intent intent, int drawable) {
            super(drawable);
            mActivity = activity;
            mIntent = intent;
        }

        @Override
        public void performAction(View view) {
            // CLEAR_TOP brings an existing instance of the target on the back stack to the front
            // and finishes the screens above it; adding it on every click changes nothing, since
            // flags are OR'ed.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(mIntent);
        }
    }

    /**
     * Opens another screen, with a count badge over its icon; a count of 0 or less hides the
     * badge. The screen is marked as launched by the action bar, so its back press slides it out
     * again (BaseActivity.handleBackPress).
     */
    public static class BadgeAction extends AbstractAction {
        protected final Activity mActivity;
        private final Intent mIntent;
        private TextView mBadgeView;
        /**
         * Kept apart from the view, so a count set before setView or after dispose is remembered
         * and shown once a view is attached.
         */
        private int mBadgeNumber = 0;

        public BadgeAction(Activity activity, Intent intent, int drawable) {
            super(drawable);
            mActivity = activity;
            mIntent = intent;
        }

        @Override
        public void performAction(View view) {
            // The extra is written into the stored intent, so every later launch from this action
            // carries it too.
            mIntent.putExtra("launched_by_actionbar", true);
            mActivity.startActivity(mIntent);
            // Must follow startActivity, so that it replaces the transition of that launch.
            mActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }

        @Override
        public int getLayout() {
            return R.layout.actionbar_item_badge;
        }

        @Override
        public void setView(View view) {
            super.setView(view);
            mBadgeView = (TextView) view.findViewById(R.id.actionbar_item_badge);
            // Re-applies the remembered count, so a number set before the button was built shows
            // at once; e.g. setBadgeNumber(3) then addAction gives a visible "3".
            setBadgeNumber(mBadgeNumber);
        }

        public void setBadgeNumber(int number) {
            mBadgeNumber = number;
            // Before setView or after dispose, only the number is stored.
            if (mBadgeView != null) {
                mBadgeView.setText(Integer.toString(number));
                mBadgeView.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * The player's "vibrate" preference, the one the notifications use.
         */
        public boolean vibrateEnabled() {
            // Read fresh on every call, so a change in the settings applies at once; false when
            // the preference was never set.
            return PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("vibrate", false);
        }

        public void vibrate() {
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // The argument is the vibration length in milliseconds.
            vibrator.vibrate(200);
        }

        /**
         * Drops the views, so a badge update arriving after the screen is gone touches nothing.
         */
        public void dispose() {
            mBadgeView = null;
            mView = null;
        }
    }
}
