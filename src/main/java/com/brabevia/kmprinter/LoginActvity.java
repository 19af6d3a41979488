/*
 * Logs a user in against the app's server. The button reads the trimmed user id and password,
 * shows a wait dialog and posts the request asynchronously. The response handler hides the dialog
 * and maps the JSON error code to a message. On success it stores the user id in the UserInfo
 * preferences, returns result 1 and closes.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.SharedPreferences;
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

public class LoginActvity extends Activity implements View.OnClickListener {

	TextView tView;
	LinearLayout llcontent;

	EditText pwdEditText;
	EditText uEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comm);

		llcontent = (LinearLayout) findViewById(R.id.content34);

		tView = (TextView) findViewById(R.id.yunheadertoolselectbluetooth);
		tView.setText(getString(R.string.user_login2));


		
		// The login panel inside the shared layout is looked up here and made visible once its
		// fields and button are wired.
		View content = findViewById(R.id.userlogin_content);

		uEditText = (EditText) content.findViewById(R.id.EditText01);
		pwdEditText = (EditText) content.findViewById(R.id.editText1);
		
		View button1 = content.findViewById(R.id.button1);
		button1.setOnClickListener(this);
		
		content.setVisibility(View.VISIBLE);

		ImageView back = (ImageView) findViewById(R.id.reback);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button1)
		{
			String uid = uEditText.getText().toString().trim();
			final String pwd = pwdEditText.getText().toString().trim();
			
			// If either field is empty the click does nothing and shows no message.
			if(uid.length() > 0 && pwd.length() > 0)
			{
				MyDialog.Show(getResources().getString(R.string.please_wait), this, false, false, null);

				AsyncHttpClient client = new AsyncHttpClient();

				// The user id is URL-encoded so special characters cannot alter the query; the password goes in the body
				String urlString;
				// If encoding fails, the wait dialog is hidden again before returning, so the
				// screen is not left covered.
				try {
					urlString = utility.serverAddr+"?action=login&uid="+URLEncoder.encode(uid, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					MyDialog.Hide();
					return;
				}
				
				client.post(urlString, new RequestParams("pwd", pwd), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						MyDialog.Hide();

						// Any status other than 200 is reported as a network problem.
						if(statusCode != 200)
						{
							Toast toast = Toast.makeText(LoginActvity.this, R.string.please_check_network, Toast.LENGTH_SHORT);
							toast.show();

							return;
						}

						String resultString = new String(responseBody);

						try {

							JSONObject jsObject = new JSONObject(resultString);

							// getInt throws JSONException when the key is missing or not numeric,
							// which leads to the login-failed message. Codes 1 to 3 each have
							// their own message, and any other value, such as 0, counts as
							// success.
							int error = jsObject.getInt("error");

							if (error == 1) {
								Toast toast = Toast.makeText(LoginActvity.this, R.string.user_login_fail, Toast.LENGTH_SHORT);
								toast.show();
								return;
							} else if (error == 2) {
								Toast toast = Toast.makeText(LoginActvity.this, R.string.user_login_fail2, Toast.LENGTH_SHORT);
								toast.show();
								return;
							} else if (error == 3) {
								Toast toast = Toast.makeText(LoginActvity.this, R.string.user_login_fail3, Toast.LENGTH_SHORT);
								toast.show();
								return;
							}

							// The user id is kept under UserID in private preferences; commit
							// writes it synchronously.
							SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("UserID", uEditText.getText().toString());
							edit.commit();

						} catch (JSONException e) {
							e.printStackTrace();

							Toast toast = Toast.makeText(LoginActvity.this, R.string.user_login_fail, Toast.LENGTH_SHORT);
							toast.show();

							return;
						}
						
						// Result code 1 signals a successful login to the starting activity; the
						// success toast is shown right after finish.
						setResult(1);
						finish();
						
						Toast toast = Toast.makeText(LoginActvity.this, R.string.user_login_success, 2000);
						toast.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						
						MyDialog.Hide();
						
						Toast toast = Toast.makeText(LoginActvity.this, R.string.please_check_network, 2000);
						toast.show();
					}	
							
				});
			}
			
		}
		
	}

}
