/*
 * Changes the zoom setting of the tapped POI type, then refreshes the activity's count. When
 * column 2 holds -1, the type gets zoom 13 if it is 5540 or 10000001, and 7 otherwise; any other
 * value sets the zoom to -1.
 */
package app.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityPoiShow;

public class PoiItemClickListener2 implements AdapterView.OnItemClickListener {
  public final ActivityPoiShow activity;

  public PoiItemClickListener2(ActivityPoiShow activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> adp, View view, int pos, long id) {
    Cursor cursor = activity.poiAdapter.getCursor();
    if (cursor.moveToPosition(pos)) {
      if (cursor.getInt(2) == -1) {
        int poiType = cursor.getInt(1);
        if (poiType == 5540 || poiType == 10000001) {
          activity.poiDatabase.setZoom(poiType, 13);
        } else {
          activity.poiDatabase.setZoom(poiType, 7);
        }
      } else {
        activity.poiDatabase.setZoom(cursor.getInt(1), -1);
      }
      activity.refreshCount();
    }
  }
}
