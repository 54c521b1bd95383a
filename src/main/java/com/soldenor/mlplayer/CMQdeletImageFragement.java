/*
 * Shows one image full screen with zoom and lets the user confirm deleting it. A local file path
 * in "strImage" is decoded on a background AsyncTask, and the delete button stays visible. With
 * only a "struri", the image is loaded through WebImageCache and the delete button is hidden.
 * Confirming returns RESULT_OK to the caller and closes the screen, while the back button closes
 * without setting a result. The decoded bitmap is recycled when the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.ui.WebImageCache;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class CMQdeletImageFragement extends BaseFragment {
	
    private Button deletbutton = null;
    private Button deletback = null;

    private String mStrimage = null;
    private String mStruri = null;
	private ImageViewTouch imageview = null;
	/**
	 * Decoded local image. It is written on the background thread, read in onPostExecute and
	 * recycled in onDestroyView.
	 */
	Bitmap bitmap = null;
	
	/**
	 * A non-null strImage marks a local image that can be deleted; struri alone means a remote
	 * image that is shown read-only.
	 */
	public static CMQdeletImageFragement newInstance(String struri, String strImage){
		
		CMQdeletImageFragement f = new CMQdeletImageFragement();
        Bundle args = new Bundle();
        args.putString("strImage", strImage);
        args.putString("struri", struri);
        f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.ui_deletimage, container, false);
		
		return v;
		
	}
	
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	final Bundle budle = getArguments();
    	deletback = (Button) getView().findViewById(R.id.deletback);
    	deletback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
        deletbutton = (Button) getView().findViewById(R.id.deletbutton);  //删除
        deletbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity)CMQdeletImageFragement.this.getActivity())
			    .setFragmentResult(Activity.RESULT_OK);
				finish();
					
			};
		});
        
        imageview=(ImageViewTouch) 	getView().findViewById(R.id.deletimage);

        imageview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN); 
         
        if(budle != null){
			

			 mStruri=budle.getString("struri");
		     mStrimage = budle.getString("strImage");
			 // Without a local path the delete button is hidden. A wait indicator is started only
			 // when a URI exists, and the listener's cancelLoading is what ends it.
			 if(mStrimage == null){
				 deletbutton.setVisibility(View.INVISIBLE);
				 if(mStruri != null){
					 startWait();
					 WebImageCache.getInstance().loadBitmap(imageview, mStruri, 0,listener); 
				}
          }else {
					new AsyncLoadImageTack().execute();
			 }
		}		
    	
	}
	    private WebImageCache.ImageLoadingCancellListener listener = new WebImageCache.ImageLoadingCancellListener() {
			@Override
			public void cancelLoading() {
				cancelWait();
			}

			// Finishing from the cache does nothing, so it leaves the wait indicator as it is.
			@Override
			public void LoadingCachefinish() {
			}
		};

	    	
	    private void commatrix() {
			bitmap = WebImageCache.getBitmapFromFile(mStrimage);
			
		}
	    
	    /**
	     * startWait runs on the UI thread before decoding, the decode runs in doInBackground, and
	     * onPostExecute stops the wait and shows the bitmap if decoding produced one.
	     */
	    private class AsyncLoadImageTack extends AsyncTask<Void, Void, Void> {
			
			@Override
			protected Void doInBackground(Void... params) {
				if (mStrimage != null)
				  commatrix();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				cancelWait();
				// A null bitmap leaves the view empty, but the wait indicator is still stopped
				// above.
				if (null != bitmap) {
	        		imageview.setImageBitmap(bitmap); 
				}
			}
			
			@Override
			protected void onPreExecute() {
				startWait();
				super.onPreExecute();
			}
		}
	
}
