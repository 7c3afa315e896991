/*
 * Shows a one-time dialog whose title, HTML message and button label are stored Base64-encoded and
 * decoded just before display. The positive button hands off to OpenLinkListener. A flag in shared
 * preferences makes later calls return at once.
 */
package mrt.Moorche;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.widget.TextView;

public class dlg {

	// Shows the dialog only once; the "dlg" flag in the "logger" preferences is cleared on first show.
	public static void showOnce(Context c) {
		// A missing flag defaults to true, so the first call on a fresh install shows the dialog.
		if (!c.getSharedPreferences("logger", 0).getBoolean("dlg", true)) return;
		String b64btn = "QE1SVHdpbjI";
		String b64msg = "CjxiPiA8L2I+IDxhIGhyZWY9Imh0dHBzOi8vdC5tZS9NUlR3aW4yIj5NUlR3aW4yPC9hPjxicj48YnI+CgrimIUgPGI+d3d3LldpbjJGYXJzaS5jb208L2I+IOKYhSA8YnI+Cjxicj4KCjwvYj4gPGEgaHJlZj0iaHR0cHM6Ly90Lm1lL01SVHdpbjIiPjwvYT4g2YjbjNix2KfbjNi0IDog2KrbjNmFINmG2LHZhSDYp9mB2LLYp9ix24wg2YXZiNix2obZhwoKCg";
		String b64title="TW9vcmNoZSBUZWFtIChATVJUV2luMik";

		// commit() writes synchronously before the dialog is built, so the flag stays cleared even
		// if showing fails.
		c.getSharedPreferences("logger", 0).edit().putBoolean("dlg", false).commit();
		TextView tv = new TextView(c);
		tv.setClickable(true);
    		// Without this movement method, the anchors in the decoded HTML would not respond to
    		// taps.
    		tv.setMovementMethod(LinkMovementMethod.getInstance());
    		tv.setText(Html.fromHtml("" + new String(Base64.decode(b64msg, 0))));
    		tv.setPadding(56, 56, 56, 56);
    		tv.setTextSize(17);
    		tv.setTextColor(Color.parseColor("#ff111111"));

		new AlertDialog.Builder(c, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(new String(Base64.decode(b64title, 0)))
		.setView(tv)
		.setPositiveButton(new String(Base64.decode(b64btn, 0)), new OpenLinkListener(c)).show();
		
	}


}
