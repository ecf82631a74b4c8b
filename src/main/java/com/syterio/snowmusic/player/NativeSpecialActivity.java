/*
 * Lists the albums stored in the local database, each row showing album name, player name and a
 * lazily loaded cover, and opens MusicBySpecialActivity for the tapped album. init builds the
 * loader, database helper, unselectable footer and click handler. Each onResume re-queries albums
 * into the shared list field and sets a new MyAdapter. onPause re-queries and notifies that
 * adapter. The key "spceialName" is used both for the row's view id and for the data map and
 * intent extra, so these must stay in step.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;

import java.util.HashMap;
import java.util.List;

public class NativeSpecialActivity extends Activity {

	private ListView listView;
	private View lineLay;
	private MyAdapter mAdapter;
	private List<HashMap<String, String>> list;
	private ImageLoader mImageLoader;
	private DatabaseUtil databaseUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since window features cannot be requested once content
		// exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_special);
		init();
	}

	public void init() {
		mImageLoader = new ImageLoader(this);
		databaseUtil = new DatabaseUtil(this);
		listView = (ListView) findViewById(R.id.native_special_list);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// Adding the footer as unselectable keeps it out of click handling, so the handler below
		// always receives a real row.
		listView.addFooterView(lineLay, null, false);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The album name is read from the row's TextView and sent as the "spceialName"
				// extra.
				TextView specialName = (TextView) view
						.findViewById(R.id.spceialName);
				Intent intent = new Intent(GlobalValue.mParentContext,
						MusicBySpecialActivity.class);
				intent.putExtra("spceialName", specialName.getText().toString());
				startActivity(intent);
				// Applied immediately after startActivity so it animates that launch.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	protected void onResume() {
		// Re-querying on each resume picks up album changes made elsewhere.
		setListView();
		super.onResume();
	}

	private void setListView() {
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		// Each map must hold "spceialName" and "playerName", since getView calls toString on both.
		list = databaseUtil.queryAlbumName();
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		// Refreshes list in place; this depends on mAdapter having been created in onResume.
		list = databaseUtil.queryAlbumName();
		mAdapter.notifyDataSetChanged();

	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Ids are all 0; click handling uses the row text instead.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when ListView offers no recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(NativeSpecialActivity.this)
						.inflate(R.layout.native_special_list, null);
			}
			HashMap<String, String> map = list.get(position);
			TextView playerName = (TextView) convertView
					.findViewById(R.id.playerName);
			TextView spceialName = (TextView) convertView
					.findViewById(R.id.spceialName);
			ImageView playerHead = (ImageView) convertView
					.findViewById(R.id.playerHead);
			// Cover URL is found by album name; icon_album_default is shown until the image loads.
			String iconUrl = databaseUtil.getImgUrlByAlbum(map.get("spceialName")
					.toString());
			mImageLoader.DisplayImage(iconUrl, playerHead, false,
					R.drawable.icon_album_default);
			playerName.setText(map.get("playerName").toString());
			spceialName.setText(map.get("spceialName").toString());
			return convertView;
		}
	}
}
