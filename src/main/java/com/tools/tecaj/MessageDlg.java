/*
 * Wraps an AlertDialog.Builder that the constructor sets up with a title, a message and one
 * positive button; create builds the dialog from it.
 */
package com.tools.tecaj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class MessageDlg implements DialogInterface.OnClickListener
{
	AlertDialog.Builder alert = null;

	public MessageDlg(Activity act,String title,String message,String key_msg)
	{
		alert = new AlertDialog.Builder(act);
		alert.setTitle  (title);
		alert.setMessage(message);
	    alert.setPositiveButton(key_msg, this);
	}

	public Dialog create()
	{
		return alert.create();
	}

	/**
	 * Registered as the button's listener but does nothing, so pressing the button only closes the
	 * dialog.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
