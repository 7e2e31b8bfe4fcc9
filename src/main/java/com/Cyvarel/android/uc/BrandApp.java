/*
 * Subclasses UcdcApplication without adding or overriding anything, so all behavior is inherited.
 */
package com.Cyvarel.android.uc;

import com.oblezo.android.ucdc.UcdcApplication;

public class BrandApp extends UcdcApplication {

}
