/*
 * Lets the user pick an image from the web in three steps: browse pages in a WebView, capture its
 * visible drawing and frame a region with a draggable, resizable mask, then crop that region, save
 * it as a temporary file and return it. mCurrentStep selects the step; goForward runs the current
 * step's action and then advances, goBack steps back, and updateControls shows the matching
 * layout. The fragment is retained, so its single WebView and bitmaps outlive activity recreation
 * and the WebView is moved into each new placeholder. The save result arrives later through two
 * bus handlers that set the file name and re-enable the confirm button. done finally sets the
 * activity result to the file Uri plus the page URL.
 */
package com.garrero.wecast.app.media.image;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.media.ImageMediaEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

public class ImageMediaFragment extends BaseFragment implements View.OnTouchListener {

	/**
	 * Start page, used when no image_url extra is given and by the home button.
	 */
	private static String HOME_PAGE = "http://www.google.com/webhp?tbm=isch&source=mog&tab=wi";
	/**
	 * The step values are ordered and consecutive; goForward and goBack change mCurrentStep by
	 * one, and onBackPressed relies on the order when it compares against STEP_BROWSE.
	 */
	private static int STEP_BROWSE = 0;
	private static int STEP_ENFRAME = 1;
	private static int STEP_PREVIEW = 2;
		
	private RelativeLayout mPreviewLayout;
	private LinearLayout mBrowseLayout;
	private FrameLayout mEnframeLayout;
	private FrameLayout mMaskLayout;
	private FrameLayout mWebViewPlaceholder;
	private ImageButton mHomeImageButton;
	private EditText mAddressText;
	private Button mNavigateButton, mConfirmationButton;
	private ProgressBar mBrowseProgressBar, mPreviewProgressBar;
	private WebView mWebView;
	private ImageView mUpperCornerImageView, mLowerCornerImageView, mEnframeImageView, mPreviewImageView;

	private int mCurrentStep = STEP_BROWSE;
	/**
	 * Once the mask has been centered it is not recentered, so going back to the enframe step
	 * keeps the user's last mask.
	 */
	private boolean mMaskCentered = false;
	/**
	 * Ensures the automatic 60 dp scroll happens only on the first finished page, and it is kept
	 * in saved state.
	 */
	private boolean mScrolledWebView = false;
	/**
	 * Title from the intent extras, typed into the first page once and then cleared.
	 */
	private String mMediaTitle;
	
	/**
	 * Full capture of the web view; the crop is cut from it.
	 */
	Bitmap capturedBitmap = null;
	/**
	 * Null means there is nothing to return, either because nothing was cropped yet or because the
	 * save failed.
	 */
	Bitmap croppedBitmap = null;
	/**
	 * Set only when the bus reports that the temporary save completed.
	 */
	String croppedImageFilename = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this object, including mWebView and the bitmaps, across activity
		// recreation, which is why initWebView reuses an existing WebView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_media, container, false);
				
		mBrowseLayout = (LinearLayout) rootView.findViewById(R.id.browse_layout);
		mHomeImageButton = (ImageButton) rootView.findViewById(R.id.home_button);
		mAddressText = (EditText) rootView.findViewById(R.id.address_text);
		mNavigateButton = (Button) rootView.findViewById(R.id.navigate_button);
		mBrowseProgressBar = (ProgressBar) rootView.findViewById(R.id.browse_progress_bar);
		mEnframeLayout = (FrameLayout) rootView.findViewById(R.id.enframe_layout);
		mEnframeImageView = (ImageView) rootView.findViewById(R.id.enframe);
		mMaskLayout = (FrameLayout) rootView.findViewById(R.id.mask_layout);
		mUpperCornerImageView = (ImageView) rootView.findViewById(R.id.upper_corner);
		mLowerCornerImageView = (ImageView) rootView.findViewById(R.id.lower_corner);
		mPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.preview_layout);
		mPreviewImageView = (ImageView) rootView.findViewById(R.id.preview);
		mPreviewProgressBar = (ProgressBar) rootView.findViewById(R.id.preview_progress_bar);
		mConfirmationButton = (Button) rootView.findViewById(R.id.button);
		
		mHomeImageButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	navigateToHome();
		    }
		});

		// Keeps the keyboard from opening a full-screen editor in landscape.
		mAddressText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mAddressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;				
				// Done and Next both load the address; other actions return false so the default
				// handling still runs.
				if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
					navigate();
					handled = true;
				}				
				return handled;
			}
		});
		
		mNavigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate();                                
            }
        });
		
		// Must run after inflation because it looks up the placeholder inside rootView.
		initWebView(rootView);
		
		// One listener serves the mask body and both corner handles; onTouch tells them apart by
		// the view it receives.
		mMaskLayout.setOnTouchListener(this);
		mUpperCornerImageView.setOnTouchListener(this);
		mLowerCornerImageView.setOnTouchListener(this);
		
		mConfirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();                                
            }
        });	
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Fresh start: a non-empty image_url extra replaces the home page in the address field,
		// and media_title is kept for the prefill.
		if(savedInstanceState == null) {	
			mAddressText.setText(HOME_PAGE);
			
			Bundle extras = getActivity().getIntent().getExtras();
	    	if(extras != null) {
	    		String imageUrl = extras.getString("image_url");
	    		if(imageUrl != null && imageUrl.length() > 0) {
		    		mAddressText.setText(imageUrl);
	    		}
	    		
	    		mMediaTitle = extras.getString("media_title");
	    	}	
	    	
	    	// Without connectivity nothing is loaded and only an alert is shown.
	    	if(App.services().isInternetAlive()) {
	    		navigate();
	    	} else {
	    		showAlertMessage(R.string.internet_required_for_image_upload);
	    	}
		} else {				
			// Restores the web history and the step flags written in onSaveInstanceState.
			mWebView.restoreState(savedInstanceState);
			mCurrentStep = savedInstanceState.getInt("current_step");
			mMaskCentered = savedInstanceState.getByte("mask_centered") == 0 ? false : true;
			mScrolledWebView = savedInstanceState.getByte("scrolled_webview") == 0 ? false : true;
		}

		// Runs after the step is known so the matching layout is visible.
		updateControls();
	}
	
    @SuppressWarnings("deprecation")
	private void initWebView(View rootView) {
        mWebViewPlaceholder = (FrameLayout)rootView.findViewById(R.id.web_view_placeholder);
        // Built once per fragment instance. On later calls the same WebView is moved to the new
        // placeholder.
        if(mWebView == null) {
	        mWebView = new WebView(getActivity());
	        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mWebView.getSettings().setSupportZoom(true);
	        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	        mWebView.setScrollbarFadingEnabled(true);
	        mWebView.getSettings().setLoadsImagesAutomatically(true);
	        mWebView.getSettings().setUseWideViewPort(false);
	        mWebView.requestFocus();
	        
	        mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,	Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					
					// Keeps the address field in step with redirects and tapped links.
					mAddressText.setText(url);
					mBrowseProgressBar.setVisibility(View.VISIBLE);
				}
				
	            @SuppressLint("NewApi")
				@TargetApi(Build.VERSION_CODES.KITKAT)
				@Override
	            public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					mBrowseProgressBar.setVisibility(View.INVISIBLE);
					
					// evaluateJavascript exists only from KitKat on, so older devices skip the
					// title prefill.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Runs only on the first page in the history, with a non-blank title, and
						// only once because the title is then cleared.
						if(mMediaTitle != null && mMediaTitle.trim().length() > 0 && !view.canGoBack()) {
							// JSONObject.quote turns the title into a quoted, escaped script
							// string literal, so quotes in the title cannot break the script.
							view.evaluateJavascript("document.getElementById('lst-ib').value = " + JSONObject.quote(mMediaTitle) + ";", null);
							view.evaluateJavascript("document.getElementById('lst-ib').focus();", null);
							
							mMediaTitle = null;
						}
					}
					
					if(!mScrolledWebView) {
						// 60 dp is converted to pixels for this screen before scrolling.
						view.scrollBy(0, Utils.convertDpToPixel(60, App.getApplicationContext()));
						mScrolledWebView = true;
					}
	            }
	        });
	        
	        mWebView.getSettings().setJavaScriptEnabled(true);
        } else if (mWebView.getParent() != null) {
        	// A recreated activity gives this retained fragment a new view; the WebView leaves the
        	// old placeholder first.
        	((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        // Puts the WebView into the placeholder of the current view.
        mWebViewPlaceholder.addView(mWebView);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	if(mWebView != null) {
    		// Detaching first lets initWebView add the same WebView to the placeholder again
    		// without a parent conflict.
    		mWebViewPlaceholder.removeView(mWebView);        	
        }
        super.onConfigurationChanged(newConfig);
        initWebView(getView());
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history so onViewCreated can restore it.
        mWebView.saveState(outState);      
        outState.putInt("current_step", mCurrentStep);
        // Booleans are stored as bytes 1 and 0; on restore any non-zero byte reads as true.
        outState.putByte("mask_centered", (byte)(mMaskCentered ? 1 : 0));
        outState.putByte("scrolled_webview", (byte)(mScrolledWebView ? 1 : 0));
    }
    
	private void navigate() {    
		((BaseActivity)getActivity()).hideSoftKeyboard();
		
		// The normalized address is written back so the field shows exactly what is loaded.
		String url = Utils.fixedPageUrl(mAddressText.getText().toString());
		mAddressText.setText(url);
		if(Utils.isValidURL(url)) {
			mWebView.loadUrl(mAddressText.getText().toString());
		} else {
			AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), App.state().getResourceString(R.string.url_has_typing_errors), R.string.close_alert);
			alert.show();
		}
    }	
	
	private void navigateToHome() {
		mAddressText.setText(HOME_PAGE);		
		navigate();

	}
	
	@Override
	public boolean onBackPressed() {	
		
		// In the enframe and preview steps back moves one step; in the browse step it walks the
		// web history. Only when there is no history does it return false, so the activity handles
		// it. Example: preview, enframe, browse, then the previous page.
		boolean handled = true;
		
		if(mCurrentStep > STEP_BROWSE) {
			goBack();
		} else if(mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			handled = false;
		}
 		 
		return handled;
	}
	
	private void goBack() 
    {
		// The bitmaps are kept, so going back to enframe shows the old capture until a new one is
		// made.
		mCurrentStep--;				
				
		updateControls();
    }
    
    private void goForward() 
    {
		// Browse captures, enframe crops and starts the save, and preview finishes. Preview
		// returns before the increment, so the step never exceeds STEP_PREVIEW.
		if(mCurrentStep == STEP_BROWSE) {
			
			try {
				// After an out-of-memory error the method returns early, so the step is not
				// advanced.
				loadImageFromWebView();
			} catch(OutOfMemoryError oom) {
				// The capture stopped half way: the button and the drawing cache are set back.
				mWebView.setDrawingCacheEnabled(false);
				mConfirmationButton.setEnabled(true);
				showAlertMessage(R.string.out_of_memory);
				return;
			}		
			
		} else if(mCurrentStep == STEP_ENFRAME) {
			enframeImage();
		} else if(mCurrentStep == STEP_PREVIEW) {
			 done();
			 return;
		}	
				
		// Enframe moves on to preview right away; the preview image and the enabled button come
		// later from the save handlers.
		mCurrentStep++;				
				
		updateControls();
    }
    
    /**
     * Captures the web view contents into the enframe image
     */
    private void loadImageFromWebView() 
    {
    	// The button stays disabled while the capture runs, so it cannot be pressed twice.
    	mConfirmationButton.setEnabled(false);
    	
		mWebView.setDrawingCacheEnabled(true);			
		// The cache is copied into a separate bitmap before it is turned off on the next line.
		capturedBitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
		mWebView.setDrawingCacheEnabled(false);
		
		mEnframeImageView.setImageBitmap(capturedBitmap);
		
		mConfirmationButton.setEnabled(true);
    }
    
    /**
     * Updates controls of the page
     */
    private void updateControls() 
    {
		// Exactly one of the three layouts is visible for any step value.
		mBrowseLayout.setVisibility(mCurrentStep == STEP_BROWSE ? View.VISIBLE : View.GONE);
		mEnframeLayout.setVisibility(mCurrentStep == STEP_ENFRAME ? View.VISIBLE : View.GONE);
		mPreviewLayout.setVisibility(mCurrentStep == STEP_PREVIEW ? View.VISIBLE : View.GONE);
		
		if(mCurrentStep == STEP_BROWSE) {
	    	updateTitle(App.state().getResourceString(R.string.browse), "Imagem - Navegar");
	    	mConfirmationButton.setText(App.state().getResourceString(R.string.capture));
		} else if(mCurrentStep == STEP_ENFRAME) {
	    	updateTitle(App.state().getResourceString(R.string.enframe), "Imagem - Enquadrar");
	    	mConfirmationButton.setText(App.state().getResourceString(R.string.cut));
	    	mMaskLayout.setVisibility(View.VISIBLE);
	    	
	    	// Centering waits 100 ms so the just-shown enframe layout has been measured and
	    	// getWidth returns its real size.
	    	new Handler().postDelayed(new Runnable() 
	    	{
	    	    @Override
	    	    public void run() {
	    	    	centerMask();
	    	    }
	    	}, 100);
		} else if(mCurrentStep == STEP_PREVIEW) {
	    	updateTitle(App.state().getResourceString(R.string.preview), "Imagem - Previsualizar");
	    	mConfirmationButton.setText(App.state().getResourceString(R.string.done));
		}
		
		// The right-arrow icon shows on browse and enframe and is removed on the final preview
		// step.
		mConfirmationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, mCurrentStep == STEP_PREVIEW ? 0 : R.drawable.ic_arrow_right, 0);
    }
    
    /**
     * Updates the mask size to center the enframe template
     */
    private void centerMask() 
    {
    	// Does nothing once centered or when the fragment has lost its activity or view by the
    	// time the delayed call runs.
    	if(!mMaskCentered && mEnframeLayout != null && getActivity() != null && getView() != null) 
    	{
	    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mMaskLayout.getLayoutParams();

			// The mask is 98% of the frame width with a 4:3 shape. Example: frame 1000x1200 gives
			// mask 980x735, left and right margins 10, top and bottom margins 232.
			layoutParams.width = (int)(mEnframeLayout.getWidth() * 0.98);
			layoutParams.height = (int)(layoutParams.width * 0.75);
			layoutParams.leftMargin = (mEnframeLayout.getWidth() - layoutParams.width) / 2;
			layoutParams.rightMargin = layoutParams.leftMargin;
			layoutParams.topMargin = (mEnframeLayout.getHeight() - layoutParams.height) / 2;
			layoutParams.bottomMargin = layoutParams.topMargin ;
			
			mMaskLayout.setLayoutParams(layoutParams);
			mEnframeLayout.invalidate();
    		
    		mMaskCentered = true;
    	}
    }
    
    /**
     * Snapshot taken when a drag starts: the raw touch point and the mask's margins and size. Each
     * move measures its delta from this snapshot.
     */
    private int originalX = 0;
    private int	originalY = 0;	
    private int originalLeftMarging = 0;
    private int originalTopMarging = 0;
    private int originalRightMarging = 0;
    private int originalBottomMarging = 0;
    private int originalWidth = 0;
    private int originalHeight = 0;
    
    @Override
	public boolean onTouch(View view, MotionEvent event) 
    {    	
        // Screen coordinates are used because they do not shift when the dragged mask itself
        // moves.
        int x =(int) event.getRawX();
        int y =(int) event.getRawY();

        // Pointer index bits are masked off; only down and move are handled, so up and cancel
        // change nothing.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:            

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMaskLayout.getLayoutParams();
                updateOriginals(x, y, lp);
                
                break;
            case MotionEvent.ACTION_MOVE:
            	            	
                int deltaX = x - originalX;
                int deltaY = y - originalY;
                
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMaskLayout.getLayoutParams();
                
                int newLeftMargin = layoutParams.leftMargin;
                int newRightMargin = layoutParams.rightMargin; 
                int newTopMargin = layoutParams.topMargin;
                int newBottomMargin = layoutParams.bottomMargin;
                int newWidth = layoutParams.width;
                int newHeight = layoutParams.height;
                
                // Dragging the body shifts all four margins by the delta and keeps the size. The
                // upper corner moves the left and top edges, and the lower corner moves the right
                // and bottom edges.
                if(view.equals(mMaskLayout) || view.equals(mUpperCornerImageView)) {
                	newLeftMargin = originalLeftMarging + deltaX;
                	newTopMargin = originalTopMarging + deltaY;
                }
                
                if(view.equals(mMaskLayout) || view.equals(mLowerCornerImageView)) {
                	newRightMargin = originalRightMarging - deltaX;
                	newBottomMargin = originalBottomMarging - deltaY;	
                }
                
                // Example: an upper-corner drag of (+20, +10) from margins 10/232 and size 980x735
                // gives left 30, top 242 and size 960x725.
                if(view.equals(mUpperCornerImageView)) {
                	newWidth = originalWidth - deltaX;
                	newHeight = originalHeight - deltaY;
                } else if(view.equals(mLowerCornerImageView)) {
                	newWidth = originalWidth + deltaX;
                	newHeight = originalHeight + deltaY;
                }
                
                // the mask must stay inside the frame and keep its minimum size
                if(newLeftMargin < 0 || newTopMargin < 0 || newRightMargin < 0 || newBottomMargin < 0 || !isMaskSizeValid(newWidth, newHeight)) {
                	// A rejected move resets the snapshot to the current point and layout. The
                	// mask then stops at the limit and, on the way back, follows from there
                	// instead of jumping.
                	updateOriginals(x, y, layoutParams);
                } else {                	
	                layoutParams.leftMargin = newLeftMargin;	                
	                layoutParams.topMargin = newTopMargin;
	                layoutParams.rightMargin = newRightMargin;
	                layoutParams.bottomMargin = newBottomMargin;
	                
	                layoutParams.width = newWidth;
	                layoutParams.height = newHeight;
	                
	                mMaskLayout.setLayoutParams(layoutParams);
                }
                
                break;
        }
        
        mEnframeLayout.invalidate();
        
        // Returning true consumes the touch, so later move events keep coming to this listener.
        return true;
	}
    
    /**
     * Stores the touch point and mask layout at the start of a drag
     */
    private void updateOriginals(int x, int y, FrameLayout.LayoutParams lp)
    {
		originalX = x;
		originalY = y;	
		originalLeftMarging = lp.leftMargin;
		originalTopMarging = lp.topMargin;
		originalRightMarging = lp.rightMargin;
		originalBottomMarging = lp.bottomMargin;
		originalWidth = lp.width;
		originalHeight = lp.height;
    }
    
    /**
     * Validates the mask size
     */
    private boolean isMaskSizeValid(int width, int height)
    {
        // Both minimums derive from the frame width: a 1000 px frame needs at least 500 px width
        // and 525 px height (0.75 × 0.70 = 52.5%).
        int minWidth = (int)(mEnframeLayout.getWidth() * 0.50);
        int minHeight = (int)(mEnframeLayout.getWidth() * 0.75 * 0.70);
        
        return width >= minWidth && height >= minHeight;
    }
    
    /**
     * Crops the captured image to the mask and saves it temporarily
     */
    private void enframeImage() 
    {
    	// The button and the progress bar wait for one of the save handlers below.
    	mConfirmationButton.setEnabled(false);
    	mPreviewProgressBar.setVisibility(View.VISIBLE);
    	
    	mPreviewImageView.setImageBitmap(null);
    	
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMaskLayout.getLayoutParams();
		
		// The crop origin comes from the mask margins, clamped at 0. Width and height are cut to
		// what is left of the capture; for example, a 1080 px wide capture with x 50 and mask
		// width 1100 crops 1030 px.
		int x = Math.max(lp.leftMargin, 0);
		int y = Math.max(lp.topMargin, 0);
		
		int width = lp.width;
		int height = lp.height;
		
		croppedBitmap = Bitmap.createBitmap(capturedBitmap, x, y, Math.min(width, capturedBitmap.getWidth() - x), Math.min(height, capturedBitmap.getHeight() - y));
		
		// Nothing is returned here; the preview, the file name and the button state are set by the
		// save handlers below.
		App.data().saveTemporaryImage("temp.png", croppedBitmap);
    }
    
    private void done() 
    {
    	if(croppedBitmap == null) {
    		showAlertMessage(R.string.should_select_image);
    	} else {
    		Intent resultIntent = new Intent();
    		// The saved file name becomes the result Uri, and the current page URL goes under the
    		// same image_url key that onViewCreated reads.
    		resultIntent.setData(Uri.parse(croppedImageFilename));
    		resultIntent.putExtra("image_url", mWebView.getUrl());
    		getActivity().setResult(Activity.RESULT_OK, resultIntent);    		
    		 		
    		getActivity().finish();
    	}
    }
    
    
    @Subscribe
	public void imageTempSaveCompleted(ImageMediaEvent.TempSaveCompleted event) {
		mPreviewProgressBar.setVisibility(View.GONE);
		// The file name done() returns is set only here, together with the preview and the
		// re-enabled button.
		croppedImageFilename = event.getFilename();
		mPreviewImageView.setImageBitmap(croppedBitmap);
		mConfirmationButton.setEnabled(true);
	}
	
	@Subscribe
	public void imageTempSaveFailed(ImageMediaEvent.TempSaveFailed event) {
		mPreviewProgressBar.setVisibility(View.GONE);
		// No crop was saved, so done() asks for an image instead of returning none or an old one.
		croppedBitmap = null;
		showAlertMessage(R.string.error_on_image_save);
		mConfirmationButton.setEnabled(true);
	}
}
