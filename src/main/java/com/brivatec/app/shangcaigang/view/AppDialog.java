/*
 * Wraps an AlertDialog with a message, a confirm button and an optional cancel button, forwarding
 * clicks to a DialogButtonOnClickListener. The dialog is built completely in the constructor, and
 * show only displays it. The five-argument constructor passes null cancel text, so no cancel
 * button appears.
 */
package com.brivatec.app.shangcaigang.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

// 提示对话框: 确定按钮, 可选取消按钮
public class AppDialog {

	public interface DialogButtonOnClickListener {
		void clickconfirm();

		void clickcancel();
	}

	private AlertDialog dialog;

	public AppDialog(Context context, String title, String message, String confirmText,
			DialogButtonOnClickListener listener) {
		this(context, title, message, confirmText, null, listener);
	}

	public AppDialog(Context context, String title, String message, String confirmText, String cancelText,
			final DialogButtonOnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
		// A null or empty title leaves the dialog without a title.
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// With a null listener the buttons only close the dialog.
				if (listener != null)
					listener.clickconfirm();
			}
		});
		// Only null hides the cancel button; an empty string still adds one.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (listener != null)
						listener.clickcancel();
				}
			});
		}
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}
}
