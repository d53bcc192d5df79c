/*
 * Shows five timeout choices. A tap on one maps to 15, 30, 60 or 90, or to -1 for the fifth,
 * passes that number to onChangeTTSTimeout, and closes the window.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.read.edu.R;

public class WindowReadTTSTimeOut extends WindowBase {
	
	private TextView timeoutValue1View;
	private TextView timeoutValue2View;
	private TextView timeoutValue3View;
	private TextView timeoutValue4View;
	private TextView timeoutValue5View;
	
	private int timeout;
	private ListenerTTSTimeout listener;
	 
	public WindowReadTTSTimeOut(Context context) {
		super(context);  
	}

	@Override
	public void build(int layoutId) {
		super.build(layoutId);  
		enableAnimation();
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_timeout, null); 
		timeoutValue1View = (TextView) v.findViewById(R.id.tts_timeout_value1);
		timeoutValue2View = (TextView) v.findViewById(R.id.tts_timeout_value2);
		timeoutValue3View = (TextView) v.findViewById(R.id.tts_timeout_value3);
		timeoutValue4View = (TextView) v.findViewById(R.id.tts_timeout_value4);
		timeoutValue5View = (TextView) v.findViewById(R.id.tts_timeout_value5); 
		timeoutValue1View.setOnClickListener(clickListener);
		timeoutValue2View.setOnClickListener(clickListener);
		timeoutValue3View.setOnClickListener(clickListener);
		timeoutValue4View.setOnClickListener(clickListener);
		timeoutValue5View.setOnClickListener(clickListener); 
		addButtom(v);  
	}
	
	public void init(int timeout){
		this.timeout = timeout;
	}
	
	public void setListener(ListenerTTSTimeout listener){
		this.listener = listener;
	}
	
	/**
	 * One listener serves all five labels and tells them apart by comparing the tapped view with
	 * each field.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps are ignored until setListener has supplied a listener.
			if (v == null || listener == null) {
				return;
			} 
			// 0 means no label matched. Only a match calls the listener and closes the window.
			int timeout = 0;
			if(v.equals(timeoutValue1View)){
				timeout = 15;
			} else if(v.equals(timeoutValue2View)){
				timeout = 30;
			} else if(v.equals(timeoutValue3View)){
				timeout = 60;
			} else if(v.equals(timeoutValue4View)){
				timeout = 90;
			} else if(v.equals(timeoutValue5View)){
				// The fifth choice reports -1 rather than a minute count.
				timeout = -1;
			}
			if (timeout != 0) {
				listener.onChangeTTSTimeout(timeout);
				close();
			} 
		}
	};
	

}
