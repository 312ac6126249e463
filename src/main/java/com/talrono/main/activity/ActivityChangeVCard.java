package com.talrono.main.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.sdk.intent.TalroNo_Intent;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.settings.Consts;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityChangeVCard extends FragmentActivity
{
   /**
    * Gates the Log.e calls in onResume and in the camera branch of the avatar dialog.
    */
   private final boolean   DEBUG            = true;
   private final String    TAG              = "ActivitySettings";

   private Typeface        mTypeface;

   private RelativeLayout  mChangeAvatar;
   /**
    * Built from mFilePath when the camera item is chosen, and rebuilt from it in onActivityResult
    * if the activity was recreated meanwhile.
    */
   private File            mMediaFile;
   /**
    * Survives recreation through the "file_path" key written in onSaveInstanceState and read in
    * onCreate. It stays null until a camera capture is started.
    */
   private String          mFilePath;

   private ImageView       mAvatar;
   /**
    * Placeholder bitmap shown before any avatar loads, and again whenever a load starts.
    */
   private Bitmap          mStub;
   /**
    * Shared by both displayImage calls: cached in memory and on disk, and scaled exactly to the
    * target view.
    */
   private DisplayImageOptions mOptions;

   /**
    * Fetched in onCreate and again on every onResume; mConnReceiver and setUserAvatar use
    * whichever instance was fetched last.
    */
   private TalroNo_XMPPConnect mXMPPConnect;
   

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Every menu item closes the activity, including the home/up button enabled in onCreate.
      finish();
      return true;
   }
   
   @Override
   protected void onPause()
   {
      // Pairs with the registerReceiver call at the end of onResume, so connectivity broadcasts
      // are handled only while the activity is in the foreground.
      unregisterReceiver(mConnReceiver);
      super.onPause();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
      mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
      
      if(DEBUG) Log.e(TAG, "Is connected : " + mXMPPConnect.IsAvailable());
      // Sets the panel's visibility from the connection state at resume time; later changes arrive
      // through mConnReceiver.
      if(mXMPPConnect.IsAvailable()) mChangeAvatar.setVisibility(View.VISIBLE);
      else mChangeAvatar.setVisibility(View.GONE);
      
      if(!mXMPPConnect.IsAvailable())
      {
         // When offline, the old connection is dropped and a new connect is started with the
         // stored server link, port, login, password and device id.
         mXMPPConnect.disconnect();
         mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
         mXMPPConnect.connect(TalroNo_Settings.getLink(this) + TalroNo_Settings.XMPP_SERVER, 
               TalroNo_Settings.XMPP_PORT, 
               TalroNo_Settings.getUserLogin(this), 
               TalroNo_Settings.getUserPassword(this), 
               TalroNo_Settings.getDeviceId(this));
      }
      
      // Registered after the reconnect is started; the receiver then tracks
      // XMPP_CONNECTIVITY_ACTION broadcasts.
      registerReceiver(mConnReceiver, new IntentFilter(TalroNo_Intent.XMPP_CONNECTIVITY_ACTION));
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putString("file_path", mFilePath);
   }

   @Override
   public void onCreate(Bundle saveBundleInstance)
   {
      super.onCreate(saveBundleInstance);
      setContentView(R.layout.activity_change_vcard);
      // the camera's output file outlives a recreation while the camera app is open
      if (saveBundleInstance != null)
         mFilePath = saveBundleInstance.getString("file_path");

      mTypeface = Typeface.createFromAsset(this.getAssets(), this.getString(R.string.helvetica_light));
      
      // Looks up the framework's action bar title view by its id name. If the lookup fails, title
      // is null and only the custom font step is skipped.
      int ab_titleId = this.getResources().getIdentifier("action_bar_title", "id", "android");
      TextView title = (TextView) this.findViewById(ab_titleId);
      if (title != null)
         title.setTypeface(mTypeface);
      this.getActionBar().setTitle(this.getString(R.string.str_button_avatar_edit));
      this.getActionBar().setDisplayHomeAsUpEnabled(true);
      this.getActionBar().setHomeButtonEnabled(true);
      this.getActionBar().setIcon(android.R.color.transparent);
      
      Point displaySize = new Point();
      Display display = getWindowManager().getDefaultDisplay();
      display.getSize(displaySize);
      
      // The image loader is a process-wide singleton, so it is configured only once and later
      // activities reuse it. Settings: 5 threads, a disk cache of 50 * 1024 * 1024 = 52,428,800
      // bytes holding at most 10000 files, and a 5000 ms connect and 30000 ms read timeout.
      if(!ImageLoader.getInstance().isInited())
      {
         ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
               this)
         .threadPoolSize(5)
         .threadPriority(Thread.MAX_PRIORITY)
         .diskCacheSize(50 * 1024 * 1024)
         .diskCacheFileCount(10000)
         .imageDownloader(new BaseImageDownloader(this, 5000, 30000))
         .build();
  
         ImageLoader.getInstance().init(config);
      }
      
      mOptions = new DisplayImageOptions.Builder()
         .cacheInMemory(true)
         .cacheOnDisk(true)
         .imageScaleType(ImageScaleType.EXACTLY)
         .build();
      
      // Loaded synchronously on the main thread so the placeholder is ready before the first
      // displayImage call uses it.
      mStub = ImageLoader.getInstance().loadImageSync("drawable://2130837861");
      
      mAvatar = (ImageView) findViewById(R.id.avatar);
      // The avatar spans the full width and half the display height; a 1920 px tall display gives
      // a 960 px avatar.
      RelativeLayout.LayoutParams avatar_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displaySize.y/2);
      mAvatar.setLayoutParams(avatar_param);
      mAvatar.setImageBitmap(mStub);
      
      mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(this);
      
      // The stored setting wins. A null or empty value falls back to the avatar reported by the
      // connection, and if that is null too, the placeholder stays.
      String imageUri = TalroNo_Settings.getUserAvatar(this);
      if(imageUri == null || imageUri.length() == 0) imageUri = mXMPPConnect.getUserAvatar();
      
      if(imageUri != null)
      {
         // The listener shows the placeholder when loading starts and the loaded bitmap when it
         // completes. A failure or cancellation leaves the placeholder in place.
         ImageLoader.getInstance().displayImage(imageUri, mAvatar, mOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
               ImageView imageView = (ImageView) view;
               imageView.setImageBitmap(mStub);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason){}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
               ImageView imageView = (ImageView) view;
               imageView.setImageBitmap(loadedImage);
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view){}
         });
      }
      
      // Plain concatenation; stored values "7" and "9001234567" display as "79001234567".
      String number = TalroNo_Settings.getCountryCode(this) + TalroNo_Settings.getPhoneNumber(this);
      
      TextView contact_number_info = (TextView) this.findViewById(R.id.number_info);
      contact_number_info.setTypeface(mTypeface);
      
      TextView contact_number = (TextView) this.findViewById(R.id.number);
      contact_number.setText(number);
      contact_number.setTypeface(mTypeface);
      
      // Assigned here, before onResume reads it, because onResume always runs after onCreate.
      mChangeAvatar = (RelativeLayout) findViewById(R.id.change_avatar);
      
      Button button_change_avatar = (Button) findViewById(R.id.button_change_avatar);
      button_change_avatar.setTypeface(mTypeface);
      button_change_avatar.setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v)
         {
            showDialogChangeAvatar();
         }
      });
   }
   
   @Override
   public void onActivityResult(int RequestCode, int ResultCode, Intent data)
   {
      // Stays null for unknown request codes, for results other than RESULT_OK, and when the
      // gallery returns no data URI; then nothing is displayed or stored.
      String url = null;
      switch (RequestCode)
      {
         case Consts.REQUEST_CODE_SELECT_PICTURE: //Select From Galery
            
            if (ResultCode == Activity.RESULT_OK)
            {
               Uri selectedImageUri = data.getData();
               if (selectedImageUri != null)
               {
                  // Resolves the gallery's content URI to a filesystem path through MediaStore's
                  // DATA column.
                  url = getFileNameByUri(this,selectedImageUri);
               }
            }
            break;
            
         case Consts.REQUEST_CODE_NEW_PICTURE: //Select From Camera
            if (ResultCode == Activity.RESULT_OK)
            {
            
               try
               {
                  // mFilePath and mMediaFile are set when the camera item is chosen. If the
                  // activity was recreated while the camera app was open, mMediaFile is null
                  // again, so it is rebuilt from mFilePath here.
                  if (mMediaFile == null)
                  {
                     mMediaFile = new File(mFilePath);
                     if (!mMediaFile.exists())
                     {
                        mMediaFile.getParentFile().mkdirs();
                        mMediaFile.createNewFile();
                     }
                  }
                  
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }
               
               // The camera was told to write into this file through EXTRA_OUTPUT, so its path is
               // the new picture.
               url = mMediaFile.getAbsolutePath();
            }
            break;
            
         default:
            break;
      }
      
      String imageUri = "file://"+url;
      if(url != null)
      {
         ImageLoader.getInstance().displayImage(imageUri, mAvatar, mOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
               ImageView imageView = (ImageView) view;
               imageView.setImageBitmap(mStub);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason){}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
               ImageView imageView = (ImageView) view;
               imageView.setImageBitmap(loadedImage);
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view){}
         });
         // Must be saved before setUserAvatar runs, because that method reads the avatar back from
         // the settings.
         TalroNo_Settings.setUserAvatar(this, imageUri);
         setUserAvatar();
      }
      
      super.onActivityResult(RequestCode, ResultCode, data);
   }
   
   private void setUserAvatar()
   {
      String url = TalroNo_Settings.getUserAvatar(this);
      if(url != null && url.length() > 7)
      {
         url = url.replace("file://", "");
         mXMPPConnect.setUserAvatar(url);
      }
   }
   
   /**
    * Each broadcast re-checks the connection and applies the result on the UI thread. When the
    * connection is available, it also re-sends the stored avatar, so the server receives it after
    * every reconnect.
    */
   private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         if(mXMPPConnect.IsAvailable())
         {
            runOnUiThread(new Runnable()
            {
               
               @Override
               public void run()
               {
                  mChangeAvatar.setVisibility(View.VISIBLE);
                  setUserAvatar();
               }
            });
         }
         else
         {
            runOnUiThread(new Runnable()
            {
               
               @Override
               public void run()
               {
                  mChangeAvatar.setVisibility(View.GONE);
               }
            });
         }
      }
   };
   
   @SuppressLint("InflateParams")
   private void showDialogChangeAvatar()
   {
      // Array order must match the positions handled below: 0 is the gallery and 1 is the camera,
      // for both the icons and the click actions.
      final String values[] = getResources().getStringArray(R.array.attach_avatar_array);

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, values){
         @Override
         public View getView(int position, View convertView, ViewGroup parent){

            // A row is set up only when first inflated; a recycled convertView is returned as is,
            // keeping its earlier text, font and icon.
            if (convertView == null) {
               convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_1, null);
               TextView item = ((TextView) convertView.findViewById(android.R.id.text1));
               item.setCompoundDrawablePadding(20);
               item.setGravity(Gravity.CENTER_VERTICAL);
               item.setText(values[position]);
               item.setTypeface(mTypeface);
               switch (position)
               {
                  case 0:
                     item.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_galery), null, null, null);
                     break;

                  case 1:
                     item.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_photo), null, null, null);
                     break;

                  default:
                     break;
               }
            }
            return convertView;
         }
      };
                  
      // The list is created first and passed to setView, and its adapter and click listener are
      // attached after the dialog is created.
      ListView list = new ListView(this);

      TextView title = new TextView(this);
      title.setText(getString(R.string.title_set_avatar));
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      title.setPadding(50, 30, 50, 30);

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
      builder.setCustomTitle(title).setView(list);
      // Declared final so the item click listener can dismiss it.
      final AlertDialog dialog = builder.create();

      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id){

            // Position 0 leads to REQUEST_CODE_SELECT_PICTURE and position 1 to
            // REQUEST_CODE_NEW_PICTURE; onActivityResult switches on these same codes.
            if (position == 0)
            {
               Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
               startActivityForResult(Intent.createChooser(i, "Select Picture"), Consts.REQUEST_CODE_SELECT_PICTURE);
            }

            if (position == 1)
            {
               // The camera is started only when external storage is mounted. Otherwise nothing
               // starts, but the dialog is still dismissed.
               if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
               {
                  // mFilePath is kept in a field so onActivityResult can rebuild mMediaFile from
                  // it.
                  mFilePath = getFilePath();

                  mMediaFile = new File(mFilePath);
                  
                  if(DEBUG) Log.e(TAG,"FILE_PATH: " + mMediaFile);

                  try
                  {
                     // The output file is created in advance so it exists at the URI handed to the
                     // camera. An IOException here is ignored, and the camera is still started.
                     if (!mMediaFile.exists())
                     {
                        mMediaFile.getParentFile().mkdirs();
                        mMediaFile.createNewFile();
                     }
                  }
                  catch (IOException e)
                  {
                  }
                  
                  Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                  i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mMediaFile));
                  startActivityForResult(i, Consts.REQUEST_CODE_NEW_PICTURE);
               }
            }

            // Runs for every position, so any tap closes the dialog.
            dialog.dismiss();
         }
      });
      dialog.show();
   }

   private String getFileNameByUri(Context context, Uri uri)
   {
      // Queries only the DATA column and returns its value from the first row of the cursor.
      String[] proj = { MediaStore.Images.Media.DATA };
      CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
      Cursor cursor = loader.loadInBackground();
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      String path = cursor.getString(column_index);
      cursor.close();
      return path;
   }
   
   private String getFilePath()
   {
      // The pattern gives 14 digits (day, month, four-digit year, 24-hour hours, minutes,
      // seconds), and Locale.US keeps them ASCII. Two captures within the same second therefore
      // get the same file name.
      @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date());
      String imageFileName = "talrono_" + timeStamp;
      // The path has the form <external storage>/Android/data/<package>/talrono_<timestamp>.jpg.
      return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/" + this.getPackageName() + File.separatorChar + imageFileName + ".jpg";
   }
}
