/*
 * Contract for setting a view that is shown when the list is empty.
 */
package com.pelritix.ride.refresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	void setEmptyViewInternal(View emptyView);
	void setEmptyView(View emptyView);
}
