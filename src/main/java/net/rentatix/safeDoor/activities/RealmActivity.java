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

public class RealmActivity extends Activity {
	private EditText realm, vedioport;
	private Button back, save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		setContentView(R.layout.layout_realm);
		realm = (EditText) findViewById(R.id.realm);
		vedioport = (EditText) findViewById(R.id.vedioport);
		back = (Button) findViewById(R.id.back);
		save = (Button) findViewById(R.id.save);
		realm.setText(PCApi.REALM);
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
				// The host text is used without any check. The port is stored only when isNum
				// accepts it, and the toast appears either way.
				PCApi.baseUrl = "https://"
						+ realm.getText().toString().trim();
				if(isNum(vedioport.getText().toString().trim())){
					VideoMonitorActivity.videoSocketPort = vedioport.getText().toString().trim();
				}
				Toast.makeText(RealmActivity.this, "设置成功", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		});
	}

	private boolean isNum(String str){
	   // Accepts only strings made entirely of digits: "8080" passes and "80a" fails, and null
	   // returns false.
	   String reg = "^\\d+$";
	   if(str ==null)
	      return false;
	   else
	      return str.matches(reg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

}
