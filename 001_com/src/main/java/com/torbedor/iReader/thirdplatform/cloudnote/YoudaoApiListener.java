/*
 * Callback pair through which YoudaoApiClient reports request results.
 */
package com.torbedor.iReader.thirdplatform.cloudnote;

import android.os.Bundle;

interface YoudaoApiListener
{
	public void onSuccess(Bundle config);

    public void onFailure(boolean goAuthor);
}
