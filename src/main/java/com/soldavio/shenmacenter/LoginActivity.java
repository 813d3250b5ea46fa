/*
 * Portrait login screen that first checks both fields are filled in. It then posts uname and
 * passwd to the login endpoint while a non-cancelable spinner blocks input, and reports the
 * server's answer in a dialog. Only a "code" of "200" counts as success. Pressing OK on that
 * dialog writes the user name to the private file "user" and closes the screen.
 */
package com.soldavio.shenmacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	private AQuery aq;
	private Button viewSbtn;
	private EditText viewUname;
	private EditText viewPasswd;
	private String uname;
	private String passwd;
	@Override
	public void onCreate(Bundle savedInstanceState){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		aq=new AQuery(this);
		viewUname=(EditText)findViewById(R.id.page_reg_uname);
		viewPasswd=(EditText)findViewById(R.id.page_reg_passwd);
		viewSbtn=(Button)findViewById(R.id.page_reg_submit_btn);
		viewSbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				uname=viewUname.getText().toString();
				passwd=viewPasswd.getText().toString();
				// Empty fields stop here with a prompt, and no request or spinner is started.
				if(uname==null || passwd==null || uname.equals("") || passwd.equals("")){
					new AlertDialog.Builder(v.getContext())
            			.setTitle("请输入完整的登录信息")
            			.setPositiveButton("确定", null)
            			.show();
				}else{
					String url = "http://m.gamecenter.example/api/member/login";
					Map<String,Object> params=new HashMap<String,Object>();
					params.put("uname", uname);
					params.put("passwd", passwd);
					// Not cancelable, so the spinner stays until the callback dismisses it and the
					// button can't be pressed again during the request.
					final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle("提示");
					progressDialog.setMessage("正在提交数据，请稍后。。。");
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
					progressDialog.show();
					aq.ajax(url, params, JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// The spinner is dismissed first, whatever the outcome.
							progressDialog.dismiss();
							// These defaults mean a null response, a missing "code" or a missing
							// "msg" all show the network-error title. For example, {"code":"500"}
							// with no "msg" throws on the second getString, and msg keeps its
							// default.
							String code="";
							String msg="网络错误";
							try {
								if(json!=null){
									code = json.getString("code");
									if(!code.equals("200"))msg=json.getString("msg");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(code.equals("200")){
								new AlertDialog.Builder(v.getContext())
		            			.setTitle("恭喜，登录成功")
		            			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
		            				@Override
		            				public void onClick(DialogInterface dialog,int which) {
		            					// The name is saved and the screen closed only from the OK
		            					// button. If the dialog is cancelled with back, nothing is
		            					// written and the login screen stays open.
		            					AppUtil.writeFiles(v.getContext(), "user", uname, Context.MODE_PRIVATE);
		            					finish();
		            				}
		            			}).show();
							}else{
								new AlertDialog.Builder(v.getContext())
		            			.setTitle(msg)
		            			.setPositiveButton("确定", null)
		            			.show();
							}
						}
					});
				}
			}
		});
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {    
		boolean result;    
		// The action-bar up button just finishes this activity and returns to whatever screen is
		// below it.
		if(item.getItemId()==android.R.id.home){  
			finish();    
			result=true;    
		}else{    
			result=super.onOptionsItemSelected(item);    
		}    
		return result;    
	}
}
