package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/** Activity used for requesting android permission, mostly for Android 6.0 (API 23)*/
public class UnityUtilityActivity extends Activity {

	private static String logTag = "UnityUtilityActivity";
	
	/** Finishes this activity and returns to the caller activity */
	private void returnToMainActivity(){
		Log.d(logTag, "return to main unity activity !!");
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate");

		// Stay open only while a permission request is pending
		boolean toFinishActivity = true;
		if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            
			// requestPermissions exists only from API 23; below it the flag stays true and the
			// activity finishes at once.
			if(Build.VERSION.SDK_INT >= 23){
            	
            	toFinishActivity = false;

                String [] manifestReadStoragePermission = new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE };
                // The request code 6 must match the case in onRequestPermissionsResult, or the
                // result is ignored and the activity never finishes.
                requestPermissions(manifestReadStoragePermission, 6);
                
            }
        }
		else{
			toFinishActivity = true;
		}
		
		if(toFinishActivity){
			returnToMainActivity();
		}
		
	}
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 6:
        {
            // An empty result array, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	Log.d(logTag, "READ_EXTERNAL_STORAGE granted !!");
            	returnToMainActivity();
            } else {
                // permission denied: no request is pending any more, so return to the game too
                Log.e(logTag, "Didn't get READ_EXTERNAL_STORAGE permission !!");
                returnToMainActivity();
            }
            return;
        }
        }
    }
}
