/*
 * Binds fields annotated with @InjectView(id) to the views that have that id. ViewInjector scans a
 * holder class and its superclasses once for annotated fields, inflates its layout on request and,
 * in injectMembers, finds each field's id in a View or Activity and assigns the match. The
 * activity base class injects into itself after setContentView, and the controller into itself
 * after inflating or receiving a view. The adapter creates one holder per new row view and keeps
 * it in the view's tag for reuse.
 */
package ata.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ata.squid.core.Utility;

import com.google.common.collect.ImmutableSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.acra.ErrorReporter;

public class Injector {
	public static String getTag(){
		return Injector.class.getSimpleName();
	}
	
	@Target(value={ElementType.FIELD})
	@Retention(value=RetentionPolicy.RUNTIME)
	public @interface InjectView {
		int value();
	}
	
	public static class ViewInjector<ViewHolder> {
		private final int layoutId;
		private final LayoutInflater inflater;
		public Class<? extends ViewHolder> viewType;
		protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();

		public ViewInjector(Context context, int layoutId, Class<? extends ViewHolder> viewType) {
			this.layoutId = layoutId;
			this.inflater = LayoutInflater.from(context);
			this.viewType = viewType;

			ImmutableSet.Builder<Field> fieldBuilder = ImmutableSet.builder();
			for (Class<?> clazz = viewType; clazz != Object.class; clazz = clazz.getSuperclass()) {
				for (Field f: clazz.getDeclaredFields()) {
					fieldBuilder.add(f);
				}
			}
			Set<Field> fields = fieldBuilder.build();

			for (Field field: fields) {
				if (field.isAnnotationPresent(InjectView.class)) {
					field.setAccessible(true);
					viewsForInjection.add(new ViewMembersInjector(field, field.getAnnotation(InjectView.class)));
				}
			}
		}

		public View injectView(ViewGroup parent){
			assert parent != null;
			// attachToRoot is false: the parent supplies the layout params, and the caller decides
			// whether to attach.
			return inflater.inflate(layoutId,parent,false);
		}

		public View injectView(ViewGroup parent, boolean attach){
			assert parent != null;
			View v = inflater.inflate(layoutId,parent,false);
			if(attach)
				parent.addView(v);
			return v;
		}

		public void injectMembers(Object viewOrActivity, ViewHolder holder){
			for(ViewMembersInjector viewMembersInjector:viewsForInjection)
				viewMembersInjector.injectMembers(holder, viewOrActivity);
		}
		class ViewMembersInjector {
			protected Field field;
			protected InjectView annotation;

			public ViewMembersInjector(Field field, InjectView viewAnnotation){
				this.field = field;
				annotation = viewAnnotation;
			}

			public void injectMembers(Object holder, Object viewOrActivity) {
				View view = null;
				try {
					if (viewOrActivity instanceof View) {
						view = ((View)viewOrActivity).findViewById(annotation.value());
					} else if (viewOrActivity instanceof Activity) {
						view = ((Activity)viewOrActivity).findViewById(annotation.value());
					} else {
						throw new RuntimeException("Expected view or activity.");
					}
					// An id that isn't found leaves the field unchanged rather than setting it to
					// null.
					if (view != null) {
						field.set(holder, view);
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					// Outside debug a type mismatch becomes a descriptive exception; in debug
					// builds a dialog with a Throw button appears, and the method returns with the
					// field unset.
					if (!Utility.DEBUG) {
						throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s", view != null ? view.getClass() : "(null)", view, field.getType(), field.getName()));
					}

					Context context;
					if (viewOrActivity instanceof View) {
						context = ((View)viewOrActivity).getContext();
					} else {
						// Only an Activity reaches here, since any other object threw earlier with
						// an exception this catch does not take.
						context = (Activity)viewOrActivity;
					}

					String debugInfo = String.format("Problematic: %s.%s (type: %s)", view != null ? view.getClass() : "(null)", field.getName(), field.getType());
					DebugInstrumentation.showDebugDialog(debugInfo, e, context);
				}
			}
		}
	}

	public static abstract class InjectorActivity extends Activity{
		protected ViewGroup mContentView;
		private ViewInjector<InjectorActivity> viewInjector;
		
		@Override
		public void setContentView(int layoutResID) {
			// With a null parent, the root's XML layout params are not applied when it is
			// inflated.
			mContentView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID,null);
			setContentView(mContentView);
			// Built once per activity, because the field list depends only on the class; later
			// calls reuse it.
			if (viewInjector == null)
				viewInjector = new ViewInjector<InjectorActivity>(this,layoutResID,this.getClass());
			viewInjector.injectMembers(this, this);
		}

		/**
		 * Fills annotated fields from views inside subview, for views that are not part of the
		 * content view.
		 */
		protected void injectSubview(View subview) {
			assert viewInjector != null;
			viewInjector.injectMembers(subview,this);
		}
	}
	
	public static abstract class InjectorViewController {

		private final ata.common.Injector.ViewInjector<Injector.InjectorViewController> viewInjector;
		protected final View view;

		public InjectorViewController(View v, Class<? extends InjectorViewController> viewHolderType) {
			// Layout id 0 is never inflated, since this constructor receives a ready view.
			viewInjector = new ViewInjector<Injector.InjectorViewController>(v.getContext(), 0,
					viewHolderType);
			viewInjector.injectMembers(v,this);
			view = v;
		}

		@SuppressWarnings("cast")
		public InjectorViewController(ViewGroup parent, int layoutId,Class<? extends InjectorViewController> viewHolderType) {
			viewInjector = new ViewInjector<Injector.InjectorViewController>(parent.getContext(), layoutId,
						viewHolderType);
			View v = viewInjector.injectView(parent,true);
			viewInjector.injectMembers(v, this);
			view = v;
		}

		protected void injectSubview(View subview) {
			assert viewInjector != null;
			viewInjector.injectMembers(subview, this);
		}
		public View getView() {
			return view;
		}
	}

	public static abstract class InjectorAdapter<ViewHolder,ContentModel> extends BaseAdapter {
		protected final List<ContentModel> contentList;
		private final ViewInjector<ViewHolder> viewInjector;


		public InjectorAdapter(Context context,int layoutId,Class<ViewHolder> viewType, @Nullable List<ContentModel> contentList) {

			if(contentList == null)
				this.contentList = new ArrayList<ContentModel>();
			else
				this.contentList = new ArrayList<ContentModel>(contentList);
			
			viewInjector = new ViewInjector<ViewHolder>(context,layoutId,viewType);
		}

		public void updateContents(@Nullable List<ContentModel> newContents) {
			// Equal contents skip the refresh; a null list never equals, so it always clears and
			// notifies.
			if (!this.contentList.equals(newContents)) {
				this.contentList.clear();
				if (newContents != null) {
					this.contentList.addAll(newContents);
				}
				this.notifyDataSetChanged();
			}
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
		
		protected abstract void bindView(int position, ContentModel item, View convertView, ViewGroup parent, ViewHolder holder);
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView = viewInjector.injectView(parent);
					// The holder class needs a no-argument constructor, which may be private.
					Constructor<? extends ViewHolder> ctor = viewInjector.viewType.getDeclaredConstructor();
					ctor.setAccessible(true);
					holder = ctor.newInstance();
					viewInjector.injectMembers(convertView, holder);
					convertView.setTag(holder);
				} else {
					@SuppressWarnings("unchecked")
					ViewHolder viewHolder = (ViewHolder)convertView.getTag();
					holder = viewHolder;
				}
				ContentModel item = getItem(position);
				bindView(position, item, convertView, parent, holder);
			
			}catch (Exception e) {
				// Outside debug the error is logged and reported silently through ACRA, and the
				// row is returned possibly unbound.
				DebugLog.e(getTag(), "Error when injecting, Reason:" + e.getMessage());
				if (Utility.DEBUG) {
					DebugInstrumentation.UncheckedThrow.throwUnchecked(e);
				}
				ErrorReporter.getInstance().handleSilentException(e);
			}
			return convertView;
		}
	}
}
