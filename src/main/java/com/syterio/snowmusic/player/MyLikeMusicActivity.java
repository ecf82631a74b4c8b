/*
 * Shows a screen of liked songs with a header bar and a list whose rows can open an extra panel.
 * onCreate only sets the layout, and each onResume calls init, which looks up the views, sets the
 * header title, attaches the click and item listeners and then builds the list data and adapter.
 * The header's back button opens MyTabHost with a slide-in animation, and the hardware back key
 * finishes this screen with a slide-out animation. MyAdapter binds each HashMap row to the row
 * layout and wires that row's more icon to show its hidden panel.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyLikeMusicActivity extends Activity {
    private ImageButton breakBtn;
    private ListView listView;
    private View lineLay;

    private TextView headText;
    private RelativeLayout headView;

    /**
     * Rebuilt by setListView on every resume, so rows never keep state from an earlier visit.
     */
    private MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_menu_content);
    }

    @Override
    protected void onResume() {
        // Since init runs on every resume, views are looked up, listeners replaced and the adapter
        // recreated each time the screen returns to the foreground.
        init();
        super.onResume();
    }

    public void init() {
        listView = (ListView) findViewById(R.id.music_menu_list);
        listView.setDivider(null);
        lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);

        headView = (RelativeLayout) findViewById(R.id.headLay);
        headText = (TextView) headView.findViewById(R.id.head_text);
        headText.setText("我喜欢的歌曲");
        breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);

        // Must come after the header and list lookups, because the listeners are attached to
        // breakBtn and listView.
        setOnClickListener();

        setListView();

    }

    private void setOnClickListener() {
        breakBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This screen is not finished here, so it stays on the back stack under the
                // MyTabHost screen it starts.
                intent.setClass(MyLikeMusicActivity.this, MyTabHost.class);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_in,
                        android.R.anim.fade_out);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                int i = 0;
                System.out.println(i);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.no_move, R.anim.right_out);
                break;

            default:
                break;
        }
        // The event is still passed to the Activity's default handling after the back branch has
        // already called finish.
        return super.onKeyDown(keyCode, event);
    }

    private void setListView() {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Fills ten rows, each holding the same two strings under the keys named in the adapter's
        // from array.
        for (int i = 0; i < 10; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("playerName", "周杰伦");
            map.put("musicName", "菊花台");
            list.add(map);
        }
        // The from keys and to view ids pair by index: playerName goes to R.id.playerName,
        // musicName goes to R.id.musicName.
        mAdapter = new MyAdapter(this, list,
                R.layout.download_over_list,
                new String[]{"playerName", "musicName"},
                new int[]{R.id.playerName, R.id.musicName});
        listView.setAdapter(mAdapter);
    }

    /**
     * Takes the row count and row data straight from the list given to the constructor.
     */
    private class MyAdapter extends SimpleAdapter {
        private List<HashMap<String, String>> mItemList;
        int count = 0;

        public MyAdapter(Context context,
                         List<HashMap<String, String>> arrayList, int resource,
                         String[] strings, int[] to) {
            super(context, arrayList, resource, strings, to);
            mItemList = arrayList;
            if (arrayList == null) {
                count = 0;
            } else {
                count = arrayList.size();
            }
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> map = mItemList.get(position);
            String musicName = map.get("musicName");
            String playerName = map.get("playerName");
            // SimpleAdapter already binds the mapped texts and may reuse convertView; the setText
            // calls below then write the same values again.
            View view = super.getView(position, convertView, parent);
            TextView musicNameText = (TextView) view.findViewById(R.id.musicName);
            TextView playerNameText = (TextView) view.findViewById(R.id.playerName);

            musicNameText.setText(musicName);
            playerNameText.setText(playerName);
            final LinearLayout moreLay = (LinearLayout) view
                    .findViewById(R.id.music_more_lay);
            // A recycled row may carry the panel another row opened, so each row starts closed.
            moreLay.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.moreImg);
            // The listener captures this row's moreLay, so a tap on a row's icon opens only that
            // row's panel, and nothing here closes it again until the row is rebound.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moreLay.setVisibility(View.VISIBLE);
                }
            });
            return view;
        }

    }


}
