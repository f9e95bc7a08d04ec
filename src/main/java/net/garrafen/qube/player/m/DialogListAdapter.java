/*
 * Base class for the list shown inside DefaultDialog. Subclasses supply the rows and their count,
 * and onItemClick() gets the tapped position when no ListCallback was given.
 */
package net.garrafen.qube.player.m;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class DialogListAdapter<T>  extends BaseAdapter{
    public abstract void onItemClick(int position);
    @Override
    public abstract int getCount();
    @Override
    public abstract View getView(int position, View view, ViewGroup viewGroup);
}
