/*
 * Untitled dialog showing a progress spinner beside the text "加载中...", built in code without a
 * layout file. Screens create one each and show or dismiss it around their requests.
 */
package com.brivatec.app.shangcaigang.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// 加载中对话框
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		// Has to come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding values are pixels, not dp.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setPadding(30, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
	}
}
