/*
 * Shows a list of ServerInfo entries as rows with a flag, a name and a status icon. It builds on
 * ItemListAdapter, which holds the list, inflates item_cty rows and forwards taps. Each bind
 * compares the row with ServerHolder's current server to choose the checked mark, so the mark
 * follows whatever server was last saved there.
 */
package app.core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.overdreams.sharpvpn.R;

import fsm1969.ServerHolder;
import fsm1969.model.ServerInfo;

import java.util.List;

public class CountryAdapter extends ItemListAdapter<CountryAdapter.CountryViewHolder, ServerInfo> {

    public CountryAdapter(Context context, List<ServerInfo> items) {
        super(context, items, R.layout.item_cty);
    }

    @Override
    public View inflateItem(ViewGroup parent) {
        return super.inflateItem(parent);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder viewHolder, int position) {
        ServerInfo profile = getItem(position);
        // An entry flagged as best gets the auto icon and a fixed label instead of its own name
        // and flag.
        if (profile.isBest()) {
            viewHolder.flagIcon.setImageResource(R.drawable.ic_auto);
            viewHolder.countryName.setText(R.string.best_choice);
        } else {
            viewHolder.countryName.setText(profile.getName());
            viewHolder.flagIcon.setImageResource(profile.getFlagRes());


        }
        ServerInfo current = ServerHolder.getCurrentServer();

        // If a current server exists and is not best, a row is checked when its id matches and it
        // is not row 0, where ServerListDialog puts the synthetic entry. Otherwise, with no
        // current server or a best one, only a best row is checked. Example: the current server
        // has id 7 and is not best, so row 3 with id 7 is checked and row 0 is not.
        if (current != null && !current.isBest() ? profile.getId() == current.getId() && position > 0 : profile.isBest()) {

            viewHolder.statusIcon.setImageResource(R.drawable.ic_status_checked);
        } else {
            viewHolder.statusIcon.setImageResource(R.drawable.ic_status_normal);
        }
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflateItem(parent);
        return new CountryViewHolder(view);
    }


    /**
     * Looks up the three views once per row, so binding does no view searches.
     */
    class CountryViewHolder extends ItemViewHolder {
        protected TextView countryName;
        protected ImageView statusIcon;
        protected ImageView flagIcon;

        CountryViewHolder(View itemView) {
            super(getContext(), itemView);
            countryName = itemView.findViewById(R.id.tv_country);
            statusIcon = itemView.findViewById(R.id.iv_status);
            flagIcon = itemView.findViewById(R.id.iv_country);
        }
    }


}
