/*
 * Launcher activity that starts a background download of the category catalogue as soon as it is
 * created, then shows either an intro with pages and a user-agreement gate (when no login or
 * password is stored) or a simple version screen (when credentials exist). The inner HttpRequest
 * task sends a GET carrying the last saved ETag and, on a 200 answer, hands the body to parseData,
 * which rebuilds the catalogue tables through DbAdapter, stores settings through Utils and saves
 * the new ETag. onPostExecute maps the task's integer result to either a delayed move to the main
 * screen or an error dialog that closes the activity. mDbAdapter is assigned in onCreate before
 * the task is executed, because parseData uses it on the background thread.
 */
package com.talrono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.network.TalroNoHttpClient;
import com.talrono.catalog.utils.Consts;
import com.talrono.catalog.utils.Utils;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.adapter.AdapterStartPages;
import com.talrono.registration.activity.ActivityRegistration;
import com.talrono.sdk.contact.TalroNo_Contacts;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.utils.AuthImageDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalroNo extends FragmentActivity {
    /**
     * Local failure codes returned by doInBackground through the same Integer as real HTTP status
     * codes; onPostExecute's switch tells them apart from 200 and 304 by value.
     */
    private static final int HTTP_ERROR_INTERNET_DISCONNECTED = 106;
    private static final int HTTP_ERROR_TIMEOUT = 110;
    private static final int HTTP_PROTOCOL_ERROR = 107;
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_MODIFIED = 304;

    /**
     * Request and response headers for HTTP conditional GET: the stored Etag value goes back as
     * If-None-Match so the server can answer 304 without a body.
     */
    private static final String TAG_HASH_REQUEST = "If-None-Match";
    private static final String TAG_HASH_RESPONSE = "Etag";

    /**
     * The %s is filled with Utils.getLanguage() in onCreate and the result is appended to
     * TALRONO_HOST.
     */
    private static final String TALRONO_REQUEST = "/?action=get_categories_data&version=1.4&lang=%s";
    private static final String TALRONO_HOST = Consts.API_SERVER;

    private DbAdapter mDbAdapter = null;
    /**
     * Created with the activity so that onBackPressed can cancel the same instance that onCreate
     * executes; an AsyncTask instance can be executed only once.
     */
    private HttpRequest mHttpRequest = new HttpRequest();

    private ViewPager mPager;
    private AdapterStartPages mPagerAdapter;
    private Typeface mTypeface;

    private CheckBox mAgreement;
    private TextView mAgreementText;
    private Button mEnter;
    private CirclePageIndicator mPageIndicator;
    private TextView mStartText;

    /**
     * Five intro pages are added to the pager from these URIs; page 0 has no caption, which is why
     * mTextStartPages holds only four entries.
     */
    String[] mUrlStartPages = new String[]{
            "drawable://2130837856",
            "drawable://2130837857",
            "drawable://2130837858",
            "drawable://2130837859",
            "drawable://2130837860"
    };
    /**
     * Indexed with position - 1 by the page listeners, e.g. page 3 shows mTextStartPages[2],
     * str_startpage_4; pages 1 to 4 cover indexes 0 to 3.
     */
    int[] mTextStartPages = new int[]{
            R.string.str_startpage_2,
            R.string.str_startpage_3,
            R.string.str_startpage_4,
            R.string.str_startpage_5
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialization singletone for image loading
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(5)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .imageDownloader(new AuthImageDownloader(this, 5000, 30000))
                    .build();
            ImageLoader.getInstance().init(config);
        }
        //send session analytics
        AnalyticsModule.sendSession(this);
        
        // Must run before either setContentView call below, as Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        String login = TalroNo_Settings.getUserLogin(this);
        String password = TalroNo_Settings.getUserPassword(this);

        //Инициализация БД
        mDbAdapter = DbAdapter.getDbAdapter(this);

        //Запрос на сервер talroNo
        String url = TALRONO_HOST + String.format(TALRONO_REQUEST, Utils.getLanguage());
        // Executed before the layout branch, so the catalogue is fetched both for new users on the
        // intro and for logged-in users on the version screen.
        mHttpRequest.execute(url);


        //Если пользователь не зарегистрирован
        if ((login.length() <= 0) || (password.length() <= 0)) {
            setContentView(R.layout.catalog_activity_intro);

            mTypeface = Typeface.createFromAsset(getAssets(),
                    getString(R.string.helvetica_light));

            mStartText = (TextView) findViewById(R.id.text);
            mStartText.setTypeface(mTypeface);
            // Hidden at start because page 0 has no caption; the listeners below show it from page
            // 1 on.
            mStartText.setVisibility(View.INVISIBLE);

            //Адаптер для страниц
            mPagerAdapter = new AdapterStartPages(getSupportFragmentManager());

            //страницы
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mPagerAdapter);

            // Watch for page changes.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position > 0) {
                        mStartText.setText(getString(mTextStartPages[position - 1]));
                        mStartText.setVisibility(View.VISIBLE);
                    } else {
                        mStartText.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Pages are added after the adapter is set on the pager; notifyDataSetChanged at 206
            // then lets the indicator redraw for all five.
            for (String url_start_pages : mUrlStartPages) {
                mPagerAdapter.addItem(url_start_pages);
            }


            //Индикатор текущей страницы
            mPageIndicator = (CirclePageIndicator) findViewById(R.id.view_pager_indicator);
            mPageIndicator.setVisibility(View.VISIBLE);
            mPageIndicator.setViewPager(mPager);
            mPageIndicator.setBackgroundColor(Color.WHITE);
            mPageIndicator.setFillColor(Color.RED);
            mPageIndicator.setStrokeColor(Color.rgb(255, 196, 196));
            mPageIndicator.setRadius(15f);
            // Watch for page changes.
            mPageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position > 0) {
                        mStartText.setText(getString(mTextStartPages[position - 1]));
                        mStartText.setVisibility(View.VISIBLE);
                    } else {
                        mStartText.setVisibility(View.INVISIBLE);
                    }
                }
            });

            mPageIndicator.notifyDataSetChanged();


            //Соглашение об использовании
            mAgreement = (CheckBox)findViewById(R.id.include_agreement).findViewById(R.id.checkbox_agreement);
            // The listener reads mEnter only when the box changes, which happens after mEnter is
            // assigned at 231; the button's starting state is set directly at 232.
            mAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mEnter.setEnabled(isChecked);
                    mEnter.setAlpha(isChecked ? 1F : 0.5F);
                }
            });

            mAgreementText = (TextView)findViewById(R.id.include_agreement).findViewById(R.id.agreement);
            mAgreementText.setTypeface(mTypeface);

            // SDK_INT above 17 means API level 18 or later, which gets the _sdk_18 variant of the
            // agreement text.
            mAgreementText.setText(Build.VERSION.SDK_INT > 17? R.string.str_rules_agreement_sdk_18 : R.string.str_rules_agreement);
            mAgreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the agreement text passes the checkbox to the Utils dialog helper
                    // along with this activity.
                    Utils.showDialogUserAgreements(TalroNo.this, mAgreement);
                }
            });

            //Кнопка Войти
            mEnter = (Button)findViewById(R.id.button_enter);
            // The Enter button starts disabled and half transparent unless the agreement is
            // already checked.
            mEnter.setEnabled(mAgreement.isChecked());
            mEnter.setAlpha(mAgreement.isChecked() ? 1F : 0.5F);
            mEnter.setTypeface(mTypeface);
            mEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsModule.sendButtonContinue(TalroNo.this, GA.SCREEN_WELCOME);

                    Intent intent = new Intent(TalroNo.this, ActivityRegistration.class);

                    startActivity(intent);
                    // Finishing removes the intro from the back stack; the delayed check in
                    // onPostExecute then sees isFinishing() and does not also open the main
                    // screen.
                    finish();
                }
            });
        } else {
            // установлена авторизация
            setContentView(R.layout.catalog_activity_intro_1);
            // Logged-in users see only a version label such as "v." followed by Utils.getVersion
            // while the catalogue request runs.
            TextView version = (TextView) findViewById(R.id.version);
            version.setText("v." + Utils.getVersion(this));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling with interruption stops the request; a cancelled AsyncTask does not call
        // onPostExecute, so no error dialog or navigation follows the back press.
        mHttpRequest.cancel(true);
    }

    /**
     * Builds an error dialog around a custom centred TextView so the message font size comes from
     * a dimension resource; its only button closes the activity.
     */
    private void showErrorMessage(int id) {
        TextView myMsg = new TextView(this);
        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_message));
        myMsg.setText(id);
        myMsg.setTextColor(getResources().getColor(R.color.black));
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setPadding(5,15,5,15);
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dlgAlert.setTitle(R.string.catalog_dialog_title_error)
                .setView(myMsg)
                .setPositiveButton(R.string.catalog_str_button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TalroNo.this.finish();
                    } });

        final AlertDialog dialog = dlgAlert.create();
        // The positive button can be fetched only once the dialog is showing, so its text size is
        // set in the show listener rather than on the builder.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
                btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.catalog_font_size_dialog_button));
            }
        });
        dialog.show();
    }

    /**
     * Runs the catalogue request off the UI thread and returns either an HTTP status code or one
     * of the local failure codes; it uses the outer activity's parseData, getSavedHash and
     * showErrorMessage.
     */
    class HttpRequest extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress bar is looked up in whichever layout onCreate chose; it is hidden only
            // on the error branches.
            ProgressBar bar = (ProgressBar) TalroNo.this.findViewById(R.id.marker_progress);
            // 200 falls through to 304 on purpose, so a fresh download and an unchanged catalogue
            // lead to the same delayed navigation.
            switch (result) {
                case HTTP_OK:
                    // Data loaded successfully, and was updated
                case HTTP_NOT_MODIFIED:
                    // Data loaded successfully, but was not modified ( no need to parse, and update catalogue )
                    final Handler handler = new Handler();
                    // After one second the credentials are read again; only a logged-in user whose
                    // launcher is still open syncs contacts and goes to the main screen, while a new
                    // user stays on the intro.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String login = TalroNo_Settings.getUserLogin(TalroNo.this);
                            String password = TalroNo_Settings.getUserPassword(TalroNo.this);
                            // isFinishing() skips navigation when the activity was already closed,
                            // for example by the Enter button or back.
                            if (!isFinishing() && (login.length() > 0) && (password.length() > 0)) {
                                // пользователь авторизован: синхронизация контактов и переход к главному окну
                                final TalroNo_Contacts contacts = TalroNo_Contacts.getContacts(TalroNo.this);
                                contacts.Sync(false);
                            
                                final Intent myIntent = new Intent(TalroNo.this,
                                        ActivityMain.class);
                                startActivity(myIntent);
                                finish();
                            }
                        }
                    }, 1000);

                    break;
                // Each error branch hides the progress bar first, then shows a dialog whose button
                // finishes the activity.
                case HTTP_ERROR_INTERNET_DISCONNECTED:
                    //Error in request
                    bar.setVisibility(View.GONE);
                    showErrorMessage(R.string.catalog_dialog_message_no_internet);
                    break;
                case HTTP_PROTOCOL_ERROR:
                    // Error in request
                    bar.setVisibility(View.GONE);
                    showErrorMessage(R.string.catalog_dialog_message_response_error);
                    break;
                case HTTP_ERROR_TIMEOUT:
                    // Error in request
                    bar.setVisibility(View.GONE);
                    showErrorMessage(R.string.catalog_dialog_message_timeout);
                    break;
                // Any other status, such as a 404 or 500 returned unchanged from doInBackground,
                // is reported as a response error.
                default:
                    //Error in request
                    bar.setVisibility(View.GONE);
                    showErrorMessage(R.string.catalog_dialog_message_response_error);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // The HttpClient comes from a shared TalroNoHttpClient instance.
            HttpClient httpClient = TalroNoHttpClient.getInstance().getHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);

            //agent info
            httpGet.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Consts.VERSION_AGENT);

            // A saved hash turns the request into a conditional GET; with no saved hash the server
            // has no reason to answer 304 and should send the full catalogue.
            String hash = getSavedHash();
            if (hash != null) {
                httpGet.addHeader(TAG_HASH_REQUEST, hash);
            }

            HttpResponse response;
            try {
                Log.e("CATALOG", "Start check catalog");
                response = httpClient.execute(httpGet);
                Log.e("CATALOG", "End check catalog");
                // Only a 200 body is parsed; a 304 or any other status skips parsing and is
                // returned as-is at 390.
                if (response.getStatusLine().getStatusCode() == HTTP_OK) {
                    String data = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Without an Etag header the old saved hash stays in hash and is saved again,
                    // e.g. saved "A" plus a 200 with no Etag leaves "A" stored.
                    if (response.getFirstHeader(TAG_HASH_RESPONSE) != null) {
                        hash = response.getFirstHeader(TAG_HASH_RESPONSE).getValue();
                    }
                    // A body that fails to parse is reported as a protocol error even though the
                    // HTTP exchange succeeded.
                    if (!parseData(data, hash))
                        return HTTP_PROTOCOL_ERROR;
                }
            } catch (ClientProtocolException e) {
                return HTTP_PROTOCOL_ERROR;
            } catch (ConnectTimeoutException e) {
                return HTTP_ERROR_TIMEOUT;
            } catch (IOException e) {
                return HTTP_ERROR_INTERNET_DISCONNECTED;
            }
            // Reached only when no exception was thrown, so response is always assigned here.
            return response.getStatusLine().getStatusCode();
        }
    }

    //Парсер ответа сервера
    private boolean parseData(String data, String hash) {
        // The catalogue is emptied before parsing; if parsing throws midway the tables keep only
        // what was added so far, and the hash is cleared at 507 so the next launch requests the
        // full catalogue again.
        mDbAdapter.ClearCatalogue();
        try {
            JSONObject jObject = new JSONObject(data);

            String category_icons_path = "";
            String company_icons_path = "";

            // Default of 60000 ms; a server value is given in seconds and multiplied by 1000, e.g.
            // 30 becomes 30000.
            int max_videotwitt_duration = 1000 * 60;
            String videotwitt_publish = "private";
            // "settings" is read with getString and parsed again, so it may arrive as a nested
            // object or as a JSON-encoded string.
            String s = jObject.isNull("settings") ? "" : jObject
                    .getString("settings");
            if (s != null && s.length() > 0) {
                JSONObject options = new JSONObject(s);

                category_icons_path = (options.isNull("category_icons_path")) ? ""
                        : options.getString("category_icons_path");
                company_icons_path = (options.isNull("company_icons_path")) ? ""
                        : options.getString("company_icons_path");
                max_videotwitt_duration = (options
                        .isNull("max_videotwitt_duration")) ? 1000 * 60 : options
                        .getInt("max_videotwitt_duration") * 1000;
                videotwitt_publish = (options.isNull("videotwitt_publish")) ? "private"
                        : options.getString("videotwitt_publish");
            }
            // Written even when settings are absent, which resets both values to their defaults of
            // 60000 ms and "private".
            Utils.setVtwMaxDuration(this, max_videotwitt_duration);
            Utils.setVtwPublish(this, videotwitt_publish);

            String o = jObject.isNull("options") ? "" : jObject
                    .getString("options");
            if (o != null && o.length() > 0) {
                JSONObject options = new JSONObject(o);

                // A missing user_register is stored as "none"; nothing is saved when the options
                // block is absent.
                String s1 = (options.isNull("user_register")) ? "none" : options
                        .getString("user_register");
                Utils.saveUserRegister(this, s1);
            }
            // Regions are optional, while categories at 443 and each category's companies at 463
            // are required; a missing one throws JSONException and the parse returns false.
            JSONArray regions = jObject.isNull("regions") ? null : jObject
                    .getJSONArray("regions");
            if (regions != null) {
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject region = (JSONObject) regions.get(i);
                    String region_id = region.getString("id");
                    String region_title = region.getString("title");

                    mDbAdapter.AddRegion(region_id, region_title);
                }
            }
            JSONArray categories = jObject.getJSONArray("categories");

            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = (JSONObject) categories.get(i);

                // наименование категории

                String categoryName = category.getString("title");

                // логотип категории
                String category_icon = category_icons_path
                        + category.getString("icon");

                // цвет иконки
                String category_color = category.isNull("icon_bg_color") ? ""
                        : category.getString("icon_bg_color");

                // загрузка информации по категории в таблицу категорий
                long idCategory = mDbAdapter.AddCategory(categoryName, category_icon, category_color);

                JSONArray companies = category.getJSONArray("companies");

                for (int j = 0; j < companies.length(); j++) {
                    JSONObject company = (JSONObject) companies.get(j);
                    // The company id arrives as a string and becomes the key for its regions and
                    // actions.
                    long idCompany = Long.valueOf(company.getString("id"));
                    String companyTitle = company.getString("title");
                    // A company is enabled only when state is exactly "enabled"; any other value
                    // stores it as disabled.
                    boolean enabled = "enabled".equals(company.getString("state"));
                    String description = company.has("description") ? company.getString("description") : null;
                    // The logo path gets the icon prefix and spaces become %20, e.g. "my logo.png"
                    // becomes "my%20logo.png" after the prefix.
                    String imageLogo = (company_icons_path
                            + company.getString("logo")).replaceAll(" ", "%20");
                    // загрузка каталога организаций
                    mDbAdapter.AddCompany(idCompany, idCategory, companyTitle, description, imageLogo, enabled);

                    // Регионы организации
                    JSONArray regions_company = company.isNull("regions") ? null
                            : company.getJSONArray("regions");
                    if (regions_company != null) {

                        for (int x = 0; x < regions_company.length(); x++) {
                            // Company regions are plain string tags, not objects, hence the String
                            // cast.
                            String region_company_tag = (String) regions_company
                                    .get(x);

                            mDbAdapter.AddRegionCompany(idCompany,
                                    region_company_tag);
                        }
                    }

                    // действия организации
                    if (company.has("actions")) {
                        JSONArray actions = company.getJSONArray("actions");
                        for (int k = 0; k < actions.length(); k++) {
                            JSONObject action = (JSONObject) actions.get(k);
                            String action_title = action.getString("title");
                            String action_type = action.getString("type");
                            String action_uri = action.getString("uri");
                            mDbAdapter.AddAction(idCompany, action_title,
                                    action_type, action_uri);
                        }
                    }
                }
            }
            // The new hash is stored only after every category, company, region and action was
            // written.
            saveHash(hash);
            return true;
        } catch (JSONException e) {
            saveHash(null);
            return false;
        }
    }

    // сохранение hash с сайта
    private void saveHash(String hash) {
        // Called from doInBackground, so the synchronous commit runs off the UI thread; a null
        // hash removes the "hash" key, which makes getSavedHash return null.
        SharedPreferences sPref = getSharedPreferences("talroNoPrefs",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("hash", hash);
        editor.commit();
    }

    // чтение hash с сайта
    private String getSavedHash() {
        SharedPreferences sPref = getSharedPreferences("talroNoPrefs",
                MODE_PRIVATE);
        // Returns null when no hash was ever saved or after a failed parse cleared it, which
        // leaves out the If-None-Match header.
        return sPref.getString("hash", null);
    }

}
