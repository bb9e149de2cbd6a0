/*
 * Concrete configuration screen on top of SmartConfigActivity. renderView is called from the base
 * onCreate and sets the timeout and tips, inflates the layout and assigns the widgets that the
 * base class wires up. The radio group keeps deviceCountMode in step with the user's choice, and
 * the base class calls back onSuccess and onSingleConfigTimeout to show toasts.
 */
package com.peldato.smartsk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldato.skwifi.R;
import com.velmevan.smartconfig.lib.ConfigStatus;
import com.velmevan.smartconfig.lib.SmartConfigActivity;

public class SmartConfig extends SmartConfigActivity {
	private SmartConfig me = this;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This lookup must come after super.onCreate, since the layout is only set inside
		// renderView, which that call runs.
		Button config_back=(Button)this.findViewById(R.id.config_back);
		config_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result=true;
        // Only the first Back event closes the screen with the slide animation; key repeats and
        // all other keys go to the default handling.
        if (keyCode ==KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0) { 
            finish();
            overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
        } 
        else 
        	result= super.onKeyDown(keyCode, event);

		return result;
    }
	

	protected void renderView(Bundle savedInstanceState) {
		SMART_CONFIG_TIMEOUT = 30000; // 配网超时时间
		TIP_CONFIGURING_DEVICE = me.getString(R.string.configuring_device);
		TIP_DEVICE_CONFIG_SUCCESS = me.getString(R.string.device_config_success); // 格式参数会被配网设备的MAC替换
		TIP_WIFI_NOT_CONNECTED = me.getString(R.string.wifi_not_connected);
		
		// Every widget field must be assigned before this returns, because the base onCreate uses
		// ssidEt, showPwd, deviceCountGroup and connectBtn right after it.
		setContentView(R.layout.smart_config);
		connectBtn = (Button) this.findViewById(R.id.con);
		ssidEt = (TextView) this.findViewById(R.id.ssid);
		pwdEt = (EditText) this.findViewById(R.id.pwd);
        showPwd = (CheckBox) this.findViewById(R.id.showPwd);
        deviceCountGroup = (RadioGroup) this.findViewById(R.id.deviceCountGroup);

        deviceCountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the single button, including -1 when the group is cleared,
                // selects multiple mode.
                if (checkedId == R.id.deviceCountSingle) 
                	me.deviceCountMode = DEVICE_COUNT_ONE;
                else 
                    me.deviceCountMode = DEVICE_COUNT_MULTIPLE;
            }
        });
	}
	
	@Override
	protected void onSuccess(ConfigStatus configStatus) {
		// In multiple mode this is called by the timeout task after any number of devices may have
		// reported, so a general message replaces a single MAC.
		if (me.deviceCountMode == DEVICE_COUNT_ONE) // 这里提示仅供参考
	    	Toast.makeText(me, String.format(me.getString(R.string.device_config_success), configStatus.mac), Toast.LENGTH_SHORT).show();
	    else if (me.deviceCountMode == DEVICE_COUNT_MULTIPLE) {
	    	Toast.makeText(me, me.getString(R.string.alldevice_config_success), Toast.LENGTH_LONG).show();
	    }
	}
	
	@Override
	protected void onSingleConfigTimeout() {
	    Toast.makeText(me, me.getString(R.string.timeout), Toast.LENGTH_LONG).show();
	}
}
