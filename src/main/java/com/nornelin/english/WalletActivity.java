/*
 * Shows a points leaderboard for the signed-in user's course. onCreate restores the profile and
 * token from stored JSON when Globals has none, and then loadWalletBoard checks the token and
 * calls GetWalletData. That method fetches the wallets with Volley, parses them with Gson and
 * appends the user's own wallet from Globals when the board lacks it. It then refills the single
 * `wallets` list, which WalletAdapter holds by reference, so refreshes update that list in place.
 * A failed load shows a warning text, and tapping it retries.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.WalletsAsyncTask;
import com.nornelin.english.interfaces.WalletAsyncResponse;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WalletActivity extends AppCompatActivity implements WalletAsyncResponse{
	
	/**
	 * Suffixes that setTitle(int) appends to the score-board label, one for each known course id.
	 */
	private static final String ENGLISH_A1 = " - A1";
	private static final String ENGLISH_A2 = " - A2";
	private static final String ENGLISH_A3 = " Trung cấp";
	private static final String ENGLISH_A4 = " Cao cấp";
	private ArrayList<Wallet> wallets;
	private WalletAdapter walletAdapter;
	private ListView scoreBoardList;
	private TextView warnningText;
	private ProgressBar sProgressBar;
	/**
	 * Comes from the launching intent and sets only the title; the wallet request uses
	 * Globals.profile's course id instead.
	 */
	private int courseId;
	private RequestQueue queue;
	private Animation fade;
	private String tailTitle;
	/**
	 * Stays 1 here and is read only by getParametersInQueryString.
	 */
	private int walletPage;
	/**
	 * The anonymous Volley listeners use this activity reference as their Context.
	 */
	private WalletActivity activity;
	private static final String TAG = WalletActivity.class.getSimpleName();
	private WalletsAsyncTask walletsAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_board);
		
		// A missing extra defaults to 1, which gives the " - A1" title.
		courseId = getIntent().getIntExtra("courseId", 1);
		queue = Volley.newRequestQueue(WalletActivity.this);
		activity = this;
		walletPage = 1;

		
		// Calls the int overload below, not Activity.setTitle(CharSequence).
		setTitle(courseId);
		// getSupportActionBar() returns null when the theme has no action bar, so the
		// NullPointerException is caught and only logged.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}catch(Exception e){
			Log.e(TAG+"Exception", e.toString());
		}
		
		fade = AnimationUtils.loadAnimation(WalletActivity.this, android.R.anim.fade_in);
		fade.setDuration(1000);
		scoreBoardList = (ListView)findViewById(R.id.score_board_list);
		warnningText = (TextView)findViewById(R.id.wallet_warnning_text);
		sProgressBar = (ProgressBar)findViewById(R.id.score_board_progress);
		// Retry path: hide the warning, show the spinner and reload after a 500 ms delay.
		warnningText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				sProgressBar.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {			
					@Override
					public void run() {
						loadWalletBoard();
					}
				}, 500);
			}
		});

		Gson gson = new Gson();
		// Only when Globals has no profile does it read the stored profile; a missing or expired
		// stored token then signs the user out and returns to FirstActivity.
		if(Globals.profile == null){
			NorneLinProfile profile = gson.fromJson(MyJSON.getData(this, "english_profile.json"), NorneLinProfile.class);
			if(profile != null){
				Globals.profile = profile;
				
				Token token = gson.fromJson(MyJSON.getData(this, "my_english_token.json"), Token.class);
				Globals.token = token;
				if(token == null || Globals.tokenIsExpired()){
					Globals.resetUser();
					goFirstActivity();
				}
			}
		}

		// Created empty before the first load; the adapter is created later around this same list
		// object.
		wallets = new ArrayList<Wallet>();
		loadWalletBoard();
	}

	/**
	 * Guard before every fetch: an expired token resets the user and leaves this screen instead of
	 * calling the API.
	 */
	public void loadWalletBoard(){
		if(!Globals.tokenIsExpired()){
			GetWalletData();
		}else{
			Globals.resetUser();
			goFirstActivity();
		}
	}
	
	public void getWalletData(){
	}

	/**
	 * finish() removes this screen, so Back from FirstActivity does not return to it.
	 */
	public void goFirstActivity() {
		Intent i = new Intent(this, FirstActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void setTitle(int courseId) {
		switch(courseId){
		case 1:
			setTitle(getString(R.string.nav_score_board_string) + ENGLISH_A1); break;
		case 3:
			setTitle(getString(R.string.nav_score_board_string) + ENGLISH_A2); break;
		case 7:
			setTitle(getString(R.string.nav_score_board_string) + ENGLISH_A3); break;
		case 9:
			setTitle(getString(R.string.nav_score_board_string) + ENGLISH_A4); break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the page, sort, type, course and token pairs through Util.getPostDataString; if
	 * encoding fails it logs the error and returns "".
	 */
	public String getParametersInQueryString(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", String.valueOf(walletPage));
		map.put("sort", "Balance");
		map.put("type", "Point");
		map.put("courseId", Globals.profile.getCourseId()+"");
		map.put("token", Globals.token.getTokenId());
		try {
			return Util.getPostDataString(map);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void processFinishWallet(ArrayList<Wallet> result) {
		if(result != null && !result.isEmpty()){
			// Clears and refills the list rather than assigning a new one, because the adapter
			// holds this exact list object.
			wallets.clear();
			wallets.addAll(result);
			if(walletAdapter == null) {
				walletAdapter = new WalletAdapter(wallets, this);
				scoreBoardList.setAdapter(walletAdapter);
			} else{
				walletAdapter.notifyDataSetChanged();
			}
			scoreBoardList.setVisibility(View.VISIBLE);
		} else{
			warnningText.setVisibility(View.VISIBLE);
		}
		sProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			handleBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		handleBack();
	}
	
	public void handleBack() {
		finish();
	}
	
	/**
	 * `wallets` is the full list used as the filter source, and `filterWallets` is what the list
	 * shows; both start as the activity's list until a filter publishes a new one.
	 */
	public class WalletAdapter extends BaseAdapter implements Filterable{
		private ArrayList<Wallet> wallets;
		private ArrayList<Wallet> filterWallets;
		private Activity activity;
		private LayoutInflater inflater;
		private ItemFilter mFilter = new ItemFilter();
		
		public WalletAdapter(ArrayList<Wallet> ws, Activity ac){
			wallets = ws;
			filterWallets = ws;
			activity = ac;
			inflater =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return filterWallets.size();
		}

		@Override
		public Object getItem(int position) {
			return filterWallets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WalletViewHolder holder;

			if (convertView == null) {
				// Inflates a row only when no recycled view is offered, and caches its child views
				// in a holder stored as the tag so later calls skip findViewById.
				convertView = inflater.inflate(R.layout.score_board_list_item, null);
				holder = new WalletViewHolder();
				holder.orderText = (TextView)convertView.findViewById(R.id.score_board_item_order);
				holder.nameText = (TextView)convertView.findViewById(R.id.score_board_item_name);
				holder.pointText = (TextView)convertView.findViewById(R.id.score_board_item_point);
				holder.avatarImg = (ImageView)convertView.findViewById(R.id.score_board_item_avatar);
				convertView.setTag(holder);
			} else {
				holder = (WalletViewHolder) convertView.getTag();
			}
			if(filterWallets.size()>0){
				Wallet item = filterWallets.get(position);
				// A wallet without a name is shown as "Khách".
				holder.nameText.setText(item.getName() != null ? item.getName() : "Khách");
				holder.pointText.setText(item.getBalance()+" điểm");
				WalletActivity.loadImageWallet(activity, holder.avatarImg, item.getAvatarUrl(), R.drawable.ic_user);
				// The rank is the 1-based position, so the first row shows "1".
				holder.orderText.setText(""+(position+1));

				// The current user's row gets the highlight colour. When that row is last, which
				// is where GetWalletData appends the user's own wallet, its index is no real rank,
				// so "..." replaces the number.
				if(Globals.token.getUserId() == item.getUserId()){
					convertView.setBackgroundResource(R.color.popupNoteColor);
					if(position == filterWallets.size()-1)
						holder.orderText.setText("...");
				}
				else
					convertView.setBackgroundResource(position%2==0?R.color.even:R.color.odd);
			}
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			return mFilter;
		}
		
		private class WalletViewHolder{
			TextView orderText;
			ImageView avatarImg;
			TextView nameText;
			TextView pointText;
		}
		
		private class ItemFilter extends Filter{

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Filter runs this on a background thread. The constraint must be a decimal course
				// id such as "3"; any other text makes parseInt throw NumberFormatException.
				int cId = Integer.parseInt(constraint.toString());
                FilterResults results = new FilterResults();
                
                // Scans the full list, not filterWallets, so successive filters do not narrow each
                // other.
                final ArrayList<Wallet> list = wallets;
                int count = list.size();
                final ArrayList<Wallet> values = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                	Wallet wallet = list.get(i);
                    if(wallet.getCourseId() == cId){
                    	values.add(wallet);
                    }
                }
                results.values= values;
                results.count= values.size();

                return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no match the previous filterWallets stays in place and the view is only
				// invalidated.
				if (results.count > 0) {
					filterWallets = (ArrayList<Wallet>) results.values;
					scoreBoardList.smoothScrollToPosition(0);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
			}
			
		}
	}

	/**
	 * Sorts in place by Balance, highest first; for example 30, 50, 10 becomes 50, 30, 10.
	 * Collections.sort is stable, so equal balances keep their order, and a null list is ignored.
	 */
	public void sortByBalance(ArrayList<Wallet> list) {
		if(list != null)
			Collections.sort(list, new Comparator<Wallet>() {
				@Override
				public int compare(Wallet o1, Wallet o2) {
					// Compares instead of subtracting, so extreme balances cannot overflow into
					// the wrong sign.
					if(o1.Balance == o2.Balance)
						return 0;
					if(o1.Balance < o2.Balance)
						return 1;
					return -1;
				}
			});
    }
	
	/**
	 * Glide rejects a destroyed activity, so the method returns early in that case; a failed load
	 * shows the resId drawable, and the image is centre-cropped with a fade.
	 */
	public static void loadImageWallet(Activity activity, ImageView v, String url, int resId) {
		if(activity == null || activity.isDestroyed())
			return;

		if(v != null){
			Log.e(TAG, ""+url);
			Glide.with(activity)
					.load(url)
					.error(resId)
		        	.diskCacheStrategy(DiskCacheStrategy.ALL)
					.animate(R.anim.fast_fade_in)
					.centerCrop()
					.crossFade()
					.into(v);
		}
    }

	/**
	 * Main load path. The query map is encoded into the URL with Util.encodeUrl and is also handed
	 * to GZipRequest.
	 */
	public void GetWalletData() {
		HashMap<String, String> map = new HashMap<>();
		map.put("courseId", Globals.profile.getCourseId() + "");
		map.put("type", "Point");
		map.put("sort", "Balance");
		map.put("appId", "YOUR_APP_ID");
		String url = Util.encodeUrl(Util.WALLETS_API, map);

		GZipRequest request = new GZipRequest(Request.Method.GET, url, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e(TAG, response);
				// An empty or null body counts as a failed load and shows the warning.
				if(response != null && !response.isEmpty()){
					Gson gson = new Gson();
					ArrayList<Wallet> ws;
					try {
						// The TypeToken keeps the generic List<Wallet> type, and Gson builds an
						// ArrayList for a List target.
						ws = gson.fromJson(response, new TypeToken<List<Wallet>>() {}.getType());
					} catch (JsonSyntaxException e) {
						// A reply that is not a list of wallets fails the load like a request error.
						warnningText.setVisibility(View.VISIBLE);
						sProgressBar.setVisibility(View.GONE);
						return;
					}

					// Searches the user's cached wallets for a "Point" wallet of the profile's
					// course; if several match, the last one wins.
					Wallet myWallet = null;

					ArrayList<Wallet> globalWallets = Globals.getGlobalWallets();
					if(globalWallets != null && globalWallets.size() > 0) {
						for (Wallet wallet : globalWallets) {
							if (wallet.getType().equals("Point") && wallet.getCourseId() == Globals.profile.getCourseId()) {
								Log.e(TAG, gson.toJson(wallet));
								myWallet = wallet;
							}
						}
					}
					// Append the user's own wallet if the board does not already contain it
					if(myWallet != null) {
						boolean myWalletExisted = false;
						// A wallet counts as already present when both user id and course id
						// match; only then is it not appended.
						for (Wallet existedWallet : ws){
							if(existedWallet.getUserId() == myWallet.getUserId() && existedWallet.getCourseId() == myWallet.getCourseId())
								myWalletExisted = true;
						}
						if(!myWalletExisted) {
							ws.add(myWallet);
						}
					}
					// Same in-place refill as processFinishWallet, so the adapter and its filter
					// source see the new rows.
					wallets.clear();
					wallets.addAll(ws);
					if (walletAdapter == null) {
						walletAdapter = new WalletAdapter(wallets, activity);
						scoreBoardList.setAdapter(walletAdapter);
					}else {
						walletAdapter.notifyDataSetChanged();
					}
					scoreBoardList.setVisibility(View.VISIBLE);
				} else{
					warnningText.setVisibility(View.VISIBLE);
				}
				sProgressBar.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network or HTTP error shows a Volley message toast and the retry warning.
				Util.toastVolleyMessage(error, activity);
				warnningText.setVisibility(View.VISIBLE);
				sProgressBar.setVisibility(View.GONE);
			}
		});
		// With caching off, each reload goes to the server instead of replaying a cached reply.
		request.setShouldCache(false);
		queue.add(request);
	}
}
