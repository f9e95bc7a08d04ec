/*
 * Lets the user crop and draw over images passed in the launch intent, then hands back file URIs
 * for them. onCreate gathers the image URIs and loads entry 0 into a thumbnail and the background
 * view. A layout listener then scales that view and sizes the drawing layer to match. Crop results
 * come back through onActivityResult into editedUris, which getUri prefers over the inputs, while
 * strokes are snapshotted into editedBitmaps by captureDrawing. Saving writes each snapshot as a
 * JPEG and, for two caller types, returns one URI string per input image; the per-image arrays
 * have five slots, so indexes must stay below five.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.caldeza.utility.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Media.CropImageActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class M_QccImageEditActivity extends BaseActivity implements View.OnClickListener
{
	private RequestOptions			requestOptions;
	/**
	 * Source image URIs in launch order; saveEditedImages emits one output entry per element.
	 */
	private ArrayList<Uri>			imageUris		= new ArrayList<Uri>();
	/**
	 * Crop result per image index; a null slot makes getUri fall back to imageUris.
	 */
	private Uri[]					editedUris		= new Uri[5];
	private ImageButton[]			colorButtons	= new ImageButton[5];
	/**
	 * Rotation sent to the crop screen; nothing in this class changes it from 0.
	 */
	private int[]					imageDegrees	= { 0, 0, 0, 0, 0 };
	/**
	 * Snapshot of drawFrameReal per image index, taken on save; each is recycled before
	 * replacement and in onDestroy.
	 */
	private Bitmap[]				editedBitmaps	= new Bitmap[5];
	private ImageView				thumbImage;
	private ImageView				thumbAddImage;
	private ImageView				backImageView;
	private LinearLayout			drawButtonFrame;
	private LinearLayout			drawSizeFrame;
	private LinearLayout			eraserSizeFrame;
	private FrameLayout				drawFrame;
	private RelativeLayout			drawFrameReal;
	private DrawingView				drawingView;

	/**
	 * Last seen size of backImageView, or the scaled size; the layout listener compares against it
	 * to tell a fresh size from its own follow-up pass.
	 */
	private int						imageWidth;
	private int						imageHeight;
	private float					density;
	private File					questionDir;
	private int						currentIndex;
	/**
	 * Time of the last accepted click, used by the 500 ms debounce in onClick.
	 */
	private long					lastClickTime	= 0;
	/**
	 * Set by the caller; only 256 and 278 make a save return a result and finish, and it stays 0
	 * when the extra is absent.
	 */
	private int						resultType		= 0;
	private ImageButton[]			penSizeButtons		= new ImageButton[5];
	private ImageButton[]			eraserSizeButtons	= new ImageButton[3];
	/**
	 * Stroke widths picked by index 0 to 4 from the five pen size buttons; the highlighter set
	 * takes their place in mode 3.
	 */
	private float[]					penSizes			= new float[] { 2.0f, 4.0f, 6.0f, 8.0f, 10.0f };
	private float[]					highlighterSizes	= new float[] { 10.0f, 16.0f, 24.0f, 32.0f, 40.0f };
	/**
	 * Three eraser widths matching the three eraser size buttons.
	 */
	private float[]					eraserSizes			= new float[] { 15.0f, 35.0f, 80.0f };
	/**
	 * Also the index of the selected color button: 0 red, 1 blue, 2 black, as wired in onCreate.
	 */
	private int						drawMode		= 0;
	/**
	 * Whether a size panel is open; while true, any color tap shows the matching panel, and a new
	 * stroke closes it.
	 */
	private boolean					sizePanelShown	= false;
	private Handler					handler			= new Handler();
	/**
	 * Posted by the layout listener after it resizes views, so the frame redraws after the layout
	 * callback returns.
	 */
	private Runnable				invalidateTask	= new Runnable()
													{
														@Override
														public void run()
														{
															if( drawFrame != null )
															{
																drawFrame.invalidate();
															}
														}
													};

	private void saveEditedImages()
	{
		File file;
		String[] outUris;
		try
		{
			outUris = new String[imageUris.size()];
			FileOutputStream fos;
			for( int i = 0; i < imageUris.size(); i++ )
			{
				if( editedBitmaps[i] != null )
				{
					file = new File( questionDir, String.format( "test%d.jpg", System.currentTimeMillis() ) );
					fos = new FileOutputStream( file );
					try
					{
						editedBitmaps[i].compress( Bitmap.CompressFormat.JPEG, 100, fos );
						fos.flush();
					}
					finally
					{
						// Closing in finally releases the stream even when compress or flush
						// throws.
						fos.close();
					}
					outUris[i] = "file://" + file.getPath();
				}
				else
				{
					outUris[i] = "file://" + imageUris.get( i ).getPath();
				}
			}

			// Only these two caller types get the list back and close the screen; for others the
			// files are written and editing continues.
			if( ( resultType == 256 ) || ( resultType == 278 ) )
			{
				Intent intent = new Intent();
				intent.putExtra( "intent_gallery_image_path_list", outUris );
				setResult( RESULT_OK, intent );
				finish();
			}
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores what drawFrameReal currently renders as the snapshot for the current image index.
	 */
	private void captureDrawing()
	{
		drawFrameReal.setDrawingCacheEnabled( true );
		// The old snapshot is recycled first so repeated saves keep just one bitmap per index.
		if( editedBitmaps[currentIndex] != null )
		{
			editedBitmaps[currentIndex].recycle();
			editedBitmaps[currentIndex] = null;
		}

		// Read while the cache is enabled; disabling it afterwards lets the view drop the cache.
		editedBitmaps[currentIndex] = Bitmap.createBitmap( drawFrameReal.getDrawingCache() );
		drawFrameReal.setDrawingCacheEnabled( false );
	}

	/**
	 * Returns the cropped version for an index when one exists, else the input URI; with no crop
	 * and an index beyond imageUris, the list lookup throws.
	 */
	private Uri getUri( int index )
	{
		if( editedUris[index] != null )
		{
			return editedUris[index];
		}
		else
		{
			return imageUris.get( index );
		}
	}

	/**
	 * Switches the pen, marks only the color button whose index equals mode, and restores the size
	 * index last stored through QubeUtils for that tool. drawMode is set first because
	 * applyPenSize reads it to choose the size table.
	 */
	private void selectDrawMode( int mode )
	{
		drawMode = mode;
		drawingView.setDrawPen( mode );

		for( int i = 0; i < colorButtons.length; i++ )
		{
			if( i == mode )
			{
				colorButtons[i].setSelected( true );
			}
			else
			{
				colorButtons[i].setSelected( false );
			}
		}

		// 4 = eraser, 3 = highlighter
		if( drawMode == 4 )
		{
			this.applyEraserSize( QubeUtils.getEraserSize( this ) );
		}
		else
		{
			this.applyPenSize( ( drawMode == 3 ) ? QubeUtils.getDrawSizeHighlight( this ) : QubeUtils.getDrawSizePen( this ) );
		}
	}

	/**
	 * Sets the stroke width from the table for the current mode and marks only the matching size
	 * button; index 2 gives 6.0 for a pen and 24.0 for the highlighter. The index must be 0 to 4.
	 */
	private void applyPenSize( int index )
	{
		drawingView.setDrawSize( ( drawMode == 3 ) ? highlighterSizes[index] : penSizes[index] );

		for( int i = 0; i < penSizeButtons.length; i++ )
		{
			if( i == index )
			{
				penSizeButtons[i].setSelected( true );
			}
			else
			{
				penSizeButtons[i].setSelected( false );
			}
		}
	}

	/**
	 * Same as applyPenSize for the eraser; the index must be 0 to 2, and index 1 gives 35.0.
	 */
	private void applyEraserSize( int index )
	{
		drawingView.setDrawSize( eraserSizes[index] );

		for( int i = 0; i < eraserSizeButtons.length; i++ )
		{
			if( i == index )
			{
				eraserSizeButtons[i].setSelected( true );
			}
			else
			{
				eraserSizeButtons[i].setSelected( false );
			}
		}
	}

	/**
	 * Stores the index under the highlighter key in mode 3 and the pen key otherwise, so pens and
	 * highlighter keep separate sizes, then applies it.
	 */
	private void setPenSize( int index )
	{
		if( drawMode == 3 )
		{
			QubeUtils.setDrawSizeHighlight( this, index );
		}
		else
		{
			QubeUtils.setDrawSizePen( this, index );
		}
		this.applyPenSize( index );
	}

	private void setEraserSize( int index )
	{
		QubeUtils.setEraserSize( this, index );
		this.applyEraserSize( index );
	}

	/**
	 * Closes both size panels as soon as the user starts a stroke.
	 */
	private DrawingView.StrokeListener		drawingListener		= new DrawingView.StrokeListener()
																{
																	@Override
																	public void onStrokeStart()
																	{
																		if( sizePanelShown )
																		{
																			sizePanelShown = false;
																			drawSizeFrame.setVisibility( View.GONE );
																			eraserSizeFrame.setVisibility( View.GONE );
																		}
																	}
																};
    /**
     * Once the loaded image gives backImageView a new size, enlarges it to fit drawFrame and gives
     * the drawing layer the same box.
     */
    private ViewTreeObserver.OnGlobalLayoutListener	layoutListener		= new ViewTreeObserver.OnGlobalLayoutListener()
																{
																	@Override
																	public void onGlobalLayout()
																	{
																		int w = backImageView.getWidth();
																		int h = backImageView.getHeight();
																		// A zero size means no layout yet; the value is
																		// recorded and nothing is resized.
																		if( ( w <= 0 ) || ( h <= 0 ) )
																		{
																			imageWidth = w;
																			imageHeight = h;
																			return;
																		}
																		// Runs only when both width and height differ from
																		// the stored size; a change on one axis only updates
																		// the stored values. After resizing, a layout pass
																		// reporting the stored size lands in the else
																		// branch, so the view is not scaled again.
																		if( ( imageWidth != w ) && ( imageHeight != h ) )
																		{
																			imageWidth = w;
																			imageHeight = h;
																			int pw = drawFrame.getWidth();
																			int ph = drawFrame.getHeight();
																			float rw, rh;
																			// Enlarge the image to fit the frame while keeping its aspect ratio
																			if( ( imageWidth + 10 < pw ) && ( imageHeight + 10 < ph ) )
																			{
																				// Reached only when the image is more than 10 px
																				// smaller than the frame on both axes, e.g. 400 by
																				// 300 inside 1000 by 600.
																				rw = imageWidth;
																				rh = imageHeight;
																				ViewGroup.LayoutParams params = backImageView.getLayoutParams();
																				// The axis with the larger ratio to the frame fills
																				// it and the other grows in proportion. For 400x300
																				// in 1000x600, 0.4 is not above 0.5, so width = 400
																				// + 300*400/300 = 800 and height = 600; for 500x200,
																				// 0.5 > 0.333 gives width 1000 and height = 200 +
																				// 500*200/500 = 400.
																				if( ( rw / pw ) > ( rh / ph ) )
																				{
																					imageWidth = pw;
																					params.width = pw;
																					imageHeight = (int) ( rh + ( ( pw - rw ) * rh / rw ) );
																					params.height = imageHeight;
																				}
																				else
																				{
																					imageWidth = (int) ( rw + ( ( ph - rh ) * rw / rh ) );
																					params.width = imageWidth;
																					imageHeight = ph;
																					params.height = imageHeight;
																				}
																				backImageView.setLayoutParams( params );
																			}

																			// The drawing layer follows the image size
																			ViewGroup.LayoutParams params = drawingView.getLayoutParams();
																			// Takes the scaled size when enlarged, otherwise the
																			// measured one, so strokes line up with the image.
																			params.width = imageWidth;
																			params.height = imageHeight;
																			drawingView.setLayoutParams( params );

																			// Wrap content lets the frame captured on save
																			// follow the size of its content.
																			params = drawFrameReal.getLayoutParams();
																			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
																			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
																			drawFrameReal.setLayoutParams( params );
																			handler.post( invalidateTask );
																		}
																		else
																		{
																			imageWidth = w;
																			imageHeight = h;
																		}
																	}
																};

	@Override
	public void onBackPressed()
	{
		// Asks before leaving; accepting clears cache files and finishes without a result,
		// cancelling keeps editing.
		final MessageDialog exitDialog = new MessageDialog();
		exitDialog.setMessageRes( R.string.activity_s_image_edit_back_desc );
		exitDialog.setPositiveButton( R.string.activity_s_image_edit_back, new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClick()
			{
				AppUtils.clearCacheFiles();
				M_QccImageEditActivity.this.finish();
			}
		} );
		exitDialog.setNegativeButton( R.string.cancel, new MessageDialog.ButtonClickListener()
		{
			@Override
			public void onButtonClick()
			{
			}
		} );
		exitDialog.show( getFragmentManager(), "" );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// 267 is the request code the crop button uses in onClick.
		if( ( requestCode == 267 ) && ( resultCode == RESULT_OK ) )
		{
			if( ( data != null ) && data.hasExtra( "intent_image_path" ) )
			{
				Uri uri = Uri.parse( data.getStringExtra( "intent_image_path" ) );
				// The previous crop is kept so its file can be deleted once the new one replaces
				// it; input files are never deleted here, as editUri comes only from editedUris.
				Uri editUri = editedUris[currentIndex];
				editedUris[currentIndex] = uri;
				Glide.with( this ).load( getUri( currentIndex ) ).apply( requestOptions ).into( backImageView );

				if( editUri != null )
				{
					new File( editUri.getPath() ).delete();
				}
			}
		}
	}

	@Override
	public void onClick( View v )
	{
		// Ignore clicks that come within 500 ms of the previous one
		if( System.currentTimeMillis() - lastClickTime < 500 )
		{
			return;
		}
		lastClickTime = System.currentTimeMillis();

		switch( v.getId() )
		{
			case R.id.ibtn_close:
				onBackPressed();
				break;

			case R.id.btn_image_crop:
			{
				Intent intent = new Intent( this, CropImageActivity.class );
				// Sends the current image, already cropped if it was, so crops build on each
				// other.
				intent.putExtra( "intent_image_path", getUri( currentIndex ).toString() );
				intent.putExtra( "intent_image_degrees", imageDegrees[currentIndex] );
				startActivityForResult( intent, 267 );
			}
			break;

			case R.id.btn_image_drawing:
			{
				// Selected state and black text mark drawing as on; nothing here turns it off.
				v.setSelected( true );
				( (Button) v ).setTextColor( ContextCompat.getColor( this, R.color.black ) );
				drawButtonFrame.setVisibility( View.VISIBLE );
			}
			break;

			case R.id.btn_draw_red:
			{
				// A first tap on another color only switches pen; tapping the active color, or any
				// color while a panel is open, shows the pen size panel.
				if( ( drawMode == 0 ) || sizePanelShown )
				{
					sizePanelShown = true;
					eraserSizeFrame.setVisibility( View.GONE );
					drawSizeFrame.setVisibility( View.VISIBLE );
				}
				selectDrawMode( 0 );
			}
			break;

			case R.id.btn_draw_blue:
			{
				if( ( drawMode == 1 ) || sizePanelShown )
				{
					sizePanelShown = true;
					eraserSizeFrame.setVisibility( View.GONE );
					drawSizeFrame.setVisibility( View.VISIBLE );
				}
				selectDrawMode( 1 );
			}
			break;

			case R.id.btn_draw_black:
			{
				if( ( drawMode == 2 ) || sizePanelShown )
				{
					sizePanelShown = true;
					eraserSizeFrame.setVisibility( View.GONE );
					drawSizeFrame.setVisibility( View.VISIBLE );
				}
				selectDrawMode( 2 );
			}
			break;

			case R.id.btn_draw_highlighter:
			{
				if( ( drawMode == 3 ) || sizePanelShown )
				{
					sizePanelShown = true;
					eraserSizeFrame.setVisibility( View.GONE );
					drawSizeFrame.setVisibility( View.VISIBLE );
				}
				selectDrawMode( 3 );
			}
			break;

			case R.id.btn_draw_eraser:
			{
				// Same rule as the color buttons, but shows the eraser panel and hides the pen
				// one.
				if( ( drawMode == 4 ) || sizePanelShown )
				{
					sizePanelShown = true;
					drawSizeFrame.setVisibility( View.GONE );
					eraserSizeFrame.setVisibility( View.VISIBLE );
				}
				selectDrawMode( 4 );
			}
			break;

			// Size buttons 1 to 5 map to size index 0 to 4 for pen or highlighter.
			case R.id.btn_draw_size_1:
				setPenSize( 0 );
				break;

			case R.id.btn_draw_size_2:
				setPenSize( 1 );
				break;

			case R.id.btn_draw_size_3:
				setPenSize( 2 );
				break;

			case R.id.btn_draw_size_4:
				setPenSize( 3 );
				break;

			case R.id.btn_draw_size_5:
				setPenSize( 4 );
				break;

			case R.id.btn_eraser_size_1:
				setEraserSize( 0 );
				break;

			case R.id.btn_eraser_size_2:
				setEraserSize( 1 );
				break;

			case R.id.btn_eraser_size_3:
				setEraserSize( 2 );
				break;

			case R.id.btn_image_save:
			{
				// Capture runs first so the current drawing is in editedBitmaps before files are
				// written; only the current index is captured.
				captureDrawing();
				saveEditedImages();
			}
			break;
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_m_qcc_image_edit );

		Intent intent = getIntent();
		// Gallery paths are added before any camera path, so both can be combined in that order.
		if( ( intent != null ) && intent.hasExtra( "intent_gallery_image_path_list" ) )
		{
			String[] paths = intent.getStringArrayExtra( "intent_gallery_image_path_list" );
			for( String path : paths )
			{
				imageUris.add( Uri.parse( path ) );
			}
		}

		if( ( intent != null ) && intent.hasExtra( "intent_camera_image_path" ) )
		{
			String path = intent.getStringExtra( "intent_camera_image_path" );
			imageUris.add( Uri.parse( path ) );
		}

		if( ( intent != null ) && intent.hasExtra( "intent_photo_result_type" ) )
		{
			// The default 256 applies only when the extra exists but is not stored as an int.
			resultType = intent.getIntExtra( "intent_photo_result_type", 256 );
		}

		density = this.getResources().getDisplayMetrics().density;

		// Edited JPEGs are written here by saveEditedImages.
		questionDir = new File( QubeUtils.getExternalDir( this ).getAbsolutePath() + "/mega_qube/question" );
		questionDir.mkdirs();
		AppUtils.clearCacheFiles();

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics( metrics );

		thumbImage = (ImageView) findViewById( R.id.iv_thumb_image_01 );
		thumbAddImage = (ImageView) findViewById( R.id.iv_thumb_add_01 );
		drawingView = (DrawingView) findViewById( R.id.v_drawing_view_01 );
		drawingView.setEventListener( drawingListener );

		// The thumbnail is cropped to fill and gets corners of 3 dp in pixels, e.g. 9 px at
		// density 3.
		RequestOptions options = new RequestOptions().transform( new Transformation[] { new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners( (int) ( 3.0f * density ) ) } );

		// Needs at least one image URI from the intent, or getUri throws.
		Glide.with( this ).load( getUri( 0 ) ).apply( options ).into( thumbImage );

		thumbAddImage.setVisibility( View.GONE );
		currentIndex = 0;

		requestOptions = new RequestOptions();
		// Integer.MIN_VALUE is Glide's original-size marker, so the background loads at full
		// resolution; disallowHardwareConfig keeps the bitmap in a software config that software
		// drawing such as the drawing cache can use.
		requestOptions = requestOptions.override( Integer.MIN_VALUE ).disallowHardwareConfig();

		backImageView = (ImageView) findViewById( R.id.iv_back_image );
		// Registered before drawFrame and drawingView are looked up below; the callback reads them
		// only on a later layout pass.
		backImageView.getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );

		Glide.with( this ).load( getUri( currentIndex ) ).apply( requestOptions ).into( backImageView );

		drawFrame = (FrameLayout) findViewById( R.id.fl_draw_frame );
		drawFrameReal = (RelativeLayout) findViewById( R.id.rl_draw_frame_real );
		drawButtonFrame = (LinearLayout) findViewById( R.id.ll_draw_btn_frame );

		// Right margin is three eighths of the screen width minus half of 171 dp, clamped to 0. At
		// 1080 px and density 3: 1080/8*3 = 405 with integer division, 171 dp = 513 px, half is
		// 256.5, giving 148.
		int frameMargin = (int) ( metrics.widthPixels / 8 * 3 - TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 342.0f / 2, metrics ) / 2.0f );
		if( frameMargin < 0 )
		{
			frameMargin = 0;
		}
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) drawButtonFrame.getLayoutParams();
		params.rightMargin = frameMargin;
		drawButtonFrame.setLayoutParams( params );

		drawSizeFrame = (LinearLayout) findViewById( R.id.ll_draw_size_frame );
		eraserSizeFrame = (LinearLayout) findViewById( R.id.ll_eraser_size_frame );

		ImageButton closeButton = (ImageButton) findViewById( R.id.ibtn_close );
		Button cropButton = (Button) findViewById( R.id.btn_image_crop );
		Button drawButton = (Button) findViewById( R.id.btn_image_drawing );
		Button saveButton = (Button) findViewById( R.id.btn_image_save );
		colorButtons[0] = (ImageButton) findViewById( R.id.btn_draw_red );
		colorButtons[1] = (ImageButton) findViewById( R.id.btn_draw_blue );
		colorButtons[2] = (ImageButton) findViewById( R.id.btn_draw_black );
		colorButtons[3] = (ImageButton) findViewById( R.id.btn_draw_highlighter );
		colorButtons[4] = (ImageButton) findViewById( R.id.btn_draw_eraser );

		penSizeButtons[0] = (ImageButton) findViewById( R.id.btn_draw_size_1 );
		penSizeButtons[1] = (ImageButton) findViewById( R.id.btn_draw_size_2 );
		penSizeButtons[2] = (ImageButton) findViewById( R.id.btn_draw_size_3 );
		penSizeButtons[3] = (ImageButton) findViewById( R.id.btn_draw_size_4 );
		penSizeButtons[4] = (ImageButton) findViewById( R.id.btn_draw_size_5 );
		eraserSizeButtons[0] = (ImageButton) findViewById( R.id.btn_eraser_size_1 );
		eraserSizeButtons[1] = (ImageButton) findViewById( R.id.btn_eraser_size_2 );
		eraserSizeButtons[2] = (ImageButton) findViewById( R.id.btn_eraser_size_3 );

		closeButton.setOnClickListener( this );
		cropButton.setOnClickListener( this );
		drawButton.setOnClickListener( this );
		saveButton.setOnClickListener( this );
		colorButtons[0].setOnClickListener( this );
		colorButtons[1].setOnClickListener( this );
		colorButtons[2].setOnClickListener( this );
		colorButtons[3].setOnClickListener( this );
		colorButtons[4].setOnClickListener( this );
		penSizeButtons[0].setOnClickListener( this );
		penSizeButtons[1].setOnClickListener( this );
		penSizeButtons[2].setOnClickListener( this );
		penSizeButtons[3].setOnClickListener( this );
		penSizeButtons[4].setOnClickListener( this );
		eraserSizeButtons[0].setOnClickListener( this );
		eraserSizeButtons[1].setOnClickListener( this );
		eraserSizeButtons[2].setOnClickListener( this );

		// Must follow the lookups above because it touches colorButtons and the size buttons.
		selectDrawMode( 0 );
	}

	@Override
	public void onDestroy()
	{
		// Frees the drawing snapshots before the activity is destroyed.
		for( int i = 0; i < imageUris.size(); i++ )
		{
			if( editedBitmaps[i] != null )
			{
				editedBitmaps[i].recycle();
				editedBitmaps[i] = null;
			}
		}
		super.onDestroy();
	}
}
