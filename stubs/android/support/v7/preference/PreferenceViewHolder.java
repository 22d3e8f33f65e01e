/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
 * serves: it finds the views of a bound preference's item view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
