/*
 * Shows a grid of other games from a store folder that is kept in step with a remote version
 * number. onCreate resolves the folder and starts LoadTask. In the background, LoadTask compares
 * the remote version with the one saved in shared preferences and downloads and unpacks a newer
 * archive. If there is no newer version and no ArcadeGame.xml exists yet, it unpacks the bundled
 * archive instead. Back on the UI thread, the XML is parsed into rows for the GridView. While
 * isLoading is true, a timer ticks every 100 ms and spins the loading image through the handler;
 * it stops at its first tick after loading ends.
 */
package com.game.store.allview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MoreGameActivity extends Activity {

	private Context context;
	private GridView gridView;//moregame_item_collection中的moregame_item所疊加起來的Grid View
	/**
	 * Rows are keyed title, info, img, img_new, package and newFlag. The adapter and the click
	 * handler both index this list by grid position.
	 */
	private List<Map<String, Object>> gameList;//從ArcadeGame.xml分析資料放在ArrayList/HashMap中
	private String storeDir = "";
	/**
	 * Set by isNewVersionAvailable on the background thread and saved by syncGameStore after a
	 * successful download.
	 */
	private int availableVersion;

	/**
	 * is loading
	 */
	public boolean isLoading = false;
	
	/**
	 * Runs syncGameStore off the UI thread, then builds the grid on the UI thread. The Integer
	 * result is always 0 and is only passed through.
	 */
	class LoadTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			return syncInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishLoading(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingIndicator();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		
		protected Integer syncInBackground(String... params) {
			syncGameStore();
			return 0;
		}


		protected void finishLoading(Integer result) {
			super.onPostExecute(result);
			showGameList();
			// Cleared after the grid is built, so the timer's next tick sends message 2 and hides
			// the loading views.
			isLoading = false;
		}

		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * game item click
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	private void onGameItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the store app's page for the clicked row's package. The position maps straight
		// into gameList because the adapter shows rows in list order. If no app handles market
		// URIs, the click does nothing.
		Uri uri = Uri.parse("market://details?id=" + gameList.get(position).get("package"));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// market not exist!
		}
	}
	
	/**
	 * sync game store 
	 */
	private void syncGameStore() {
		// There are three outcomes. A newer remote version triggers a download. Otherwise,
		// including when the version fetch fails, the bundled archive is unpacked only if the
		// store has no ArcadeGame.xml yet. If that file exists, nothing is done.
		if (isNewVersionAvailable())
		{
			// save the new version only once its store is in place, so a failed download is tried again
			if (GameStoreDownloader.downloadGameStore(StoreConfig.getZipUrl(), this))
			{
				// The same preferences name and key are read back in isNewVersionAvailable.
				SharedPreferences sp = context.getSharedPreferences("MORE_GAME_SP_TITLE", Activity.MODE_PRIVATE);  
				SharedPreferences.Editor ed = sp.edit();  
				ed.putInt("MORE_GAME_SP_VERSION", availableVersion);  
				ed.commit(); 
			}
		}
		else
		{
			String localStoreFilePath = storeDir + "/ArcadeGame.xml";
			File localStoreFile = new File(localStoreFilePath);
			if (!localStoreFile.exists())
			{
				loadLocalStore();
			}
		}
	}
	
	
	/**
	 * load local store
	 */
	private void loadLocalStore() {
        try {
        	Log.i("moregamelog","useLocalStore");
        	GameStoreExtractor gameStoreExtractor = new GameStoreExtractor(this.context);
			// Unpacks moregames.zip from assets, and the remote archive is downloaded only if that
			// fails. The saved version is not updated on either path.
			boolean isSuccess = gameStoreExtractor.copyBundledZip();
        	 if (!isSuccess) {
     			// copy failed! then also try downloading
     			Log.i("moregamelog","useLocalStore = !copyResult");
          		GameStoreDownloader.downloadGameStore(StoreConfig.getZipUrl(), this);
        	 }
        } catch (Exception e) {
   			e.printStackTrace();
		}
	}
	
	/**
	 * is new version available
	 * @return
	 */
	private boolean isNewVersionAvailable() {
		
		String versionUrl = StoreConfig.getVersionUrl();
		
		Log.i("moregamelog","doInBg - 1");
		// A null result covers network, timeout and parse failures alike, and sends the caller
		// down the local-store path.
		VersionInfo agVersionInfo = GameStoreDownloader.fetchVersion(versionUrl);
    	if (agVersionInfo==null)
    	{
    		return false;
    	}
    	
    	SharedPreferences sp = context.getApplicationContext().getSharedPreferences("MORE_GAME_SP_TITLE", Activity.MODE_PRIVATE);  
        // Without a saved value the default 43 is used. Example: remote 45 against nothing saved
        // gives 45 > 43, so availableVersion becomes 45 and true is returned, while remote 43
        // returns false.
        int oldVersion = sp.getInt("MORE_GAME_SP_VERSION", StoreConfig.getDefaultVersion());
    	
    	if (agVersionInfo.getVersion() > oldVersion)
    	{
    		availableVersion = agVersionInfo.getVersion();
            return true;
    	}
    	else
    	{
    		return false;
    	}
	}
	
	/**
	 * show game list
	 */
	private void showGameList() {
		// An empty list comes from a missing or unreadable XML or from having no other games. In
		// that case the refresh text is shown so the user can retry.
		gameList = readGameList();
    	if (gameList.isEmpty()) {
    		// show refresh
    		refreshText.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		refreshText.setVisibility(View.GONE);
    	}
    	
    	// bind data to grid view
		GameListAdapter ga = new GameListAdapter(this);
		// The column count follows the orientation at the time the list is built: 3 in portrait, 5
		// in landscape.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(5);
		}
		gridView.setAdapter(ga);
		gridView.setOnItemClickListener((parent, view, position, id) -> onGameItemClick(parent, view, position, id));  
    
	}
	
	/**
	 * Read game list
	 * @return
	 */
    private List<Map<String, Object>> readGameList() {
		// Any failure, including a missing file or a parse error, leaves the list empty rather
		// than null.
		List<Map<String, Object>> rtnList = new ArrayList<>();
		Map<String, Object> row = new HashMap<>(); 
		String localstoreFilePath = storeDir +"/ArcadeGame.xml";
		File localStoreFile = new File(localstoreFilePath);
		if (localStoreFile.exists())
		{
			try (InputStream in = new FileInputStream(localStoreFile)) {
			    List<GameEntry> agList = ArcadeGameParser.parseGameList(in);
				if (agList==null)
			    {
			    	Log.i("moregamelog","agList is null!");
			    }
				else
				{
					Iterator<GameEntry> it = agList.iterator();
					while (it.hasNext()) {
					   GameEntry ag = it.next();   
					   // The entry for this app's own package is left out of the grid.
					   if (getPackageName().equals(ag.getPackageName())) {
						   continue;
					   }
					   row = new HashMap<>(); 
					   row.put("title", ag.getTitle());
					   row.put("info", ag.getInfo());
					   // Icon paths point into the store folder where the archive was unpacked.
					   // newIcon.png is one badge image shared by every row.
					   row.put("img", storeDir +"/" + ag.getIconName());
					   row.put("img_new", storeDir +"/newIcon.png");
					   row.put("package", ag.getPackageName());
					   row.put("newFlag", ag.getNewFlag());
					   rtnList.add(row);
					}
				}
			    
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rtnList;
	}
    
    /**
     * start loading
     */
    public void startLoading() {
		isLoading = true;
		refreshText.setVisibility(View.GONE);
		// Each call starts a new task. The empty string reaches syncInBackground but is never
		// read.
		new LoadTask().execute("");
	}

    /**
     * show loading indicator
     */
    public void showLoadingIndicator() {
		TimerTask task = new TimerTask() {

			public void run() {
				Message message = new Message();
				message.what = isLoading ? 1 : 2;
				handler.sendMessage(message);
			}
		};
		// A timer is created only when none is running, so a repeated call while loading adds no
		// second one. The task runs on the timer's daemon thread, which is why it posts messages
		// to the handler instead of touching views.
		if (refreshTimer == null) {
			refreshTimer = new Timer(true);
			refreshTimer.schedule(task, 1L,100L);
		}
	}

	/**
	 * bind grid view
	 */
	public final class ViewHolder {
		public ImageView icon;
		public ImageView newFlagView;
		public TextView titleView;

	}
	
	/**
	 * game list adapter - for event
	 */
	public class GameListAdapter extends BaseAdapter {

        private LayoutInflater inflater; 
        
        public GameListAdapter(Context context){ 
                this.inflater = LayoutInflater.from(context); 
        } 
		@Override
		public int getCount() {
			return gameList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New views get a holder stored as their tag, and recycled views reuse it. Because of
			// this, each bind must set every view's state, as both sides of the newFlag test below
			// do.
			if (convertView==null){
                viewHolder = new ViewHolder();                 
                convertView = this.inflater.inflate(com.game.store.res.R.layout.moregame_item, null);              
                viewHolder.icon = convertView.findViewById(com.game.store.res.R.id.img);  
                viewHolder.newFlagView = convertView.findViewById(com.game.store.res.R.id.img_new);
                viewHolder.titleView = convertView.findViewById(com.game.store.res.R.id.title);
                convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)convertView.getTag();          
			}
                                                                                
	            // Only the exact string "1" shows the badge; any other value, including an empty
	            // one, hides it.
	            if (gameList.get(position).get("newFlag").equals("1")) {
	            	viewHolder.newFlagView.setImageDrawable(new BitmapDrawable((String) gameList.get(position).get("img_new")));
	            	viewHolder.newFlagView.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	viewHolder.newFlagView.setVisibility(View.GONE);
	            }
	            
	            // The icon file is decoded from its path on every bind.
	            viewHolder.icon.setImageDrawable(new BitmapDrawable((String) gameList.get(position).get("img")));
	            viewHolder.titleView.setText((String) gameList.get(position).get("title"));
          
           
			return convertView;
		}
		
	}

	private TextView loadingText;
	private ImageView loadingImage;
	private ImageButton closeButton;
	private RelativeLayout loadingLayout;
	private TextView refreshText;

	public String downloadGamesExtraKey = "IS_DOWNLOAD_GAMES";
	private Boolean downloadGamesFlag = false;
	
	Timer refreshTimer;
	
	/**
	 * Created on the UI thread while the activity is constructed, so its messages are handled
	 * there. Message 1 makes the loading views visible and turns the image 10 degrees per 100 ms
	 * tick. Message 2 cancels and clears the timer so that showLoadingIndicator can start a new
	 * one.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadingImage.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				loadingImage.setRotation(loadingImage.getRotation() + 10f);
				break;
			case 2:
				if (refreshTimer!=null) {
					refreshTimer.cancel();	
				}
				refreshTimer = null;
				loadingImage.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.game.store.res.R.layout.moregame);

		context = this;
		refreshText = findViewById(com.game.store.res.R.id.txt_moregame_refresh);
		refreshText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshText.setVisibility(View.GONE);
				startLoading();
			}

		});

		closeButton = findViewById(com.game.store.res.R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MoreGameActivity.this.finish();
			}
		});

		loadingImage = findViewById(com.game.store.res.R.id.loging_img);
		loadingLayout = findViewById(com.game.store.res.R.id.main_Longing);
		loadingText = findViewById(com.game.store.res.R.id.loging_txt);
		gridView = findViewById(com.game.store.res.R.id.gv_moregame);
		gridView.setCacheColorHint(0);
		gridView.setFastScrollEnabled(true);
        gridView.setSelector(com.game.store.res.R.drawable.row_game_item_list_selector);
        
        // Must be set before startLoading, because the background task and readGameList build
        // their paths from it.
        storeDir = StoreConfig.getStoreDirectory(this);

		if (getIntent().getExtras() != null) {
			downloadGamesFlag = getIntent().getExtras()
					.getBoolean(downloadGamesExtraKey, false);
		}

		startLoading();
	}
}
