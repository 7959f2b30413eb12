/*
 * Subclasses NewBaseActivity unchanged, so this package's activities share one local base.
 */
package com.torvora.android.manchester;

import com.torvora.android.base.NewBaseActivity;

public class LocalBaseActivity extends NewBaseActivity {

}
