/*
 * Holds public references to five text views and one button, all null at first, which callers set
 * and read directly; it has no behaviour of its own.
 */
package com.syterio.snowmusic.ListView;

import android.widget.Button;
import android.widget.TextView;

public class MarketPriceView {
	public TextView i_q_trans_no = null;
	public TextView i_q_customer_name = null;
	public TextView i_q_trans_date = null;
	public TextView i_q_est_ship_date = null;
	public TextView i_q_approved = null;
	public Button clientmessage = null;
}
