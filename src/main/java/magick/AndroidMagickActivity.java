/*
 * Loads two JPEG files with the magick image classes when the activity is created. It crops the
 * second file to a 1024 by 768 region at its top-left corner, copies the first onto the crop at
 * offset 200,200 and writes the result as a new JPEG. A media-scan broadcast then makes the new
 * file visible to the media store. Failures from the image calls are printed and not rethrown. A
 * progress dialog is also defined, which a worker thread can show by id.
 */
package magick;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class AndroidMagickActivity extends Activity {

    ProgressDialog progressDialog = null;
    
    static final int PROGRESS_DIALOG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        try {
           	ImageInfo overlayInfo = new ImageInfo("/mnt/sdcard/Beforeafter/testimgp.jpg");
        	MagickImage overlayImage = new MagickImage(overlayInfo);
            
            ImageInfo info = new ImageInfo("/mnt/sdcard/Beforeafter/test.jpg");
            MagickImage img = new MagickImage(info);
            
            // The crop region starts at 0,0 and spans 1024 by 768 pixels.
            Rectangle r = new Rectangle();
            r.x = 0;
            r.y = 0;
            r.width = 1024;
            r.height = 768;
            MagickImage croppedImage = img.cropImage(r);
            
            // The COPY operator replaces the crop's pixels under the overlay, with the overlay's
            // top-left corner at 200,200.
            croppedImage.compositeImage(MagickImage.COPY_COMPOSITE_OP, overlayImage, 200, 200);
            
        	// The output format is set on both the info and the image, and the file name is set on
        	// the image before writeImage uses the info.
        	info.setMagick("jpg");
        	croppedImage.setImageFormat("jpg");
        	croppedImage.setFileName("/mnt/sdcard/Beforeafter/test2.jpg");
            if (croppedImage.writeImage(info)) {
            	Log.d("", "SKREEEFF");
            }
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File("/mnt/sdcard/Beforeafter/test2.jpg")));
			sendBroadcast(intent);

        } catch (MagickApiException mae) {
            mae.printStackTrace();
        } catch (MagickException mae) {
            mae.printStackTrace();
        }
        
    }
    
    private class ProgressThread extends Thread {
    	
    	int pos = 0;
    	MagickImage img;
    	
    	 ProgressThread(MagickImage img, int pos) {
    		this.img = img;
    		this.pos = pos;
    	}
    	
        public void run() {
        	// showDialog with PROGRESS_DIALOG makes the activity build the dialog in
        	// onCreateDialog.
        	AndroidMagickActivity.this.showDialog(PROGRESS_DIALOG);
        	switch (pos) {
        	case 1:
        		
        		break;
        	case 2:
        		
        		break;
        	}
        }    
    } 
    
  @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        
        // Only PROGRESS_DIALOG produces a dialog; any other id returns null.
        switch(id) {
        case PROGRESS_DIALOG:
              progressDialog = new ProgressDialog(AndroidMagickActivity.this);
              progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              progressDialog.setMessage("Loading...");
              return progressDialog;
        default:
              return null;
        }
    }    
}
