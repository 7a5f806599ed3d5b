/*
 * Shows the signed-in user's sent designs in a grid. PageLoadTask fetches them one page at a time
 * and reports back through onPageLoaded. Each successful page updates the paging counters and
 * appends designs that are not yet listed. Scrolling to the end of the grid requests the page
 * nextPage picks. A non-null loadTask marks a fetch in flight and blocks another. When the intent
 * carries a documentId, onPageLoaded keeps requesting pages until that design is listed, then
 * opens it in a SentItemDialog.
 */
package com.privatro.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.adapter.ItemAdapter;
import com.privatro.android.dialog.SentItemDialog;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.task.PageLoadCallback;
import com.privatro.android.task.PageLoadTask;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;
import com.privatro.android.model.SavedDesign;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentItemsActivity extends FragmentActivity implements PageLoadCallback {
	
	public static final String TAG = SentItemsActivity.class.getSimpleName();

	private View progressView;
	private View headerProgressView;
	
	private List<SavedDesign> sentItems;
	private ItemAdapter adapter;
	
	private AsyncTask<?, ?, ?> loadTask;

	/**
	 * Paging values from the last parsed response. All stay 0 until the first page arrives, so
	 * nextPage's 1 is above totalPages and scrolling starts no load.
	 */
	private int currentPage = 0;
	private int totalPages = 0;
	private int perPage = 0;
	
	private List<String> seenIds = new ArrayList<String>();

	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	/**
	 * Appends each document whose id is not yet in sentItems, so a page fetched twice adds
	 * nothing. The grid is refreshed once, and only when something was added.
	 */
	private void addDocuments(JSONArray docs) throws JSONException {
		boolean refresh = false;

		for (int i=0; i<docs.length(); i++) {
			JSONObject doc = docs.getJSONObject(i);
			String id = doc.getString("id");

			if (findDocument(id) == null) {
				sentItems.add(new SavedDesign(doc));
				refresh = true;
			}
		}

		if (refresh) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With seenIds empty this is currentPage + 1. Otherwise, while pages remain, it steps back by
	 * the number of pages those ids fill, never below 1. Example: currentPage 3, totalPages 5, 25
	 * ids, perPage 10 gives 4 - ceil(2.5) = 1.
	 */
	private int nextPage() {
		int page = currentPage + 1;

		int size = seenIds.size();

		if (size > 0 && currentPage < totalPages) {
			// step back by the number of pages the ids in seenIds would fill
			page -= (int) Math.ceil(size / (double) perPage);
			if (page < 1) {
				page = 1;
			}
		}

		return page;
	}

	/**
	 * Linear scan that returns the first design whose id equals id, or null; every stored design
	 * needs a non-null id.
	 */
	public SavedDesign findDocument(String id) {
		SavedDesign result = null;

		for (SavedDesign d : sentItems) {
			if (d.getId().equals(id)) {
				result = d;
				break;
			}
		}

		return result;
	}

	@Override
	public void onPageLoaded(HttpResponse<String> result) {
		// Cleared first, so a scroll or the documentId search below can start the next fetch.
		loadTask = null;

		if (result == null || result.getBody() == null || result.getStatusCode() != HttpURLConnection.HTTP_OK) {			
			Toast.makeText(this, R.string.sent_items_retrieval_error, Toast.LENGTH_LONG).show();
		} else {
			// Only a successful response resets seenIds. A failed one leaves the counters as they
			// were, so the next scroll asks for the same page again.
			seenIds.clear();

			try {
				JSONObject json = new JSONObject(result.getBody());
				currentPage = json.getInt("current_page");
				totalPages = json.getInt("total_pages");
				perPage = json.getInt("per_page");

				JSONArray docs = json.getJSONArray("documents");

				addDocuments(docs);
			} catch (JSONException ex) {
				Logger.logException(TAG, ex);
			}

			// check for passed document id

			Bundle args = getIntent().getExtras();

			if (args != null) {
				String docId = args.getString("documentId");

				if (docId != null) {
					SavedDesign doc = findDocument(docId);

					if (doc == null) {
						// find new page
						String token = PreferenceStore.getString("api_token", this);
						String userId = PreferenceStore.getString("user_id", this);

						// The design is not on any loaded page yet. Each request here comes back
						// to onPageLoaded, so the search repeats until the design turns up or the
						// page passes totalPages, where it stops without a message.
						int page = nextPage();

						if (page <= totalPages) {
							loadTask = new PageLoadTask(this, headerProgressView).execute(userId, token, String.valueOf(page));
						}					
					} else {
						SentItemDialog dialog = SentItemDialog.newInstance(docId);
						dialog.show(getSupportFragmentManager(), "sent_item");
						// Opened once; later pages must not open it again.
						getIntent().removeExtra("documentId");
					}
				}
			}
		}
	}
	
	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sent_items);

		progressView = findViewById(R.id.progress);
		headerProgressView = findViewById(R.id.header_progress);

		final String token = PreferenceStore.getString("api_token", this);
		final String userId = PreferenceStore.getString("user_id", this);

		sentItems = new ArrayList<SavedDesign>();

		adapter = new ItemAdapter(this, sentItems);

		GridView gridView = (GridView) findViewById(R.id.sent_items);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SavedDesign doc = adapter.getEntry(position);

				SentItemDialog dialog = SentItemDialog.newInstance(doc.getId());
				dialog.show(getSupportFragmentManager(), "sent_item");
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nothing to do
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible cell reaches the end of the adapter, including when
				// the grid is empty, and only while no fetch is pending.
				if (loadTask == null && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					int page = nextPage();

					if (page <= totalPages) {
						loadTask = new PageLoadTask(SentItemsActivity.this, headerProgressView).execute(userId, token, String.valueOf(page));
					}				
				}
			}
		});

		if (SessionManager.isLoggedIn(this)) {
			// Unlike later requests, the first one passes no page number and shows the full-screen
			// progress view rather than the header one.
			loadTask = new PageLoadTask(this, progressView).execute(userId, token);		
		} else {
			Toast.makeText(this, R.string.sent_items_not_logged_in, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// When this is the only activity in its task, MainActivity is started first, so going
			// up does not leave the app.
			if (isTaskRoot()) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A first load that onStop cancelled starts again; scrolling cannot ask for page 1.
		if (loadTask == null && totalPages == 0 && SessionManager.isLoggedIn(this)) {
			loadTask = new PageLoadTask(this, progressView).execute(PreferenceStore.getString("user_id", this), PreferenceStore.getString("api_token", this));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The pending load is cancelled when stopped, and loadTask is reset so scrolling, or
		// onResume for the first load, can start a new one.
		cancelLoad();
	}
}
