/*
 * Assigns views to fields marked with InjectView, and saves or restores a few kinds of view state
 * through a Bundle. ViewInjector scans a class and its superclasses once by reflection and keeps
 * one ViewMembersInjector per annotated field. injectMembers looks up each id in a View or an
 * Activity and assigns the result to the field. The adapter, view controller, activity and
 * fragment bases each own a ViewInjector. The adapter creates a holder for each new row view and
 * keeps it as the view's tag. The activity and fragment inject when content is set or the view is
 * created, and carry stateBundle through pause, resume and save. State keys are "viewstate-" plus
 * the resource id, with "-position" and "-offset" suffixes for list views.
 */
package ata.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.util.DebugLog;

import com.google.common.collect.ImmutableSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Injector utility for mapping layout elements to instance fields in an activity.
 *
 * Annotate the field with @InjectView(R.id.resource_id_of_element) to have it injected when the
 * content view is set or the view is created.
 */
public class Injector {
    public static String getTag() {
        return "Injector";
    }

    /**
     * List adapter whose row views are inflated from one layout and bound through a ViewHolder.
     * ViewHolder needs a no-argument constructor because getView creates holders by reflection.
     */
    public static abstract class InjectorAdapter<ViewHolder, ContentModel> extends BaseAdapter {
        private final ViewInjector<ViewHolder> viewInjector;
        protected final List<ContentModel> contentList;

        public InjectorAdapter(Context context, int layout,
            Class<ViewHolder> viewHolderType,
            List<ContentModel> contentList) {
            // A null list becomes empty; otherwise the items are copied, so later changes to the
            // caller's list do not reach the adapter.
            if (contentList == null) this.contentList = new ArrayList<ContentModel>();
            else this.contentList = new ArrayList<ContentModel>(contentList);
            viewInjector = new ViewInjector<ViewHolder>(context, layout, viewHolderType);
        }

        public void clearContents() {
            contentList.clear();
        }

        public int getContentListSize() {
            return contentList.size();
        }

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public ContentModel getItem(int position) {
            return contentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated without attaching it, given a fresh holder with its fields
            // injected, and tagged with that holder. A recycled row reuses the holder from its
            // tag. Any exception is logged, and convertView is returned as it stands at that
            // point.
            try {
                Object holder;
                if (convertView == null) {
                    convertView = viewInjector.injectView(parent);
                    // A null parameter-type array selects the no-argument constructor;
                    // setAccessible lets a private one be used.
                    Constructor holcon =
                        viewInjector.viewType.getDeclaredConstructor((Class[]) null);
                    holcon.setAccessible(true);
                    holder = holcon.newInstance((Object[]) null);
                    viewInjector.injectMembers(convertView, (ViewHolder) holder);
                    convertView.setTag(holder);
                } else {
                    holder = convertView.getTag();
                }
                bindView(position, getItem(position), convertView, parent, (ViewHolder) holder);

            } catch (Exception e) {
                DebugLog.e(getTag(), "Error when injecting, Reason:", e);
            }
            return convertView;
        }

        public void updateContents(List<ContentModel> newDataList) {
            // List.equals compares element by element, so [a, b] against an equal [a, b] changes
            // nothing and fires no notification. Against [a] the contents are replaced and
            // notified. A null argument never equals the list, so the adapter is emptied and
            // notified.
            if (!contentList.equals(newDataList)) {
                contentList.clear();
                if (newDataList != null) {
                    contentList.addAll(newDataList);
                }
                notifyDataSetChanged();
            }
        }

        protected abstract void bindView(int position, ContentModel item, View convertView,
            ViewGroup parent, ViewHolder viewHolder);
    }

    /**
     * Binds annotated fields of a controller object to views inside a given view. The injection
     * runs inside this constructor, before a subclass's own field initializers run, so an
     * initializer on an annotated field would replace the injected view.
     */
    public static abstract class InjectorViewController {
        private final ViewInjector<InjectorViewController> viewInjector;
        protected final View view;

        public InjectorViewController(View view, Class<? extends InjectorViewController> viewType) {
            // Layout 0 is never inflated here; the injector is used only to look up fields in the
            // existing view.
            viewInjector = new ViewInjector<InjectorViewController>(view.getContext(), 0, viewType);
            viewInjector.injectMembers(view, this);
            this.view = view;
        }

        public InjectorViewController(ViewGroup root, int layout,
            Class<? extends InjectorViewController> viewType) {
            viewInjector = new ViewInjector<InjectorViewController>(root.getContext(), layout, viewType);
            // Inflates the layout, adds it to root, and then injects from the inflated view rather
            // than from root.
            View view = viewInjector.injectView(root, true);
            viewInjector.injectMembers(view, this);
            this.view = view;
        }

        public View getView() {
            return this.view;
        }

        public void injectSubview(View subview) {
            // A field whose id is not found in subview keeps its current value, because only
            // non-null lookups are assigned.
            viewInjector.injectMembers(subview, this);
        }
    }

    /**
     * Activity base whose content view drives injection. stateBundle carries view state: it is
     * taken at pause, or after resume when none is held, then reapplied after resume and merged
     * into the saved instance state.
     */
    public static abstract class InjectorActivity extends FragmentActivity {
        private ViewInjector<InjectorActivity> viewInjector;

        /**
         * Starts true, so the activity counts as paused until its first onResume.
         */
        private AtomicBoolean isPaused = new AtomicBoolean(true);
        protected ViewGroup mContentView;

        protected Bundle stateBundle = null;

        public void injectSubview(View subview) {
            viewInjector.injectMembers(subview, this);
        }

        public boolean isPaused() {
            return isPaused.get();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Keeps the restored instance state so onPostResume can reapply it once injection has
            // happened.
            stateBundle = savedInstanceState;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPause() {
            isPaused.set(true);
            if (viewInjector != null) {
                // Snapshot taken while views are still present, so a save that follows the pause
                // writes this state.
                stateBundle = viewInjector.getSaveBundle();
            }
            super.onPause();
        }

        @Override
        public void onPostResume() {
            if (stateBundle != null && viewInjector != null) {
                // The restores are posted to each view, so they apply after the current layout
                // pass rather than immediately.
                viewInjector.applySavedBundle(stateBundle);
            }
            super.onPostResume();
        }

        @Override
        public void onResume() {
            isPaused.set(false);
            if (viewInjector != null && stateBundle == null) {
                // When no bundle is held, the current view state is taken after resume, so a later
                // save without a pause still has values.
                stateBundle = viewInjector.getSaveBundle();
            }
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // While resumed, a fresh snapshot is taken; after a pause, the snapshot from onPause
            // is reused.
            if (viewInjector != null && !isPaused()) {
                stateBundle = viewInjector.getSaveBundle();
            }
            if (stateBundle != null) {
                // putAll merges the view-state keys into outState alongside whatever the
                // superclass writes.
                outState.putAll(stateBundle);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setContentView(int layoutResId) {
            // Inflating with no parent means the root element's layout_ attributes are not
            // applied. The root must be a ViewGroup, or the cast throws.
            mContentView =
                (ViewGroup) LayoutInflater.from(this).inflate(layoutResId, null, false);
            setContentView(mContentView);
            // The injector and its field list are built once. A later call with another layout
            // re-injects using the same list.
            if (viewInjector == null) {
                viewInjector = new ViewInjector<InjectorActivity>(this, layoutResId, this.getClass());
            }
            // The activity itself is the lookup source, so findViewById searches the whole window
            // content.
            viewInjector.injectMembers(this, this);
        }
    }

    /**
     * Fragment base that injects into the view it creates. It follows the same stateBundle flow as
     * InjectorActivity, but restores in onResume after the superclass call and takes no snapshot
     * on resume.
     */
    public static abstract class InjectorFragment extends Fragment {
        private ViewInjector<InjectorFragment> viewInjector;
        private AtomicBoolean isPaused = new AtomicBoolean(true);

        protected Bundle stateBundle = null;

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            // Always returns the empty extras instance instead of the superclass default.
            return CreationExtras.Empty.INSTANCE;
        }

        public boolean isPaused() {
            return isPaused.get();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            stateBundle = savedInstanceState;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPause() {
            isPaused.set(true);
            if (viewInjector != null) {
                stateBundle = viewInjector.getSaveBundle();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            isPaused.set(false);
            super.onResume();
            if (stateBundle != null && viewInjector != null) {
                // Runs after super.onResume, so the view hierarchy exists when the restores are
                // posted.
                viewInjector.applySavedBundle(stateBundle);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (viewInjector != null && !isPaused()) {
                stateBundle = viewInjector.getSaveBundle();
            }
            if (stateBundle != null) {
                outState.putAll(stateBundle);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (viewInjector == null) {
                // The activity is used only to obtain a LayoutInflater; layout 0 means this
                // injector never inflates.
                viewInjector = new ViewInjector<InjectorFragment>(getActivity(), 0, this.getClass());
            }
            // Lookups run against the fragment's root view, so only views inside it can be
            // injected.
            viewInjector.injectMembers(view, this);
        }
    }

    /**
     * Runtime retention is what lets ViewInjector read the annotation by reflection. saveState is
     * acted on only for ListView, ScrollView, NestedScrollView and TextView fields, including
     * their subclasses.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InjectView {
        /**
         * The layout element that should be injected or restored.
         *
         * @return the resource id to use to look up the layout element
         */
        public int value();

        /**
         * Set to true if the state of this view should be saved and restored.
         */
        boolean saveState() default false;
    }

    /**
     * Caches, per class, the reflective field handles for injection and state saving, and inflates
     * the given layout on demand.
     */
    public static class ViewInjector<ViewHolder> {

        private final int layoutId;
        private final LayoutInflater inflater;
        /**
         * Public because InjectorAdapter reads it to construct new holders.
         */
        public Class<? extends ViewHolder> viewType;

        protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();
        /**
         * Holds the same ViewMembersInjector instances as viewsForInjection, limited to those
         * whose annotation sets saveState.
         */
        protected ArrayList<ViewMembersInjector> viewsForSaving = new ArrayList<ViewMembersInjector>();

        public ViewInjector(Context context, int layoutId, Class<? extends ViewHolder> viewType) {
            this.layoutId = layoutId;
            this.inflater = LayoutInflater.from(context);
            this.viewType = viewType;
            ImmutableSet.Builder<Field> fields = ImmutableSet.builder();

            // Collect the fields of the type and all of its superclasses
            Class<?> iteratorType = viewType;
            // Walks from viewType up to, but not including, Object. The set builder drops
            // duplicate fields and keeps the order in which they were added, subclass first.
            while (iteratorType != Object.class) {
                fields.add(iteratorType.getDeclaredFields());
                iteratorType = iteratorType.getSuperclass();
            }

            for (Field field : fields.build()) {
                if (field.isAnnotationPresent(InjectView.class)) {
                    // Lets private fields be assigned and read later during save and restore.
                    field.setAccessible(true);
                    InjectView annotation = field.getAnnotation(InjectView.class);
                    ViewMembersInjector viewMembersInjector = new ViewMembersInjector(field, annotation);
                    viewsForInjection.add(viewMembersInjector);
                    if (annotation.saveState())
                        viewsForSaving.add(viewMembersInjector);
                }
            }
        }

        public void injectMembers(Object view, ViewHolder holder) {
            // Each injector also records holder, which save and restore later read the fields
            // from.
            for (ViewMembersInjector viewCache : viewsForInjection) {
                viewCache.injectMembers(holder, view);
            }
        }

        public View injectView(ViewGroup parent) {
            // The parent supplies layout parameters, but the view is not attached to it.
            return this.inflater.inflate(this.layoutId, parent, false);
        }

        /**
         * Reverses getSaveBundle using the holder from the most recent injection. The checks run
         * in a fixed order: ListView, then ScrollView, then NestedScrollView, then TextView.
         */
        public void applySavedBundle(Bundle savedState) {
            for (ViewMembersInjector viewCache : viewsForSaving) {
                try {
                    if (ListView.class.isAssignableFrom(viewCache.field.getType())) {
                        // -1 marks a missing position and causes the entry to be skipped. A
                        // missing offset defaults to 0. For example, position 12 with offset -30
                        // puts row 12 thirty pixels above the list top.
                        final int listViewIndex = savedState.getInt("viewstate-" + viewCache.annotation.value() + "-position", -1);
                        final int listViewOffset = savedState.getInt("viewstate-" + viewCache.annotation.value() + "-offset", 0);
                        if (listViewIndex != -1) {
                            final ListView view = (ListView) viewCache.field.get(viewCache.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setSelectionFromTop(listViewIndex, listViewOffset);
                                    }
                                });
                            }
                        }
                    } else if (ScrollView.class.isAssignableFrom(viewCache.field.getType())) {
                        final int scrollViewIndex = savedState.getInt("viewstate-" + viewCache.annotation.value(), 0);
                        // A stored 0 and a missing key both read as 0, and in either case no
                        // scroll is posted.
                        if (scrollViewIndex != 0) {
                            final ScrollView view = (ScrollView) viewCache.field.get(viewCache.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, scrollViewIndex);
                                    }
                                });
                            }
                        }
                    } else if (NestedScrollView.class.isAssignableFrom(viewCache.field.getType())) {
                        final int scrollViewScrollY = savedState.getInt("viewstate-" + viewCache.annotation.value(), 0);
                        if (scrollViewScrollY != 0) {
                            final NestedScrollView view = (NestedScrollView) viewCache.field.get(viewCache.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, scrollViewScrollY);
                                    }
                                });
                            }
                        }
                    } else if (TextView.class.isAssignableFrom(viewCache.field.getType())) {
                        // A null text means no entry was saved. An empty string is still restored.
                        final String text = savedState.getString("viewstate-" + viewCache.annotation.value());
                        if (text != null) {
                            final TextView view = (TextView) viewCache.field.get(viewCache.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setText(text);
                                    }
                                });
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds a new Bundle on each call; views whose field is null add no entry.
         */
        public Bundle getSaveBundle() {
            final Bundle stateToSave = new Bundle();
            for (ViewMembersInjector viewCache : viewsForSaving) {
                try {
                    if (ListView.class.isAssignableFrom(viewCache.field.getType())) {
                        ListView view = (ListView) viewCache.field.get(viewCache.holder);
                        if (view != null) {
                            stateToSave.putInt("viewstate-" + viewCache.annotation.value() + "-position", view.getFirstVisiblePosition());
                            // The first child's top is the pixel offset of the first visible row.
                            // With no children, no offset is stored and restore falls back to 0.
                            View capturedView = view.getChildAt(0);
                            if (capturedView != null) {
                                stateToSave.putInt("viewstate-" + viewCache.annotation.value() + "-offset", capturedView.getTop());
                            }
                        }
                    } else if (ScrollView.class.isAssignableFrom(viewCache.field.getType())) {
                        ScrollView view = (ScrollView) viewCache.field.get(viewCache.holder);
                        if (view != null) {
                            stateToSave.putInt("viewstate-" + viewCache.annotation.value(), view.getScrollY());
                        }
                    } else if (NestedScrollView.class.isAssignableFrom(viewCache.field.getType())) {
                        NestedScrollView view = (NestedScrollView) viewCache.field.get(viewCache.holder);
                        if (view != null) {
                            stateToSave.putInt("viewstate-" + viewCache.annotation.value(), view.getScrollY());
                        }
                    } else if (TextView.class.isAssignableFrom(viewCache.field.getType())) {
                        TextView view = (TextView) viewCache.field.get(viewCache.holder);
                        if (view != null) {
                            stateToSave.putString("viewstate-" + viewCache.annotation.value(), view.getText().toString());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return stateToSave;
        }

        public View injectView(ViewGroup parent, boolean attatchToRoot) {
            // Inflating against parent without attaching keeps its layout parameters and returns
            // the inflated view itself; addView then attaches it if requested.
            View core = this.inflater.inflate(this.layoutId, parent, false);
            if (attatchToRoot) {
                parent.addView(core);
            }
            return core;
        }

        /**
         * Injects one annotated field. It remembers the holder it last wrote to, so state can
         * later be read back from that object.
         */
        public class ViewMembersInjector {
            protected Field field;
            protected InjectView annotation;
            public Object holder;

            public ViewMembersInjector(Field field, InjectView annotation) {
                this.field = field;
                this.annotation = annotation;
            }

            /**
             * coreView must be a View or an Activity, or a RuntimeException is thrown. An id that
             * is not found leaves the field untouched.
             */
            public void injectMembers(Object holder, Object coreView) {
                this.holder = holder;
                View v = null;
                try {
                    if (coreView instanceof View) v = ((View) coreView).findViewById(annotation.value());
                    else if (coreView instanceof Activity)
                        v = ((Activity) coreView).findViewById(annotation.value());
                    else throw new RuntimeException("Expected view or activity.");
                    if (v != null) field.set(holder, v);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    // A view whose type does not fit the field is rethrown with the view's class,
                    // the field's type and the field's name.
                    String msg =
                        String.format("Can't assign %s value %s to %s field %s",
                            (v != null ? v.getClass() : "(null)"),
                            v,
                            field.getType(),
                            field.getName()
                        );
                    throw new IllegalArgumentException(msg);
                }

            }

        }

    }
}
