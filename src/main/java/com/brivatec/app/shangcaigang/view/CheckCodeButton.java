/*
 * Button that checks the text of a linked phone field before calling its listener, showing a toast
 * instead when the number does not match. Both setCheckView and setOnSendCheckCodeButtonClick have
 * to be called before the first click.
 */
package com.brivatec.app.shangcaigang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.utils.Utils;

// 获取验证码按钮: 先检查手机号
public class CheckCodeButton extends Button {

	public interface OnCheckCodeButtonClick {
		void onClick();
	}

	private TextView checkView;
	private OnCheckCodeButtonClick listener;

	public CheckCodeButton(Context context) {
		this(context, null);
	}

	public CheckCodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepts exactly 11 digits beginning with 1; spaces, dashes or a country prefix
				// fail.
				if (!checkView.getText().toString().matches("^[1][0-9]{10}$")) {
					Utils.showToast(getContext(), "请输入正确的手机号码");
					return;
				}
				listener.onClick();
			}
		});
	}

	// 手机号输入框
	public void setCheckView(View view) {
		// The view has to be a TextView or subclass such as EditText, or the cast throws
		// ClassCastException.
		checkView = (TextView) view;
	}

	public void setOnSendCheckCodeButtonClick(OnCheckCodeButtonClick listener) {
		this.listener = listener;
	}
}
