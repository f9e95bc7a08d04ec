/*
 * Screen hosting the M_QccFragment search view, with a close button that acts as back. When opened
 * by a VIEW intent, the text after the first '=' of the data URI is passed to the fragment's first
 * tab. The EventCallback methods do nothing here.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.R;

public class M_QccSearchActivity extends BaseActivity implements EventCallback, View.OnClickListener
{
	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			case R.id.ibtn_close:
				this.onBackPressed();
				break;
		}
	}

	@Override
	public void onToggle( boolean isChecked )
	{
	}

	@Override
	public void onItemChanged( int type, boolean isAdd )
	{
	}

	@Override
	public void onResult( String g1, String g2, String m )
	{
	}

	@Override
	public void onReset()
	{

	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onRetry()
	{
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_m_qcc_search );

		Intent intent = getIntent();
		if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
		{
			Uri data = intent.getData();
			if( data != null )
			{
				// The search word follows the first '='
				String uri = data.toString();
				// With no '=', indexOf gives -1 and the whole URI is used; for "x?q=abc" the word
				// is "abc".
				int pos = uri.indexOf( "=" );
				uri = uri.substring( pos + 1 );
				if( !TextUtils.isEmpty( uri ) )
				{
					FragmentManager fm = this.getSupportFragmentManager();
					// The fragment must be in the layout under fr_m_qcc, since it is used without
					// a null check.
					M_QccFragment fragment = (M_QccFragment) fm.findFragmentById( R.id.fr_m_qcc );
					fragment.forwardToFirstTab( uri );
				}
			}
		}

		View button = this.findViewById( R.id.ibtn_close );
		button.setOnClickListener( this );

	}
}
