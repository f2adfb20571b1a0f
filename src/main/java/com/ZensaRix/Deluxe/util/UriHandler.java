/*
 * Declares a contract pairing a Uri acceptance check with Uri processing.
 */
package com.ZensaRix.Deluxe.util;

import android.net.Uri;

public interface UriHandler {
	boolean canHandle(Uri uri);

	void handle(Uri uri);
}
