/*
 * Shows a list of games built from string-array resources and, when a row is tapped, downloads
 * that game's APK and hands it to the system installer. onCreate fills EfficientAdapter with name,
 * size and description arrays, and keeps the base and apk arrays for building download URLs. A
 * click starts a worker thread that runs getDataSource. That method claims the idle flag, opens
 * the shared static connection through isConnect and streams the body to external storage. The
 * worker never touches views; it posts what-codes to handler, which updates the window progress
 * bar and title on the UI thread and reads the byte counters the worker writes.
 */
package com.norteno.mus;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lists the games from the string array resources and downloads and installs
 * the APK of the clicked game.
 */
public class AppListActivity extends ListActivity {

	/**
	 * Set by isConnect and then read by getDataSource on the same worker thread, so the connection
	 * must be opened by isConnect before getDataSource connects or reads it.
	 */
	private static HttpURLConnection connection;
	private static URL apkUrl;
	/**
	 * Last HTTP response code seen by isConnect, or -1 before any attempt.
	 */
	private static int state = -1;

	/**
	 * Indexed by list position, so APP_BASE and APP_APK must line up entry for entry with the
	 * names shown in the adapter.
	 */
	private String[] APP_BASE;
	private String[] APP_APK;

	/**
	 * Assigned in onCreate and used by handler for some progress and title calls, so it points at
	 * the most recently created instance.
	 */
	public static AppListActivity singleton;
	/**
	 * Created on the UI thread, so its messages run there: -1 shows an error toast and resets the
	 * title, 100 shows the progress bar, 101 updates the percentage, and 102 reports completion.
	 */
	private Handler handler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {

			if(!Thread.currentThread().isInterrupted()){ 
				switch (msg.what) {
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(AppListActivity.this, error, Toast.LENGTH_LONG).show();
					singleton.setProgressBarVisibility(false);
					singleton.setProgressBarIndeterminateVisibility(false);
					singleton.setTitle( "HOT GAMES");
					break;

				case 100:
					AppListActivity.this.setProgressBarVisibility(true);
					AppListActivity.this.setProgressBarIndeterminateVisibility(true);
					break;
				case 101:
					// The long multiply keeps downLoadFileSize * 100 from overflowing int for
					// large files; for example, 512 of 2048 bytes gives 25, and setProgress gets
					// 2500 on the 0 to 10000 window progress scale.
					int perc = (int) ((downLoadFileSize * 100L) / fileSize);
					singleton.setProgress((perc * 100));
					AppListActivity.this.setTitle(perc + "%");
					break;
				case 102:
					Toast.makeText(AppListActivity.this,"Download complete",
							   Toast.LENGTH_LONG).show();
					singleton.setProgressBarVisibility(false);
					singleton.setProgressBarIndeterminateVisibility(false);
					singleton.setTitle( "HOT GAMES");
				break;
				}
			}
			super.handleMessage(msg);

		}
	};
	/**
	 * Used by the worker thread to pass only a what-code; the handler reads the counters itself.
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	// Toasts must be shown from the UI thread, so errors go through the handler
	private void sendError(String error) {
		Message msg = new Message();
		msg.what = -1;
		Bundle data = new Bundle();
		data.putString("error", error);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	/**
	 * Written by the worker and read by handler case 101; fileSize is the Content-Length, which
	 * getDataSource has already checked is positive before any 101 message is sent.
	 */
	int downLoadFileSize;
	int fileSize;

	private static String succ;
    private String currentTempFilePath = "";
    /**
     * Binds one row per game with a cached ViewHolder, so a recycled row view skips the
     * findViewById calls.
     */
    private static class EfficientAdapter extends BaseAdapter {
		private Bitmap[] APP_ICON;
		private Drawable mItemBg1;
		private Drawable mItemBg2;

		
		private LayoutInflater mInflater;

		private String[] APP_DEC;

		private String[] APP_SIZE;

		private String[] APP_NAME;

		public EfficientAdapter(Context context,String[]app_name,String[]app_size,String[]app_dec) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			// The ten icons are decoded once per adapter and indexed by position, so icon
			// positions run from 0 to 9.
			APP_ICON = new Bitmap[]{
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame1),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame2),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame3),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame4),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame5),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame6),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame7),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame8),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame9),
					BitmapFactory.decodeResource(context.getResources(),R.drawable.goodgame10)};
			mItemBg1 = context.getResources().getDrawable(R.drawable.item_cany_btn_a);
			mItemBg2 = context.getResources().getDrawable(R.drawable.item_green_btn_b);
			
			this.APP_NAME = app_name;
			this.APP_SIZE = app_size;
			this.APP_DEC = app_dec;
		}

		/**
		 * The number of items in the list is determined by the number of app
		 * names in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {

			
			// When the name array could not be read, the count falls back to 10, the number of
			// icons decoded above.
			return (APP_NAME != null) ? APP_NAME.length : 10;
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficient to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls
			// to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no
			// need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_app_line, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.item_name);
				holder.sizeTxt = (TextView) convertView.findViewById(R.id.item_size);
				holder.decTxt = (TextView) convertView.findViewById(R.id.item_dec);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			holder.layout
					.setBackgroundDrawable((position & 1) == 1 ? mItemBg1 : mItemBg2);
			
			// Odd positions got mItemBg1 and even ones got mItemBg2 (position 3 gives 3 & 1 = 1,
			// so mItemBg1). The name, size and description arrays must each have an entry for
			// every position below getCount.
			holder.nameTxt.setText(APP_NAME[position]);
			
			holder.sizeTxt.setText(APP_SIZE[position]);
			
			holder.decTxt.setText(APP_DEC[position]);
			
			
			holder.icon.setImageBitmap((APP_ICON != null) ? APP_ICON[position]
					: null);

			return convertView;
		}

		static class ViewHolder {
			LinearLayout layout;
			ImageView icon;
			TextView nameTxt;
			TextView sizeTxt;
			TextView decTxt;
		}
	}
	
	
	/**
	 * True while no download is running; getDataSource reads it and clears it atomically, and its
	 * finish and failure paths set it back to true.
	 */
	volatile boolean idle = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
		// Window features must be requested before setContentView, or the progress bar used by
		// handler is not available.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.app_list);

		// Either array can be null if its resource fails to load, and onListItemClick indexes both
		// directly.
		APP_BASE =ConsUtils.getStringArray(this, R.array.app_item_base);
		APP_APK =ConsUtils.getStringArray(this, R.array.app_item_apk);

		setListAdapter(new EfficientAdapter(this,ConsUtils.getStringArray(this, R.array.app_item_name),
											     ConsUtils.getStringArray(this, R.array.app_item_size),
											     ConsUtils.getStringArray(this, R.array.app_item_dec)));
		
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The base and apk entries at the clicked position form one URL, for example base b and
		// apk a give a URL ending in a.apk.
		String strURL = buildUrl(APP_BASE[position],APP_APK[position]);
		
		Log.w("$$$$$$$$$$$$$$onListItemClick", APP_BASE[position] +"   "+APP_APK[position]+ "   "+strURL);
		
		getFile(strURL);
	}

	
	private void getFile(final String strPath){
		Log.w("$$$$$$$$$$$$$$getFile", "begin.....");
		try{
			// The download runs off the UI thread; anything getDataSource throws stops at this run
			// method, and no error toast is posted for it.
			Runnable r = new Runnable() {
				public void run() {
					try {
						getDataSource(strPath);
					} catch (Exception e) {
					}
				}
			};
			Thread loadThread = new Thread(r);
			loadThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void getDataSource(String strPath) throws Exception {
		if (!URLUtil.isNetworkUrl(strPath)) {
			
		} else {
			Log.w("$$$$$$$$$$$$$$getDataSource", "begin.....");

			boolean free;
			// Reading and clearing idle under one lock means that only one of two quick clicks
			// wins; the loser finds free false and returns without doing anything.
			synchronized (this) {
				free = idle;
				idle = false;
			}
			if (free) {
				String url = isConnect(strPath);
				// isConnect returns null unless the server answered 200, and idle must be reset
				// here or no later download could start.
				if (url == null) {
					idle = true;
					sendError("sorry,APK not exist!");
					return;
				}
				Log.w("$$$$$$$$$$$$$$getDataSource", "connect.....");
				connection.connect();
				InputStream is = connection.getInputStream();
				// Content-Length is -1 when the server does not send it, and that case is caught
				// just below.
				fileSize = connection.getContentLength();
				if (is == null) {
					idle = true;
				} else {
					// A positive size is required because handler case 101 divides by fileSize.
					if (fileSize <= 0) {
						idle = true;
						sendError("download failed");
						is.close();
					} else {
							//SD卡下载并打开
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								FileOutputStream fos = null;
								try {
									File SDFile = Environment.getExternalStorageDirectory();
									File dir = new File(SDFile.getAbsolutePath() + "/holdgoodapk");
									if (!dir.exists()) {
										dir.mkdir();
									}
									// Every download goes to the same fixed path, and
									// FileOutputStream truncates it, so each new download replaces
									// the previous APK.
									File myFile = new File(dir + File.separator + "hold.apk");
									if (!myFile.exists()) {
										myFile.createNewFile();
									}
									currentTempFilePath = myFile.getAbsolutePath();
									fos = new FileOutputStream(myFile);
									byte buf[] = new byte[1024];
									downLoadFileSize = 0;
									// Sent before the first chunk, so the bar is visible before
									// any 101 updates arrive.
									sendMsg(100);
									do {
										// 循环读取
										int numread = is.read(buf);
										// read returns -1 at end of stream; the file is closed
										// before the installer opens it.
										if (numread <= 0) {

											fos.close();
											sendMsg(102);
											Log.w("$$$$$$$$$$$$$$getDataSource", "openFile.....");
											openFile(myFile);// 打开文件
											idle = true;
											break;
										}
										fos.write(buf, 0, numread);
										downLoadFileSize += numread;
										// One message is posted per chunk of at most 1024 bytes,
										// so a 1 MB file posts about a thousand progress updates.
										sendMsg(101);
								

									} while (true);

								} catch (Exception e) {
									idle = true;
									sendError("download failed");
									if (fos != null) {
										fos.close();
									}
								}
							} else {
								sendError("no SDcard support");
								idle = true;
							}

							// Runs after success, failure and the no-storage case alike, releasing
							// the stream and the shared connection.
							try {
								is.close();
								connection.disconnect();
							} catch (Exception ex) {
							}
						
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the download URL from a host prefix and an APK name, adding the .apk suffix.
	 */
	private String buildUrl(String base,String apk){
		return "https://"+base+".googlecode.com/files/" + apk + ".apk";
	}
	
	
	 // 打开文件
	  private void openFile(File f) {
		  	Log.w("$$$$$$$$$$$$$$openFile", "openFile.....");
		    Intent intent = new Intent();
		    // The file comes from the worker thread's download path and is opened as a separate
		    // task.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setAction(android.content.Intent.ACTION_VIEW);

		    // 调用系统程序打开文件
		    intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		    // The package-archive MIME type routes the file to the system installer.
		    startActivity(intent);
		  }
	 
	//删除临时下载文件
	  private void delFile(String strFileName) {

		    File myFile = new File(strFileName);
		    if(myFile.exists())
		     {
		         myFile.delete();
		     }

		  }
	  
	@Override
	protected void onResume() {
		// Each time the activity comes back to the front, for example after the installer closes,
		// the last downloaded APK is deleted.
		delFile(currentTempFilePath);
		super.onResume();
	}

	/**
	 * Opens the shared connection and returns a non-null string only for a 200 response;
	 * getDataSource uses the result only as a null check.
	 */
	private synchronized String isConnect(String url) {
		Log.w("$$$$$$$$$$$$$$isConnect", "begin....." + url);
		int counts = 0;
		succ = null;
		if (!URLUtil.isNetworkUrl(url)) {
			return succ;
		} else {
			if (url != null && url.length() > 0) {
				// Retry up to five times while opening the connection throws;
				// any response code ends the loop
				while (counts < 5) {
					try {
						apkUrl = new URL(url);
						connection = (HttpURLConnection) apkUrl.openConnection();
						state = connection.getResponseCode();
						Log.w("$$$$$$$$$$$$$$isConnect", "state....." + state);
						// Any other status closes the connection and leaves succ null, so
						// getDataSource reports the APK as missing.
						if (state == 200) {
							succ = connection.getURL().toString();
							Log.w("----------succ------------", succ + "");
						} else {
							connection.disconnect();
						}
					} catch (Exception ex) {
						counts++;
						continue;
					}
					// Reached after any response, so the retry count only grows when opening the
					// connection throws; after five such failures the result is null.
					break;
				}
			} else {
				succ = null;
				return succ;
			}
		}
		Log.w("$$$$$$$$$$$$$$isConnect", "end....." + succ);
		return succ;
	}
	
	 
}
