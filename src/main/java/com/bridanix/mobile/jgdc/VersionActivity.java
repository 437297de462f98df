/*
 * Shows an update prompt from version data passed in the launching intent's string extras.
 * initData parses those extras into a VersionInfo, and initView then compares its version code
 * with the installed package's versionCode. A newer forced version is downloaded at once through
 * CheckUpdate, a newer optional one is offered in a confirm dialog, and otherwise the activity
 * finishes without showing anything. initData must run before initView, which reads the
 * VersionInfo it builds.
 */
package com.bridanix.mobile.jgdc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class VersionActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_content ;
	private Button btn_sure ;
	private Button btn_cancle ;
	private Context mContext ;
	private String updateUrl = "" ;
	private String isForce = "" ;
	private int serviceCode ;
	/**
	 * Filled by initData and read by initView and showUpdate.
	 */
	private VersionInfo versionInfo;

	private String isFrom = ""; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initView();
	}

	private void initData(){
		mContext = this ;
		versionInfo = new VersionInfo();
		
		Bundle bundle = this.getIntent().getExtras();
		// The extras carry numbers as strings, so "5" becomes version code 5.
		versionInfo.setVersionCode(Integer.parseInt(bundle.getString("code")));
		versionInfo.setDownloadUrl(bundle.getString("url"));
		updateUrl = bundle.getString("url");
		versionInfo.setForceUpdate(Integer.parseInt(bundle.getString("force")));
		versionInfo.setFrom(bundle.getString("isFrom"));
	}
	
	private void initView(){
		setContentView(R.layout.frag_dialog);
		btn_sure = (Button)this.findViewById(R.id.btn_sure);
		btn_cancle = (Button)this.findViewById(R.id.btn_cancle);
		tv_content = (TextView)this.findViewById(R.id.tv_title);
		
		btn_sure.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		
		// For example, extra code 5 against installed versionCode 4 takes the update path, while 4
		// or lower closes the activity.
		if(versionInfo != null && versionInfo.getVersionCode() > getCurrentVersionCode()) {
			// Any force value above zero downloads without asking the user.
			if(versionInfo.getForceUpdate() > 0) {
				CheckUpdate.update(mContext, versionInfo.getDownloadUrl(), Constants.Common.downloadDir);
			} else {
				showUpdate(versionInfo);
			}
		} else {
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_sure:
			// Concatenating with "" turns a null tag into "null", so the service starts only when
			// the tag reads "1"; either way the activity then finishes.
			if("1".equals(btn_sure.getTag() + "")){
				Intent intent = new Intent(mContext, UpdateService.class);      //启动更新版本的服务   
				String name = getResources().getString(R.string.app_name);
				intent.putExtra("app_name", name);
				intent.putExtra("down_url", updateUrl);
				startService(intent);
				showToast(mContext, "正在后台下载最新版本，请稍候...");
			}
			finish();
			break;
		case R.id.btn_cancle:
			finish();
			break;
		}
	}
	  // 获取当前版本号
    private int getCurrentVersionCode() {
        // Stays 1 if the package lookup fails, so any offered code above 1 counts as newer.
        int versionCode = 1;
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
	/**
	 * 显示升级信息
	 * @param versionInfo
	 */
	 public void showUpdate(final VersionInfo versionInfo) {
		 
		 // The message is the new-update string, a newline, then the version's description.
		 String content = getResources().getString(R.string.dialog_newupdate) + "\n" + versionInfo.getDescriptContent();
		 
		 
			DialogUtils.showAlert(
					this,
					getResources().getString(R.string.hint),
					content,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The activity stays open after handing the URL to CheckUpdate.
							CheckUpdate.update(VersionActivity.this, versionInfo.getDownloadUrl(), Constants.Common.downloadDir);
						}
					},
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							VersionActivity.this.finish();
						}
					});
		 
	 }

	
}
