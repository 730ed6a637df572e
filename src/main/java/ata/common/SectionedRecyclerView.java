/*
 * Lays out a RecyclerView as a run of sections, each an optional header, its rows, then an
 * optional footer, flattened into one sequence of adapter positions. The view accepts only
 * adapters of its nested Adapter type. That type's final methods map a flat position to a section
 * and row by walking the sections from the start on every call, using the subclass's counts and
 * header/footer flags. Grid layouts use the same lookups to make headers and footers span the full
 * row.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SectionedRecyclerView extends RecyclerView {

	public SectionedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionedRecyclerView(@NonNull Context context) {
		super(context);
	}

	public SectionedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setAdapter(@Nullable final RecyclerView.Adapter adapter) {
		// Null still passes, so the adapter can be cleared. The nested IllegalArgumentException
		// extends RuntimeException, not java.lang.IllegalArgumentException, so handlers for the
		// standard type will not catch it.
		if (adapter != null && !(adapter instanceof SectionedRecyclerView.Adapter)) {
			throw new SectionedRecyclerView.IllegalArgumentException("Adapter must implement SectionedRecyclerView.Adapter.");
		}
		super.setAdapter(adapter);
	}

	@Override
	public @Nullable SectionedRecyclerView.Adapter getAdapter() {
		RecyclerView.Adapter adapter = super.getAdapter();
		if (adapter == null) return null;

		if (!(adapter instanceof SectionedRecyclerView.Adapter)) {
			throw new SectionedRecyclerView.IllegalArgumentException("Adapter must implement SectionedRecyclerView.Adapter.");
		}
		return (SectionedRecyclerView.Adapter) adapter;
	}

	public GridLayoutManager setLayoutGrid(final int spanCount) {
		Context context = getContext();
		final GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
		// Header and footer cells take all spanCount columns and rows take one, e.g. with
		// spanCount 3 a header fills its line and three rows share the next.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Each getAdapter call re-checks the type, and each position query scans the
				// sections, so this work runs for every position during layout.
				if (getAdapter() == null) return 1;
				if (getAdapter().isHeaderViewAtPosition(position)) return spanCount;
				if (getAdapter().isFooterViewAtPosition(position)) return spanCount;
				return 1;
			}
		});
		setLayoutManager(layoutManager);
		return layoutManager;
	}

	public LinearLayoutManager setLayoutLinear() {
		Context context = getContext();
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		setLayoutManager(layoutManager);
		return layoutManager;
	}

	public static abstract class Adapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {
		// Optional overrides
		/* Override this if you want a header for each section */
		public boolean hasHeaderForSection(int section) {
			// With the default false, the header bind and view-type hooks are never called;
			// returning true requires overriding both, or they throw NotImplementedException.
			return false;
		}

		/* Override this if you want a footer for each section */
		public boolean hasFooterForSection(int section) {
			return false;
		}

		/* Implement this if you want a header for each section */
		public void onBindHeaderViewHolderForSection(@NonNull VH holder, int section) {
			throw new SectionedRecyclerView.NotImplementedException("To use headers, onBindHeaderViewHolderForSection must be implemented.");
		}

		/* Implement this if you want a footer for each section */
		public void onBindFooterViewHolderForSection(@NonNull VH holder, int section) {
			throw new SectionedRecyclerView.NotImplementedException("To use footers, onBindFooterViewHolderForSection must be implemented.");
		}

		/* Implement this if you want a header for each section */
		public int getHeaderViewTypeForSection(int section) {
			throw new SectionedRecyclerView.NotImplementedException("To use headers, getHeaderViewTypeForSection must be implemented.");
		}

		/* Implement this if you want a footer for each section */
		public int getFooterViewTypeForSection(int section) {
			throw new SectionedRecyclerView.NotImplementedException("To use footers, getFooterViewTypeForSection must be implemented.");
		}

		// Required overrides
		/* Specify the number of sections */
		public abstract int getNumberOfSections();

		/* Specify the number of rows for a given section, excluding headers */
		public abstract int getNumberOfRowsInSection(int section);

		/* Return a view type for a given section and row */
		public abstract int getViewTypeForSectionAndRow(int section, int row);

		/* Bind a view holder for a given section and row */
		public abstract void onBindViewHolderForSectionAndRow(@NonNull VH holder,
																					int section,
																					int row);

		// Final methods
		/* Total item count */
		@Override
		public final int getItemCount() {
			// Example: section 0 with a header and 3 rows, plus section 1 with 2 rows and a
			// footer, gives 1 + 3 + 2 + 1 = 7 positions, numbered 0 to 6.
			int count = 0;
			int sectionCount = getNumberOfSections();
			for (int section = 0; section < sectionCount; section++) {
				if (hasHeaderForSection(section)) count++;
				if (hasFooterForSection(section)) count++;
				count += getNumberOfRowsInSection(section);
			}
			return count;
		}

		/* Get item view type */
		@Override
		public final int getItemViewType(int position) {
			// Each section consumes its header, rows and footer from position until position falls
			// inside one. With the getItemCount example, position 5 drops the header (4), then 3
			// rows (1), and lands on row 1 of section 1; position 6 is section 1's footer.
			int sectionCount = getNumberOfSections();
			for (int section = 0; section < sectionCount; section++) {
				if (hasHeaderForSection(section)) {
					if (position == 0) return getHeaderViewTypeForSection(section);
					position--;
				}

				int rowCount = getNumberOfRowsInSection(section);
				if (position < rowCount) return getViewTypeForSectionAndRow(section, position);
				position -= rowCount;

				if (hasFooterForSection(section)) {
					if (position == 0) return getFooterViewTypeForSection(section);
					position--;
				}
			}

			// Reached when position is at or beyond getItemCount(), e.g. 7 in that example.
			throw new SectionedRecyclerView.OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/* Bind view holder as header or regular */
		@Override
		public final void onBindViewHolder(@NonNull VH holder, int position) {
			// Uses the same walk as getItemViewType, so the two agree only while section counts
			// and header/footer flags give the same answers between calls.
			int sectionCount = getNumberOfSections();
			for (int section = 0; section < sectionCount; section++) {
				if (hasHeaderForSection(section)) {
					if (position == 0) {
						onBindHeaderViewHolderForSection(holder, section);
						return;
					};
					position--;
				}

				int rowCount = getNumberOfRowsInSection(section);
				if (position < rowCount) {
					onBindViewHolderForSectionAndRow(holder, section, position);
					return;
				}
				position -= rowCount;

				if (hasFooterForSection(section)) {
					if (position == 0) {
						onBindFooterViewHolderForSection(holder, section);
						return;
					};
					position--;
				}
			}

			throw new SectionedRecyclerView.OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/* Check if requested position is header */
		public final boolean isHeaderViewAtPosition(int position) {
			// Same walk again; rows and footers both count as not a header.
			int sectionCount = getNumberOfSections();
			for (int section = 0; section < sectionCount; section++) {
				if (hasHeaderForSection(section)) {
					if (position == 0) return true;
					position--;
				}

				int rowCount = getNumberOfRowsInSection(section);
				if (position < rowCount) return false;
				position -= rowCount;

				if (hasFooterForSection(section)) {
					if (position == 0) return false;
					position--;
				}
			}

			throw new SectionedRecyclerView.OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/* Check if requested position is footer */
		public final boolean isFooterViewAtPosition(int position) {
			// Mirror of isHeaderViewAtPosition: only a footer slot returns true, and an
			// out-of-range position throws instead of returning false.
			int sectionCount = getNumberOfSections();
			for (int section = 0; section < sectionCount; section++) {
				if (hasHeaderForSection(section)) {
					if (position == 0) return false;
					position--;
				}

				int rowCount = getNumberOfRowsInSection(section);
				if (position < rowCount) return false;
				position -= rowCount;

				if (hasFooterForSection(section)) {
					if (position == 0) return true;
					position--;
				}
			}

			throw new SectionedRecyclerView.OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/* Get position of header in given sections */
		public final int getHeaderPositionForSection(int section) {
			// Adds earlier sections' full sizes until reaching the requested one; in the example,
			// section 0's header is at 0, and asking for section 1, which has no header, throws.
			int sectionCount = getNumberOfSections();
			int position = 0;
			for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
				if (hasHeaderForSection(sectionIndex)) {
					if (sectionIndex == section) return position;
					position++;
				}

				position += getNumberOfRowsInSection(sectionIndex);
				if (hasFooterForSection(sectionIndex)) {
					position++;
				}
			}

			throw new SectionedRecyclerView.OutOfBoundsException("Header not found");
		}

		/* Get position of footer in given sections */
		public final int getFooterPositionForSection(int section) {
			int sectionCount = getNumberOfSections();
			int position = 0;
			// Counts the section's header and rows before checking its footer; in the example,
			// section 1's footer is at 1 + 3 + 2 = 6.
			for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
				if (hasHeaderForSection(sectionIndex)) {
					position++;
				}

				position += getNumberOfRowsInSection(sectionIndex);
				if (hasFooterForSection(sectionIndex)) {
					if (sectionIndex == section) return position;
					position++;
				}
			}

			throw new SectionedRecyclerView.OutOfBoundsException("Footer not found");
		}
	}

	public static class IllegalArgumentException extends RuntimeException {
		public IllegalArgumentException(String message) { super(message); };
	}

	/**
	 * Thrown by the default header and footer hooks when a subclass enables headers or footers
	 * without overriding them.
	 */
	public static class NotImplementedException extends RuntimeException {
		public NotImplementedException(String message) { super(message); };
	}

	/**
	 * Thrown when a position or section lookup runs past the last section.
	 */
	public static class OutOfBoundsException extends RuntimeException {
		public OutOfBoundsException(String message) { super(message); };
	}
}
