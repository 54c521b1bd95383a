/*
 * Shows download progress for an app update and, when the download succeeds, hands the file to the
 * system package installer. The update is started from onCreate only when CMGlobal holds no update
 * URL, otherwise from onNewIntent. Either way it runs only if the intent's bAsk extra is false,
 * which defaults to true. Update creates one CMUpdate bound to this activity and reuses it, and
 * progress and completion come back through the listener methods.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMUpdate;
import com.soldenor.mlplayer.business.IMCommon;

import java.io.File;

public class CMUpdateUI extends BaseActivity 
								implements IMCommon.IMUpdateDataListener
{
	private CMUpdate mUpdate = null;
	private ProgressBar m_pProgress = null; 
	private TextView percent = null;
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.update);
		setTitle(R.string.up_title);
		
		percent = (TextView)findViewById(R.id.percent);
		
		m_pProgress = (ProgressBar)findViewById(R.id.progress);
		m_pProgress.setMax(100);
		m_pProgress.setProgress(0);	
		
		if(CMGlobal.getInstance().GetUpdateUrl().length() <= 0)			
			StartUpdate();
	}

	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();				
	}
	
	 @Override
	public void finalize()
	 {		 
		 // Cancels a running update when the activity object is collected.
		 if (mUpdate != null)
		 {
			 mUpdate.Cancel();
			 mUpdate = null;
		 }
	 }
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		setIntent(intent); 
		StartUpdate();
	}
	
	private void StartUpdate()
	{
		boolean bAsk = getIntent().getBooleanExtra("bAsk", true);
		
		if (!bAsk)
			Update();
	}
	
	private void Update()
	{		
		if (mUpdate == null) 
		{
			mUpdate = new CMUpdate(this);
		}
		
		if(mUpdate.Update())
		{	    
		}
	}
	
	private View.OnClickListener mUpdateListener = new View.OnClickListener()
	{
	    public void onClick(View v) 
		{
	    	Update();
	    }
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		// nPercent is shown against the bar maximum of 100 set in onCreate.
		m_pProgress.setProgress(nPercent);
		percent.setText(String.format(getString(R.string.progress), nPercent));
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Result 0 opens the file from GetPathName with the APK MIME type and closes this screen;
		// any other result shows a failure toast and keeps the screen open.
		if (Result == 0)
		{
			String sPathName = mUpdate.GetPathName();
			
			Intent result = new Intent(Intent.ACTION_VIEW);
			result.setDataAndType(Uri.fromFile(new File(sPathName)), 
									"application/vnd.android.package-archive");
			startActivity(result);
			finish();
		}
		else 
			Toast.makeText(this, getString(R.string.up_failure), Toast.LENGTH_LONG).show();
	}
}
