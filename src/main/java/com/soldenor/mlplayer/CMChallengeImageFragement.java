/*
 * Shows a single image, given by a URI argument, in a zoomable view, with a busy indicator while
 * it loads and a button that closes the fragment. When the load succeeds and the picture is
 * proportionally taller than the screen size held in global state, the listener redraws it at
 * screen width into a new RGB_565 bitmap and shows that bitmap. A cancelled or failed load shows a
 * toast and closes the fragment, but only while its view still exists.
 */
package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.ui.TouchImageView;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMChallengeImageFragement extends BaseFragment {
	private Button deletback = null;
	private String mStruri = null;
	private TouchImageView touchImage = null;
	/**
	 * The scaled copy made in the load listener; it stays null until a tall image has loaded.
	 */
	private Bitmap cmBitmap = null;
	public CMChallengeImageFragement() {
		super();
	}

	/**
	 * "struri" is the only argument; without it no load starts and only the close button works.
	 */
	public static CMChallengeImageFragement newInstance(String struri) {
		CMChallengeImageFragement f = new CMChallengeImageFragement();
		Bundle args = new Bundle();
		args.putString("struri", struri);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_challengeimage, container, false);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(cmBitmap != null){
			if (cmBitmap.isRecycled() == false) {
				cmBitmap.isRecycled();
				cmBitmap = null;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle budle = getArguments();
		deletback = (Button) getView().findViewById(R.id.deletback);
		deletback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (budle != null) {
			mStruri = budle.getString("struri");
		}
		touchImage = (TouchImageView) getView().findViewById(R.id.deletimage);
		if (mStruri != null) {
			startWait();
			// 0 is passed as the default image resource, and finishListener receives the success,
			// cancel and failure callbacks.
			WebImageCache.getInstance().loadBitmap(touchImage, mStruri,0,finishListener);
		}
	}
	private WebImageCache.ImageLoadingFinishListener finishListener = new WebImageCache.ImageLoadingFinishListener() {
		
		@Override
		public void loadingFinish(View view, Bitmap loadedImage) {
			// A null view means the fragment's view was destroyed while the image loaded, so the
			// result is dropped.
			if(getView() == null)return ;

			if(loadedImage == null){
				return ;
			}
			else{
				cancelWait();
				int dstWidth = 0;
				int dstHeight = 0;

				dstHeight = CMGlobal.getInstance().mHeight;
				dstWidth = CMGlobal.getInstance().mWidth;
				
				
				int srcWidth=loadedImage.getWidth();
				int srcHeight=loadedImage.getHeight();
				
				// only images taller than the screen's aspect ratio are scaled to the screen width
				if( (srcWidth * dstHeight) < (srcHeight * dstWidth)){  
					float scaleWidth = 0;
					float scaleHeight = 0;

		            // Example: a 1000x2000 image on a 720x1280 screen gives 1000*1280 = 1,280,000
		            // < 2000*720 = 1,440,000, so it is scaled by 0.72 on both axes, which keeps
		            // its aspect ratio.
		            scaleWidth = ((float) dstWidth) / srcWidth;  
		            scaleHeight = scaleWidth;  
		            
		            // Adding 0.5 before the int cast rounds to the nearest pixel: 2000*720/1000 +
		            // 0.5 = 1440.5, which becomes 1440.
		            int h =  (int)((float)srcHeight*dstWidth/srcWidth+0.5f);  
		            
		            touchImage.setWidthAndHeight(dstWidth, h);
		            
		            Matrix mMatrix = new Matrix();  
		            
		            mMatrix.postScale(scaleWidth, scaleHeight);  
		            
		            // RGB_565 has no alpha channel, so any transparency in the source is lost in
		            // the copy.
		            cmBitmap = Bitmap.createBitmap(dstWidth, h,  
		                    Bitmap.Config.RGB_565);  
		            Canvas mCanvas = new Canvas(cmBitmap);  
		             mCanvas.drawBitmap(loadedImage, mMatrix, new Paint());  
		            
			     touchImage.setScaleType(ImageView.ScaleType.FIT_CENTER);  		     
		    	touchImage.setImageBitmap(cmBitmap);
		    	}
			}	
		}
		
		@Override
		public void cancalLoading(String imageUri, View view) {
			loadingFailed();
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadingFailed();
		}
	};
	
	/**
	 * The view check keeps a late failure from showing a toast or finishing a fragment whose view
	 * is already gone.
	 */
	public void loadingFailed(){
		if(getView() != null){
			cancelWait();
			Toast.makeText(getActivity(), getString(R.string.challenge_show_failed), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
