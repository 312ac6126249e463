/*
 * Settings tab with a regions catalog link, a vibration switch, links to encrypted calls and
 * about, and an avatar row showing the user's phone number. The three links replace this screen
 * inside the parent container fragment. The avatar row opens the vCard editor. onCreateView
 * configures the ImageLoader singleton if needed and shows a placeholder avatar cropped to a
 * radius derived from the screen width. onResume then loads the real avatar, from settings or the
 * XMPP connection, and swaps it in when it arrives.
 */
package com.talrono.main.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.analytics.GA;
import com.talrono.main.activity.ActivityChangeVCard;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.sdk.xmpp.connection.TalroNo_XMPPConnect;
import com.talrono.settings.Settings;
import com.talrono.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FragmentOther extends Fragment {

    private DisplayImageOptions mOptions;
    /**
     * Crop radius for the placeholder and the loaded avatar, so both have the same size.
     */
    private int mRadius;
    /**
     * Placeholder avatar, already cropped, shown until the real one loads.
     */
    private Bitmap mStub;
    /**
     * Edit icon drawn on the right of the avatar row.
     */
    private Bitmap mEdit;
    private TextView mAvatar;

    private Typeface mTypefaceLight;

    private TalroNo_XMPPConnect mXMPPConnect;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_other, null);

        mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.helvetica_light));

	    // Send screen
	    AnalyticsModule.sendScreen(getActivity(), GA.SCREEN_SETTINGS);

        ((TextView)v.findViewById(R.id.title)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.catalog)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.catalog_info)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.catalog)).setOnClickListener(new View.OnClickListener() {
            // The parent must be a FragmentBaseContainer, such as FragmentOtherMain; any other
            // parent makes this cast throw.
            @Override
            public void onClick(View v) {
                ((FragmentBaseContainer)getParentFragment()).replaceFragment(new FragmentChoiceRegions(), true);
            }
        });

        ((Switch)v.findViewById(R.id.vibration)).setChecked(Settings.getVibration(getActivity()));
        ((Switch)v.findViewById(R.id.vibration)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.vibro_info)).setTypeface(mTypefaceLight);
        ((Switch)v.findViewById(R.id.vibration)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the vibration setting immediately.
                Settings.setVibration(getActivity(), isChecked);
            }
        });

        ((TextView)v.findViewById(R.id.encrypted_call)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.encrypted_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentBaseContainer)getParentFragment()).replaceFragment(new FragmentEncryptedCalls(), true);
            }
        });

        ((TextView)v.findViewById(R.id.about)).setTypeface(mTypefaceLight);
        ((TextView)v.findViewById(R.id.about)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentBaseContainer)getParentFragment()).replaceFragment(new FragmentAbout(), true);
            }
        });

        Point displaySize = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(displaySize);
        // A fifth of the screen width minus 5 pixels; e.g. 720 wide gives 144 - 5 = 139, and 1080
        // gives 211.
        mRadius = displaySize.x / 5 - 5;

        // The singleton is configured only once per process; if another screen already did it,
        // that configuration stays. This one sets 5 threads, a 50 MB disk cache of up to 10000
        // files, a 5 s connect timeout and a 30 s read timeout.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                    .threadPoolSize(5)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(10000)
                    .imageDownloader(new BaseImageDownloader(getActivity(), 5 * 1000, 30 * 1000))
                    .build();
            ImageLoader.getInstance().init(config);
        }

        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // loadImageSync blocks the calling thread, here the UI thread, while the two drawables are
        // decoded.
        mEdit = ImageLoader.getInstance().loadImageSync("drawable://"+R.drawable.ic_edit_btn);
        mStub = ImageLoader.getInstance().loadImageSync("drawable://"+R.drawable.ic_no_avatar);
        // The placeholder is cropped to the same radius as the loaded avatar, so the row doesn't
        // change size when the real image replaces it.
        mStub = Utils.getCroppedBitmap(mStub, mRadius);

        mAvatar = ((TextView)v.findViewById(R.id.avatar));
        mAvatar.setTypeface(mTypefaceLight);
        mAvatar.setText(TalroNo_Settings.getCountryCode(getActivity())+TalroNo_Settings.getPhoneNumber(getActivity()));
        // Avatar on the left, edit icon on the right of the phone number text.
        mAvatar.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), mStub), null, new BitmapDrawable(getResources(), mEdit), null);
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivityChangeVCard.class));
            }
        });

        // Fetched here for use in onResume as the avatar fallback.
        mXMPPConnect = TalroNo_XMPPConnect.getXMPPConnect(getActivity());

        return v;
    }

    @Override
    public void onResume() {

        // The stored avatar wins; null or empty falls back to the connection's avatar, and if that
        // is also null nothing loads and the placeholder stays.
        String uri = TalroNo_Settings.getUserAvatar(getActivity());
        if (uri == null || uri.length() == 0) {
            uri = mXMPPConnect.getUserAvatar();
        }
        if (uri != null) {
            // loadImage is given no target view, so the callbacks update mAvatar themselves.
            ImageLoader.getInstance().loadImage(uri, mOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Resets the row to the placeholder at start, so an earlier avatar is not
                    // shown while the new one loads.
                    mAvatar.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mAvatar.getResources(), mStub), null, new BitmapDrawable(mAvatar.getResources(), mEdit), null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The loaded image is cropped to the same radius as the placeholder before it
                    // is shown.
                    if (loadedImage != null) {
                        mAvatar.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mAvatar.getResources(), Utils.getCroppedBitmap(loadedImage, mRadius)), null, new BitmapDrawable(mAvatar.getResources(), mEdit), null);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        // Called after the load has been started.
        super.onResume();
    }
}
