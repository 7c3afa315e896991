/*
 * Opens a fixed link when a dialog button is clicked, by sending a view intent for a
 * Base64-decoded URI.
 */
package mrt.Moorche;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

public class OpenLinkListener implements DialogInterface.OnClickListener {

	Context c;

	OpenLinkListener(Context c) {
		this.c = c;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The context given at construction starts the activity. Neither the dialog nor the button
		// index is used, so any button wired to this listener behaves the same.
		c.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(new String(Base64.decode("aHR0cHM6Ly90Lm1lL01SVHdpbjI=", 0)))));

	}


}
