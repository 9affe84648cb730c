/*
 * Dialog that lists the stored servers behind a synthetic entry at the top and lets the user pick
 * one. A pick saves the choice through ServerHolder, posts a CountryChangedEvent on the default
 * EventBus and closes the dialog. When no servers are stored, it fetches the list from the API
 * under a loading dialog, sorts it and refills the adapter. The loading flag stops overlapping
 * fetches.
 */
package app.vpn.widget;

import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.overdreams.sharpvpn.R;

import org.greenrobot.eventbus.EventBus;

import app.loading.LoadingDialog;
import app.model.ServerComparator;
import app.network.ApiHelper;
import app.util.CountryChangedEvent;
import fsm1969.ServerHolder;
import fsm1969.model.ServerInfo;
import fsm1996.acs0009.ads.AdManager;
import fsm1996.acs0009.ads.AdManager.AdShowCallback;
import app.core.adapter.CountryAdapter;
import app.core.adapter.ItemListAdapter;
import app.core.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;

public class ServerListDialog extends Dialog {
    protected RecyclerView recyclerView;
    private CountryAdapter countryAdapter;
    /**
     * Set while a fetch is running and cleared in both callbacks.
     */
    boolean loading = false;
    boolean adPending = false;


    Context context;

    public ServerListDialog(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.dlg_slist);
        setupList();
    }

    private void loadServers() {
        // Repeated calls while a request is in flight return here without starting another.
        if (loading) return;
        loading = true;
        LoadingDialog.show(context);
        ApiHelper.fetchServerList(AppPrefs.getUserId(), AppPrefs.getUserToken(), new ApiHelper.ServerListCallback() {
            @Override
            public void onSuccess(ArrayList<ServerInfo> list) {
                if (context == null) return;
                loading = false;
                LoadingDialog.dismiss();
                // Sorting happens before the insert, so the synthetic entry stays at index 0
                // whatever the comparator does.
                Collections.sort(list, new ServerComparator());
                // The blank type-1 entry is added only to a non-empty list, so an empty response
                // leaves the list empty.
                if (list.size() > 0) {
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.setType(1);
                    list.add(0, serverInfo);
                }
                // Clearing and then adding replaces the contents, and each call triggers a full
                // refresh.
                countryAdapter.clear();
                countryAdapter.addAll(list);
                if (adPending && AppPrefs.isAdEnabled() && AppPrefs.getUserAccountLevel() == 2) {
                    AdManager.init(AppPrefs.getConfig().getInterstitial5Id());
                    AdManager.load();
                    AdManager.show(new AdShowCallback() {
                        @Override public void onResult(boolean success) {
                            AdManager.load();
                        }
                    });
                }
                adPending = false;
            }

            @Override
            public void onFailure() {
                if (context == null) return;
                loading = false;
                LoadingDialog.dismiss();
                adPending = false;
            }
        });
    }

    public void setupList() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);


        countryAdapter = new CountryAdapter(context, new ArrayList<>());
        recyclerView.setAdapter(countryAdapter);
        countryAdapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                try {

                    ServerInfo profile = countryAdapter.getItem(position);
                    ServerInfo current = ServerHolder.getCurrentServer();
                    // With no current server, tapping row 0 does nothing and the dialog stays
                    // open.
                    if (current == null && position == 0) {
                        return;
                    }
                    // On a row-0 tap with a current server, that server object's type is set to 1,
                    // and then the synthetic row-0 entry itself is passed to saveServer.
                    if (current != null && position == 0) {
                        current.setType(1);
                    }
                    ServerHolder.saveServer(profile);
                    EventBus.getDefault().post(new CountryChangedEvent());
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ArrayList<ServerInfo> serverInfoList = AppPrefs.getServerList();
        if (serverInfoList.size() > 0) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setType(1);
            serverInfoList.add(0, serverInfo);
        }
        countryAdapter.addAll(serverInfoList);
        // Reads the store again because serverInfoList has grown by the inserted entry, and a
        // fetch starts only when nothing is stored.
        if (AppPrefs.getServerList().size() == 0) {
            loadServers();
        }
    }


}
