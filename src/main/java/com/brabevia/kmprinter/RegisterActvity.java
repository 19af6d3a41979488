/*
 * A user registration screen. A submit does nothing while the user id or password is empty. It
 * shows a toast when the confirmation password differs. Otherwise it shows a wait dialog and posts
 * to utility.serverAddr with action=register, the URL-encoded uid in the query and the password as
 * the form field "pwd". The JSON field "error" of the reply picks the outcome: 1 or 2 and 3 map to
 * two different failure messages, and other values count as success. On success the screen sets
 * result code 1 and finishes. The wait dialog is hidden on each path after it is shown.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.tool.utility;
import com.brabevia.ui.MyDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterActvity extends Activity implements View.OnClickListener {
	
	/**
	 * These views are bound once in onCreate and read on each submit in onClick.
	 */
	LinearLayout llcontent;
	TextView tView;
	EditText uEditText;
	EditText pwdEditText;
	EditText pEditText;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm);
		llcontent = (LinearLayout) this.findViewById(R.id.content34);
		tView = ((TextView) findViewById(R.id.yunheadertoolselectbluetooth));
		tView.setText(getString(R.string.user_register2));
		
		View view = findViewById(R.id.userregister_content);
		uEditText = (EditText) view.findViewById(R.id.EditText01);
		pwdEditText = (EditText) view.findViewById(R.id.editText1);
		pEditText = (EditText) view.findViewById(R.id.EditText02);
		view.findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.userregister_content).setVisibility(View.VISIBLE);
		
		ImageView v = (ImageView) this.findViewById(R.id.reback);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.button1){
			String uid = uEditText.getText().toString().trim();
			String pwd1 = pwdEditText.getText().toString().trim();
			// Empty input is ignored with no message; the check runs after trimming, so spaces
			// alone count as empty.
			if(uid.length()<=0 || pwd1.length()<=0){
				return;
			}
			
			String pwd2 = pEditText.getText().toString().trim();
			if (!pwd1.equals(pwd2)){
				Toast.makeText(RegisterActvity.this, getString(R.string.user_login_password_check),2000).show();
				return;
			}
			
			// The dialog is not cancelable. Each later exit (encoding failure, success and failure
			// callbacks) calls MyDialog.Hide.
			MyDialog.Show(getResources().getString(R.string.please_wait), this, false, false, null);
			AsyncHttpClient client = new AsyncHttpClient();
			String urlString;
			try {
				// Only the uid goes into the URL, percent-encoded as UTF-8. The password travels
				// in the request body.
				urlString = utility.serverAddr+"?action=register&uid="+URLEncoder.encode(uid, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				MyDialog.Hide();
				return;
			}
			client.post(urlString, new RequestParams("pwd", pwd1), new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					MyDialog.Hide();
					// A success callback with a status other than 200 is still treated as a
					// network problem.
					if (arg0!=200)
					{
						Toast.makeText(RegisterActvity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
					}else
					{			
						String resultString = new String(arg2);
						
						// A reply with an "error" of 0 or any value outside 1 to 3 falls through
						// to success. A reply without the key, or one that is not JSON, throws
						// JSONException and shows the generic failure.
						int error = 0;
						try {
							JSONObject jsonResult = new JSONObject(resultString);
							error = jsonResult.getInt("error");
							if (error==1 || error==2)
							{
								Toast.makeText(RegisterActvity.this, R.string.user_register_fail, Toast.LENGTH_SHORT).show();
								return; 
							}
							if (error==3)
							{
								Toast.makeText(RegisterActvity.this, R.string.user_register_fail2, Toast.LENGTH_SHORT).show();
								return; 
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(RegisterActvity.this, R.string.user_register_fail, Toast.LENGTH_SHORT).show();
							return; 
						}
						
						// Result code 1 tells the caller that registration succeeded.
						RegisterActvity.this.setResult(1);
						RegisterActvity.this.finish();
						Toast.makeText(RegisterActvity.this, R.string.user_register_success,2000).show();
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					// Transport failures also end in the network toast, after the dialog is
					// hidden.
					MyDialog.Hide();
					Toast.makeText(RegisterActvity.this, R.string.please_check_network,2000).show();
				}
			});
		}
	}
}
