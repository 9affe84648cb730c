/*
 * Lists VPN servers and lets the user pick one. Rows come from the server list cached in AppPrefs,
 * or from ApiHelper.fetchServerList when the cache is empty or the reload action is tapped.
 * Whenever the list is non-empty, an extra entry of type 1 is placed at position 0 as the
 * automatic-choice option. Picking a row saves it through ServerHolder, posts a
 * CountryChangedEvent and closes the screen. A manual reload can also show an interstitial ad for
 * one account level.
 */
package app.vpn.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.overdreams.sharpvpn.R;

import org.greenrobot.eventbus.EventBus;

import fsm1996.acs0009.ads.AdManager;
import app.core.adapter.CountryAdapter;
import app.core.adapter.ItemListAdapter.OnItemClickListener;
import app.network.ApiHelper;
import app.network.ApiHelper.ServerListCallback;
import app.core.prefs.AppPrefs;
import app.util.CountryChangedEvent;
import fsm1969.ServerHolder;
import fsm1969.model.ServerInfo;

import java.util.ArrayList;

public class ServerListActivity extends BaseActivity {
    protected RecyclerView recyclerView;
    private CountryAdapter serverAdapter;
    /**
     * Stops loadServers from starting overlapping requests; both callbacks reset it.
     */
    boolean loading = false;
    /**
     * Set only by the reload action, so the ad after loading shows for manual reloads and not for
     * the first fetch.
     */
    boolean refreshRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_slist);
        setupList();
    }

    private void setupList() {
        recyclerView = findViewById(R.id.recyclerView);
        setupToolbar(getString(R.string.vpn_servers), true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        serverAdapter = new CountryAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(serverAdapter);
        serverAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Whenever the list is non-empty, position 0 is the automatic option and not a
                    // real server.
                    ServerInfo server = serverAdapter.getItem(position);
                    ServerInfo current = ServerHolder.getCurrentServer();
                    if (current != null) {
                        if (current.isBest() && position == 0) {
                            // clicking default option when default is already selected
                            return;
                        }
                        // Ids are compared only for real rows, since position 0 is the
                        // placeholder.
                        if (!current.isBest() && (position > 0 && server.getId() == current.getId())) {
                            // clicking selected server
                            return;
                        }
                    } else {
                        if (position == 0) {
                            // clicking default option when no server is selected
                            return;
                        }
                    }
                    // When the automatic option is chosen, the current server object is also
                    // marked type 1, and then the placeholder entry from position 0 is saved.
                    if (current != null && position == 0) {
                        current.setType(1);
                    }
                    ServerHolder.saveServer(server);
                    // Posted before finish so subscribers can react to the new choice.
                    EventBus.getDefault().post(new CountryChangedEvent());
                    finish();
                } catch (Exception e) {
                    // ignored
                }
            }
        });
        // Example: three cached servers become four rows, with the automatic option first. An
        // empty cache adds no option and leads to a fetch below.
        ArrayList<ServerInfo> exist = AppPrefs.getServerList();
        if (exist.size() > 0) {
            // add the default option of auto select
            ServerInfo option = new ServerInfo();
            option.setType(1);
            exist.add(0, option);
        }
        serverAdapter.addAll(exist);
        // check if server list is already cached
        if (AppPrefs.getServerList().size() == 0) {
            loadServers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            // Set before loadServers; if a load is already running, that load's success sees the
            // flag too.
            refreshRequested = true;
            loadServers();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load available server list
     */
    private void loadServers() {
        // A second call while a request is running returns without fetching, so repeated reloads
        // do not stack requests.
        if (loading) {
            return;
        }
        loading = true;
        showProgress();
        ApiHelper.fetchServerList(AppPrefs.getUserId(), AppPrefs.getUserToken(), new ServerListCallback() {
            @Override
            public void onFailure() {
                if (hostContext == null) {
                    return;
                }
                // Reset before dismissing so that a later reload can start a new request.
                loading = false;
                dismissProgress();
                // Cleared so that a failed manual reload cannot make a later automatic load show
                // an ad.
                refreshRequested = false;
            }

            @Override
            public void onSuccess(ArrayList<ServerInfo> serverList) {
                if (hostContext == null) {
                    return;
                }
                loading = false;
                dismissProgress();

                // The same placeholder rule as for the cached list: it is added only when at least
                // one server came back.
                if (serverList.size() > 0) {
                    // add the default option of auto select
                    ServerInfo option = new ServerInfo();
                    option.setType(1);
                    serverList.add(0, option);
                }
                // Cleared and then refilled, so the result replaces the rows shown instead of
                // being appended to them.
                serverAdapter.clear();
                serverAdapter.addAll(serverList);

                if (refreshRequested && AppPrefs.isAdEnabled()) {
                    // An ad shows only when ads are enabled, the account level is 2 and the load
                    // came from a manual reload.
                    if (AppPrefs.getUserAccountLevel() == 2) {
                        // show ad upon manual reload
                        AdManager.init(AppPrefs.getConfig().getInterstitial5Id());
                        AdManager.load();
                        // After the ad finishes, the next ad is loaded; the callback's result is
                        // not inspected.
                        AdManager.show(result -> AdManager.load());
                    }
                }
                // Cleared after every success, so the next load counts as automatic unless reload
                // is tapped again.
                refreshRequested = false;
            }
        });
    }
}
