/*
 * Opens a category picker for the POI search fragment. Each click reloads the fragment's result
 * names and, when both names and types are present, shows the names as a list dialog whose
 * selection goes to a VehicleOptionDialogListener for the same fragment.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class CategoryClickListener implements View.OnClickListener {
    public final PoiSearchFragment owner;

    public CategoryClickListener(PoiSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.loadResultNames();
        if ((this.owner.resultsName != null) && (this.owner.resultsType != null)) {
            ApplicationSmartRoute.createAlertDialogBuilder(this.owner.getActivity(), true)
                    .setItems(this.owner.resultsName, new VehicleOptionDialogListener(this.owner))
                    .setTitle(R.string.poisearch_category)
                    .show();
        }
    }
}
