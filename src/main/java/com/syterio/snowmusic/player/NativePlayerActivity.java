/*
 * Lists the player names stored in the local database, each row with a lazily loaded avatar, and
 * opens MusicByPlayerActivity for the tapped name. onCreate runs init to build the image loader,
 * database helper, footer and click handler. Each onResume queries the names again and attaches a
 * new MyAdapter. onPause reloads the shared mapList and notifies that adapter. MyAdapter reads
 * mapList and uses the loader and helper that init creates, so init must finish before the first
 * resume.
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

public class NativePlayerActivity extends Activity{
	private ListView listView;
	private View lineLay;
	private MyAdapter mAdapter;
	List<HashMap<String, String>> mapList;
	private ImageLoader mImageLoader;
	private DatabaseUtil databaseUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_player);
		init();
	}

	public void init() {
		mImageLoader = new ImageLoader(this);
		databaseUtil = new DatabaseUtil(this);
		listView = (ListView) findViewById(R.id.native_player_list);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The footer is added before any adapter is set, which older Android versions require.
		// Passing false makes it unselectable, so clicks only ever come from real rows.
		listView.addFooterView(lineLay, null, false);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The name comes from the tapped row's own text rather than from mapList, so
				// position and id are not needed.
				TextView playerName = (TextView) view
						.findViewById(R.id.playerName);
				Intent intent = new Intent(GlobalValue.mParentContext,
						MusicByPlayerActivity.class);
				intent.putExtra("playerName", playerName.getText().toString());
				startActivity(intent);
				// Called right after startActivity so the slide animation applies to that
				// transition.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	protected void onResume() {
		// Running this on every resume refreshes the list after edits made in other screens.
		setListView();
		super.onResume();
	}

	private void setListView() {
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		// Each map is expected to hold the key "playerName", which getView reads.
		mapList = databaseUtil.queryPlayerName();
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// This relies on onResume having already created mAdapter; notifyDataSetChanged makes it
		// redraw from the new mapList.
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		mapList = databaseUtil.queryPlayerName();
		mAdapter.notifyDataSetChanged();
	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			// The count covers data rows only; ListView adds the footer itself.
			return mapList.size();
		}

		public Object getItem(int position) {
			return mapList.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; the click handler never reads it.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a row is inflated only when none is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(NativePlayerActivity.this)
						.inflate(R.layout.native_player_list, null);
			}
			HashMap<String, String> map = mapList.get(position);
			TextView textView = (TextView) convertView
					.findViewById(R.id.playerName);
			textView.setText(map.get("playerName").toString());
			ImageView playerHead = (ImageView) convertView
					.findViewById(R.id.playerHead);
			// The avatar URL is looked up by the same name shown in the row. DisplayImage shows
			// icon_singer_default in playerHead until the image arrives.
			String iconUrl = databaseUtil.getImgUrlBySingerName(map.get(
					"playerName").toString());
			mImageLoader.DisplayImage(iconUrl, playerHead, false,
					R.drawable.icon_singer_default);
			return convertView;
		}
	}
}
