/*
 * Lists the route steps held by the RouteManager singleton, copied once when the adapter is built.
 * Compact mode keeps only steps whose directionId is 12 and hides descriptions; full mode keeps
 * every step and highlights the one at the router's current index. getView fills the name,
 * description and icon, and adds distance lines to marker steps. When the first two or last two
 * rows share the start or end icon, getView hides that icon and records the row in startIndex or
 * endIndex, which isEnabled then uses to disable the row.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public final class InstructionAdapter extends ArrayAdapter<Placemark> {
	/**
	 * -1 means no row recorded; getView sets these, so isEnabled only knows about rows already
	 * drawn.
	 */
	public int startIndex = -1, endIndex = -1;
	public final int layoutResId;
	public final boolean compactMode;

	public InstructionAdapter(Context context, int layoutRes, boolean compactMode) {
		super(context, layoutRes);
		layoutResId = layoutRes;
		this.compactMode = compactMode;
		// populate list from active route, if any
		final RouteManager router = RouteManager.getInstance();
		final int routeSize = router.getStepCount();
		for (int i = 0; i < routeSize; i++) {
			if (compactMode) {
				Placemark step = router.getStep(i);
				// Compact mode drops null steps, while full mode adds them, and getView returns
				// such rows unfilled.
				if ((step == null) || (step.directionId != 12)) {
					continue;
				}
				add(router.getStep(i));
			} else {
				add(router.getStep(i));
			}
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LinearLayout item = (LinearLayout)convertView;
		if (item == null) {
			item = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(layoutResId, item, true);
		}
		// check position
		final Placemark step = getItem(pos);
		if (step == null) {
			return item;
		}
		final TextView nameField = (TextView)item.findViewById(R.id.InstructionName);
		final TextView descField = (TextView)item.findViewById(R.id.InstructionDescription);
		final TextView viaDist = (TextView)item.findViewById(R.id.InstructionToVia);
		final TextView destDist = (TextView)item.findViewById(R.id.InstructionToDest);
		final ImageView iconView = (ImageView)item.findViewById(R.id.InstructionIcon);
		// check if highlighting needed for current routing point
		if (!compactMode) {
			final View topLevel = item.findViewById(R.id.InstructionTop);
			final RouteManager router = RouteManager.getInstance();
			// Full mode only: the step equal to the router's current step gets an opaque blue
			// background, and every other row is made transparent so recycled rows lose old
			// highlighting.
			if (step.equals(router.getStep(router.getCurrentIndex()))) {
				topLevel.setBackgroundColor(0xFF1E6ADE);
			} else {
				topLevel.setBackgroundColor(0x00000000);
			}
		}
		// format main step fields
		nameField.setText(step.name);
		// An empty name hides the field instead of leaving a blank line.
		if (nameField.getText().length() == 0) {
			nameField.setVisibility(View.GONE);
		} else {
			nameField.setVisibility(View.VISIBLE);
		}
		// Both distance lines start hidden, so recycled rows do not keep distances when the step
		// is not a marker.
		viaDist.setVisibility(View.GONE);
		destDist.setVisibility(View.GONE);
		// if this is a direction marker, show distances
		if (step.directionId == 12) {
			// if a later direction marker exists, include a "via" distance
			if (pos < this.getCount() - 1) {
				// Finds the next marker below this row; if markers sit at rows 2 and 5, row 2's
				// via line shows row 5's distance and time to the destination.
				for (int i = pos + 1; i < getCount(); i++) {
					Placemark viaStep = getItem(i);
					if ((viaStep != null) && (viaStep.directionId == 12)) {
						final String[] viaTitle = RouteManager.formatDistanceAndTime((float) viaStep.distToDest, viaStep.timeToDest, null);
						// When metric units are off, the first two strings from
						// formatDistanceAndTime swap places in the format arguments.
						if (ApplicationSmartRoute.isUseMetric()) {
							viaDist.setText(getContext().getString(R.string.to_next_via, viaTitle[0], viaTitle[1], viaTitle[2]));
						} else {
							viaDist.setText(getContext().getString(R.string.to_next_via, viaTitle[1], viaTitle[0], viaTitle[2]));
						}
						viaDist.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			// always fill with /to destination/ information
			final String[] totalTitle = RouteManager.formatDistanceAndTime((float) step.distToDest, step.timeToDest, null);
			if (ApplicationSmartRoute.isUseMetric()) {
				destDist.setText(getContext().getString(R.string.to_destination, totalTitle[0], totalTitle[1], totalTitle[2]));
			} else {
				destDist.setText(getContext().getString(R.string.to_destination, totalTitle[1], totalTitle[0], totalTitle[2]));
			}
			destDist.setVisibility(View.VISIBLE);
		}
		// show or hide description field
		descField.setText(step.description);
		// Compact mode always hides the description, even when it has text.
		if ((compactMode) || (descField.getText().length() == 0)) {
			descField.setVisibility(View.GONE);
		} else {
			descField.setVisibility(View.VISIBLE);
		}
		// set icon as necessary
		Integer routeIconId = step.iconId;
		if (routeIconId != null) {
			// The first row is marked only when row 1 carries the same start icon, and the check
			// on pos + 1 avoids reading past the end.
			if (pos == 0 && routeIconId == R.drawable.direction_info_start) {
				if (pos + 1 < getCount() && routeIconId.equals(getItem(pos + 1).iconId)) {
					startIndex = pos;
					routeIconId = R.mipmap.ic_launcher;
				}
			} else if (routeIconId == R.drawable.direction_info_end) {
				if (pos > 0 && routeIconId.equals(getItem(pos - 1).iconId)) {
					endIndex = pos;
					routeIconId = R.mipmap.ic_launcher;
				}
			}
			// ic_launcher acts as the no-icon value here, so any step whose iconId is ic_launcher
			// also hides its icon and centers its text.
			if (routeIconId == R.mipmap.ic_launcher) {
				iconView.setVisibility(View.GONE);
				nameField.setGravity(Gravity.CENTER);
				descField.setGravity(Gravity.CENTER);
			} else {
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(routeIconId);
				nameField.setGravity(Gravity.LEFT);
				descField.setGravity(Gravity.LEFT);
			}
		} else {
			// A step without an icon id shows the start icon.
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.direction_info_start);
			nameField.setGravity(Gravity.LEFT);
			descField.setGravity(Gravity.LEFT);
		}
		return item;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows recorded as duplicate start or end rows cannot be clicked.
		return ((position != startIndex) && (position != endIndex) && super.isEnabled(position));
	}
}
