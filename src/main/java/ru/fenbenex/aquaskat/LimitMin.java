/*
 * Lets the user pick a value between 170 and 200 on a number picker and stores it in
 * MainPowerSocketActivity.MinValue. onCreate seeds the picker from that static string, and onStart
 * may then replace it with the "key2" intent extra. The button writes the picker value back as a
 * string and closes the activity. The seek bar is hidden, but its listeners copy its progress into
 * the picker.
 */
package ru.fenbenex.aquaskat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class LimitMin extends Activity implements SeekBar.OnSeekBarChangeListener{
  	MyResultReceiver resultReceiver = new MyResultReceiver(null);
  	
  	public static String strNumberGSM=null;  	
  	public static final String key3="key3";
  	
  	SeekBar seekbar;
	public Button btnstart;
  	
    
    QueryCounter QC;
    
    private String id;
    private TextView mTextVal;
    private NumberPicker mTextValue;
    private Vibrator Vibro;
    private Transceiver transceiver;
    private Thread PingThread0;
    private Handler hh;
    private WiFi wifi;
    

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_limitmin);
       new MyResultReceiver(null);
       
        this.id = getIntent().getStringExtra("key2");        
        
        QC=QueryCounter.getInstance(this);
       seekbar = (SeekBar)findViewById(R.id.seekBar);
       seekbar.setOnSeekBarChangeListener(this);
       this.mTextValue = (NumberPicker) findViewById(R.id.editText);
       this.btnstart = (Button) findViewById(R.id.btnBalance);
       
       mTextValue.setMinValue(170);
       mTextValue.setMaxValue(200);
       
       // MinValue must hold a decimal integer here, or parseInt throws and the activity fails to
       // start.
       mTextValue.setValue(Integer.parseInt(MainPowerSocketActivity.MinValue));
       // The seek bar keeps its place in the layout but cannot be touched.
       seekbar.setVisibility(View.INVISIBLE);
 					
           btnstart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
 			if (mTextValue == null) {
				Toast.makeText(LimitMin.this, "Установите связь с устройством", Toast.LENGTH_LONG).show();
			}else {
   				 MainPowerSocketActivity.MinValue = String.valueOf(mTextValue.getValue());  								
			}	     	
            // Both branches reach finish, so the screen closes whether or not a value was stored.
            finish();
            
			}			
		});
        }


	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		   // The raw progress goes straight to the picker; it is not scaled into the 170 to 200
		   // range.
		   mTextValue.setValue(seekBar.getProgress());
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTextValue.setValue(seekBar.getProgress());
	}
	


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onStart() {    	
        
    	try {
		// Because onStart follows onCreate, a numeric "key2" extra wins over MinValue. A missing
		// or non-numeric extra makes parseInt throw, the exception is swallowed, and the MinValue
		// setting is kept.
		int seek = Integer.parseInt(id);
		                        
	         mTextValue.setValue( seek);
    	  } catch (Exception e) {
    			
    	       }
		
        super.onStart();
        
        
    }
    
    @Override
	protected void onRestart() {
		super.onRestart();
	}
    
	
	 @SuppressLint("ParcelCreator")
	class MyResultReceiver extends ResultReceiver{
	      public MyResultReceiver(Handler handler){
	      super(handler);
	      }
	      
	      @Override
	      protected void onReceiveResult(int resultCode, Bundle resultData) {
	      // A receiver built with a null handler gets results on the sender's thread, so the work
	      // is moved to the UI thread. UpdateUI stores the result text but only calls loadData.
	      runOnUiThread(new UpdateUI("Result Received "+resultCode));
	      }
	      }
	 
	 protected void loadData() {
	      }
	 public void setId(String id) {
			this.id = id;
		}

	class UpdateUI implements Runnable {
	      String updateString;
	      
	      public UpdateUI(String updateString) {
	      this.updateString = updateString ;
	      }  

	      @Override
	      public void run(){
		loadData();
	      }
	      }
	    }
