/*
 * Lets the user edit the server host, server port and video socket port. Saving writes them into
 * static fields of PCApi and VideoMonitorActivity, shows a confirmation and closes the screen. The
 * fields start filled with the current values.
 */
package net.rentatix.safeDoor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;

/**
 * 设置Ip
 * 
 */
public class ChangeIpActivity extends Activity {

	/** back */
	private Button back;
	
	/** save */
	private Button save;
	
	/** ip */    
	private EditText ip;
	
	/** port */
	private EditText port;
	
	/**
	 * Video socket port input. It is applied only when it contains digits alone.
	 */
	private EditText vedioport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		setContentView(R.layout.layout_changeip);
		
		ip = (EditText)findViewById(R.id.ip);
	    port = (EditText)findViewById(R.id.port);
	    vedioport = (EditText)findViewById(R.id.vedioport);
	    
		back = (Button)findViewById(R.id.back);
		save = (Button)findViewById(R.id.save);
		
		// Pre-fills the inputs from the static values so that unchanged fields are saved back as
		// they were.
		ip.setText(PCApi.IP);
		port.setText(PCApi.PORT);
		vedioport.setText(VideoMonitorActivity.videoSocketPort);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PCApi.IP = ip.getText().toString().trim();
				PCApi.PORT = port.getText().toString().trim();
				// Rebuilt from the trimmed inputs with no format check, for example port 8443
				// gives a URL ending in ":8443".
				PCApi.baseUrl = "https://" + ip.getText().toString().trim() + ":"+ port.getText().toString().trim();
				
				// A blank or non-numeric entry keeps the previous video port, while the host and
				// port above are stored unchecked.
				if(isNum(vedioport.getText().toString().trim())) {
					VideoMonitorActivity.videoSocketPort = vedioport.getText().toString().trim();
				}
				
				Toast.makeText(ChangeIpActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
		
	}
	
	/**
	 * Matches one or more digits and nothing else, so "8080" passes while "", "80a" and " 80"
	 * fail.
	 */
	private boolean isNum(String str) {
		String reg = "^\\d+$";
		if (str == null) {
		        return false;
		} else {
		        return str.matches(reg);
		}   
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this); 
	}
	
}
