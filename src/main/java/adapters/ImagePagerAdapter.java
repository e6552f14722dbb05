/*
 * Shows an array of image URIs in a pager. One page is inflated per position, and the shared
 * ImageLoader fetches the image into it while a progress bar runs. The display options are built
 * once in the constructor and used for every page. The pager adds pages through instantiateItem
 * and removes them through destroyItem. The page view itself serves as the key object, and no
 * state is saved or restored.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.pelvera.geniosomobile.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Visualizza immagini in un pager
 * 
 */
public class ImagePagerAdapter extends PagerAdapter {

	/**
	 * One URI per page; its length is the page count reported to the pager.
	 */
	private final String[] images;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public ImagePagerAdapter(Context context, String[] imageURLs) {
		images = imageURLs;
		inflater = LayoutInflater.from(context);
		// The view is cleared before each load and images are cached on disk, left unscaled and
		// oriented from EXIF data; RGB_565 stores two bytes per pixel instead of four, halving
		// bitmap memory at the cost of transparency.
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
	    	.imageScaleType(ImageScaleType.NONE)
	    	.bitmapConfig(Bitmap.Config.RGB_565)
	    	.considerExifParams(true)
	    	.displayer(new SimpleBitmapDisplayer())
	    	.build();		
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page view that instantiateItem returned, so it can be cast and removed
		// directly.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {

		final View imageLayout = inflater.inflate(R.layout.item_pager_images, view, false);
		final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
		final ProgressBar loadingBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
		
		// Loading runs asynchronously, and the listener shows the page's progress bar when the
		// load starts and hides it when the load completes or fails.
		ImageLoader.getInstance().displayImage(images[position], imageView, options, 
				new SimpleImageLoadingListener() {
				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        loadingBar.setVisibility(View.GONE);
				    }

				    @Override
				    public void onLoadingStarted(String imageUri, View view) {
				    	loadingBar.setVisibility(View.VISIBLE);
				    }

				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failureReason) {
				        // Each failure type is turned into a short message shown as a toast, and
				        // the bar is hidden so a failed page does not keep spinning.
				        String message = null;
				        switch (failureReason.getType()) {
				            case IO_ERROR:
				                message = "Input/Output error";
				                break;
				            case DECODING_ERROR:
				                message = "Image can't be decoded";
				                break;
				            case NETWORK_DENIED:
				                message = "Downloads are denied";
				                break;
				            case OUT_OF_MEMORY:
				                message = "Out Of Memory error";
				                break;
				            case UNKNOWN:
				                message = "Unknown error";
				                break;
				        }
				        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
				        loadingBar.setVisibility(View.GONE);
				    }
				});

		// The page is attached to the container here and returned as its own key object, which is
		// what destroyItem and isViewFromObject expect.
		view.addView(imageLayout, 0);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Because instantiateItem returns the page view itself, a view matches its key only when
		// the two are equal.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null saves nothing, so the pager keeps no adapter state when it is recreated.
		return null;
	}
	
	
}
