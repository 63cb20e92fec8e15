/*
 * Base holder giving subclasses a shared parent view and context.
 */
package com.zeus.messengervk.ui.holder;

import android.content.Context;
import android.view.View;

public class BaseViewsHolder {

	protected View parentView;

	protected Context context;
}
