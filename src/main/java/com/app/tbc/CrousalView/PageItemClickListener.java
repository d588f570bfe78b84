/*
 * Callback interface that receives a clicked item's view and its integer position.
 */
package com.app.tbc.CrousalView;

import android.view.View;

public interface PageItemClickListener
{
    public void onItemClick(View item, int position);
}
