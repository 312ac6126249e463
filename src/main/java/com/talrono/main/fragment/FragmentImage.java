/*
 * Displays one image page whose source is either a URL or a drawable resource id passed in the
 * fragment arguments. onCreate turns either source into a single URI string, and onCreateView
 * hands it to the ImageLoader singleton with memory and disk caching. The view is an ImageView
 * built in code rather than inflated. The singleton is configured by FragmentOther when it is not
 * yet initialised.
 */
package com.talrono.main.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FragmentImage extends Fragment {

    /**
     * Argument keys; when a URL is present it takes precedence over the resource id.
     */
    public static final String URL_PAGE = "url_page";
    public static final String RESOURCE_ID_PAGE = "resource_id_page";

    private String mUrl;
    private DisplayImageOptions mOptions;

    /**
     * Page showing a remote or file image given by its URI string.
     */
    public static Fragment create(String url) {
        Fragment fragment = new FragmentImage();
        Bundle args = new Bundle();
        args.putString(URL_PAGE, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the resource id is stored; onCreate makes it a drawable URL for the loader.
     */
    public static Fragment create(int resource_id) {
        Fragment fragment = new FragmentImage();
        Bundle args = new Bundle();
        args.putInt(RESOURCE_ID_PAGE, resource_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are always set by the create methods, so getArguments is assumed non-null
        // here.
        mUrl = this.getArguments().getString(URL_PAGE);
        // A fragment made from a resource id shows that drawable; one with neither gets an empty
        // string, so the image loader gets a non-null URI.
        if (mUrl == null) {
            mUrl = getArguments().containsKey(RESOURCE_ID_PAGE) ? "drawable://" + getArguments().getInt(RESOURCE_ID_PAGE) : "";
        }

        // EXACTLY decodes the image down to the target view size, and both caches let repeated
        // pages reuse the bitmap.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ImageView photo = new ImageView(getActivity());
        // WRAP_CONTENT with CENTER_CROP; the parent container decides the final size.
        photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(mUrl, photo, mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            // On success the bitmap is set explicitly; if loading fails or is cancelled, the
            // ImageView stays empty.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView)view).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        return photo;
    }
}
