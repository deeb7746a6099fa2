/*
 * Builds a scene screen where a grey panel along the bottom holds a row of NUM_OF_BTNS object
 * buttons, and the player drags objects out of it onto the background. onCreate hides some
 * inherited controls and lays out the panel, the buttons, a save button and a record button.
 * onTouch runs each drag. On touch down, getTopmostOpaqueObjectAtPixel picks the view under the
 * finger. If that view is a panel button, the full-size object image is swapped in and a fresh
 * button is left in the panel. Each dragged view's tag holds its 1-based button index, negated
 * while the image is mirrored, and the drop uses it to find the sound in mObjNames.
 */
package com.lorrevio.basescene;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrevio.common.AudioUtils;
import com.lorrevio.common.BaseGameActivity;
import com.lorrevio.common.Sound;
import com.lorrevio.common.Utils;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseSceneGameActivity extends BaseGameActivity implements View.OnTouchListener
{
    /**
     * Sets the length of both arrays below and bounds every button loop; the arrays are allocated
     * when an instance is constructed, so the value at that moment fixes their length.
     */
    protected static int NUM_OF_BTNS = 15;

    protected ImageButton mSaveBtn = null, mRecordBtn = null;
    protected View mNewBtnsPnl = null;	
    protected ImageView [] mNewObjBtns = new ImageView[NUM_OF_BTNS];
    protected String [] mObjNames = new String[NUM_OF_BTNS];
    /**
     * View being dragged; it is null between gestures, so a non-null value makes a second
     * ACTION_DOWN do nothing.
     */
    protected ImageView mDraggedObj = null;
    /**
     * Raw screen coordinates of the last handled event; each move uses them to get the distance
     * travelled since the previous event.
     */
    protected float mMotionRawX = 0.0f, mMotionRawY = 0.0f;
    
    @Override
    protected boolean isUsingDefaultGamingAreaProportions()
    {
        return false;
    }    
    
    @Override
    protected String getForegoundFileName()
	{
    	return null;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // INVISIBLE keeps these views in the layout, which matters because the save button later
        // reuses the about button's layout params.
        mSoundBtn.setVisibility(View.INVISIBLE);
        mAboutBtn.setVisibility(View.INVISIBLE);
        mGameLogo.setVisibility(View.INVISIBLE);
        
		// set the listener for the button touches
		mBackground.setOnTouchListener(this);		
	
		// add panel to display the new buttons
		mNewBtnsPnl = new View(this);
		// set the meta data for the new panel						
		mNewBtnsPnl.setLayoutParams(new GameLayoutParams
			(0, 640, DEFAULT_SCREEN_WIDTH, 128));
		// change the color of the panel
		mNewBtnsPnl.setBackgroundColor(Color.rgb(173, 173, 173));	
		// add panel to display the new buttons
		mBackground.addView(mNewBtnsPnl);
	
		// define size of the new buttons 
		int SIZE_OF_BTNS_IMAGE = (int)(59 * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);
		int SIZE_OF_BTNS_GAP = (int)(8 * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);
		// display new buttons in new panel
		float LEFT_MARGIN =
			(Utils.GameArea.screenWidth - NUM_OF_BTNS * SIZE_OF_BTNS_IMAGE - 
					(NUM_OF_BTNS - 1) * SIZE_OF_BTNS_GAP) / 2;		
		// Buttons are centred horizontally. For example, with a ratio of 1 and a 1024 wide screen:
		// (1024 - 15*59 - 14*8) / 2 = 13 px, in whole pixels.
		float TOP_MARGIN = (int)(676 * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
	        
	    // arranging buttons
	    for (int iBtn = 0; iBtn < NUM_OF_BTNS; iBtn++)
		{
	    	// define button name and id
			String BTN_NUMBER = 
				((iBtn + 1 < 10) ? "0" + String.valueOf(iBtn + 1) : String.valueOf(iBtn + 1));			
			// The drawable name ends in the button number padded to two digits, so index 0 gives
			// "01" and index 9 gives "10".
			String BTN_IMAGE_NAME =
				getResources().getString(R.string.app_code).toLowerCase(java.util.Locale.ENGLISH) + "_g" +
				getBoardIndex() + "_b" + BTN_NUMBER;
			int BTN_IMAGE_ID =
				getResources().getIdentifier(BTN_IMAGE_NAME, "drawable", getPackageName());
			
			// display button
			mNewObjBtns[iBtn] = new ImageView(this);			
			mNewObjBtns[iBtn].setImageResource(BTN_IMAGE_ID);
			// Buttons start hidden and are revealed by the fade-in call at the end of onCreate.
			mNewObjBtns[iBtn].setVisibility(View.INVISIBLE);
			mNewObjBtns[iBtn].setLayoutParams
				(new RelativeLayout.LayoutParams(SIZE_OF_BTNS_IMAGE, SIZE_OF_BTNS_IMAGE));						
			// With a ratio of 1 and the 13 px left margin, button index 2 sits at (59 + 8) * 2 +
			// 13 = 147.
			mNewObjBtns[iBtn].setX((SIZE_OF_BTNS_IMAGE + SIZE_OF_BTNS_GAP) * iBtn + LEFT_MARGIN);
			mNewObjBtns[iBtn].setY(TOP_MARGIN);					
			// display button
			mBackground.addView(mNewObjBtns[iBtn]);		
			
			// The stored name is passed to the record button and is later used as the audio file
			// name when an object is dropped.
			mObjNames[iBtn] = BTN_IMAGE_NAME;		
		}
	    
	    // Save button that uses the layout of the about button in the screen corner	    
	    mSaveBtn = new ImageButton(this);
	    Utils.InitSave(mSaveBtn);	    
	    // Shares the about button's LayoutParams object, so the save button takes that corner
	    // slot.
	    mSaveBtn.setLayoutParams(mAboutBtn.getLayoutParams());
	    mBackground.addView(mSaveBtn);
		
	    // Initialize record button and its meta data that is displayed near to the right corner of the screen      
        mRecordBtn = new ImageButton(this);
        Utils.InitRecord(mRecordBtn, getBoardIndex(),
        		String.valueOf(NUM_OF_BTNS), mObjNames, null);
        
        RelativeLayout.LayoutParams recLayout = 
        	new RelativeLayout.LayoutParams(Utils.cornerBtnSize, Utils.cornerBtnSize);
        // begin set rule
        recLayout.topMargin = Utils.cornerBtnMargins;
        // The right margin leaves room for one corner button plus two margins, which places the
        // record button just left of the corner slot.
        recLayout.rightMargin = Utils.cornerBtnMargins * 2 + Utils.cornerBtnSize;
        recLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        recLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // end set rule           
        mRecordBtn.setLayoutParams(recLayout);		
        mBackground.addView(mRecordBtn);
		
		// fade in the new object buttons
		fadeInDraggedObjects(mNewObjBtns, 0);
    }
	
	/**
	 * Returns true for every event so the background keeps receiving the gesture; events are
	 * ignored while animating or when they do not come from the first finger.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if (!isAnimating() && isFirstFinger(event))
		{
		    switch (event.getActionMasked())
		    {
		        case MotionEvent.ACTION_DOWN:
		        {
		        	if (mDraggedObj != null) break;

		        	// Find the topmost opaque object overlying the touched point.
					mDraggedObj =
							getTopmostOpaqueObjectAtPixel(event.getRawX(), event.getRawY());					
						if (mDraggedObj == null) break;
								
							// An index of -1 means the touched view is an object already placed in
							// the scene, so it is dragged without any image swap.
							int iBtn = Arrays.asList(mNewObjBtns).indexOf(mDraggedObj);						
							if (iBtn >= 0)
							{								
								// The "_o" name uses the same app code and two-digit numbering as
								// the "_b" button image, but takes the board index from the intent
								// extra.
								String BOARD_INDEX = getIntent().getExtras().getString("gamenumber");
								String BTN_NUMBER = 
									((iBtn + 1 < 10) ? "0" + String.valueOf(iBtn + 1) : String.valueOf(iBtn + 1));								
								String IMAGE_NAME =
									getResources().getString(R.string.app_code).toLowerCase(java.util.Locale.ENGLISH) + "_g" +
									BOARD_INDEX + "_o" + BTN_NUMBER;								
								int IMAGE_ID =
									getResources().getIdentifier(IMAGE_NAME, "drawable", getPackageName());														    
								
								Drawable image = getResources().getDrawable(IMAGE_ID);
								int IMAGE_WIDTH = 
										(int)(image.getIntrinsicWidth() * RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN);
								int IMAGE_HEIGHT = 
										(int)(image.getIntrinsicHeight() * RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN);
								
								// put a new button in place of the dragged one
								mNewObjBtns[iBtn] = new ImageView(this);			
								mNewObjBtns[iBtn].setImageDrawable(mDraggedObj.getDrawable());
								mNewObjBtns[iBtn].setLayoutParams(mDraggedObj.getLayoutParams());						
								mNewObjBtns[iBtn].setX(mDraggedObj.getX());
								mNewObjBtns[iBtn].setY(mDraggedObj.getY());						
								// display button
								mBackground.addView(mNewObjBtns[iBtn]);						
										
								// redisplay the button and adjust where to display the button						
								mDraggedObj.setImageDrawable(image);				
								mDraggedObj.setLayoutParams(new RelativeLayout.LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT));
								// relocate object position
								mDraggedObj.setX
									(mDraggedObj.getX() + 
											(mDraggedObj.getWidth() - IMAGE_WIDTH) / 2);
								mDraggedObj.setY
									(mDraggedObj.getY() +
											(mDraggedObj.getHeight() - IMAGE_HEIGHT) / 2);														    
								
								// the tag property of the drag obj is always positive (that object isn't flipped)
								mDraggedObj.setTag(iBtn + 1);
							}
							
							// Records the starting point so the first ACTION_MOVE can compute its
							// offset.
							mMotionRawX = event.getRawX();
							mMotionRawY = event.getRawY();
							
							initDragedObject(mDraggedObj);
							
		            break;
		        }
		        case MotionEvent.ACTION_POINTER_DOWN:
		        	break;
		        case MotionEvent.ACTION_MOVE:
		        	
		        	if (mDraggedObj == null) break;
		        				        	
		        	// If the dragged object is moved against its facing direction
		        	// by more than the minimal distance, flip the object
		        	boolean flipped = (Integer) mDraggedObj.getTag() < 0;				        	
		        			        	
		        	// The threshold is in raw pixels; with a width ratio of 2 and a density ratio
		        	// of 1 it is 10 / 2 * 1 = 5 px.
		        	float MIN_DISTANCE_FOR_FLIPPING_DRAGGED_OBJ = 10.0f / RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN
		        			* RATIO_OF_DENSITY_FROM_DEFAULT_SCREEN;		        	
		        	// The distance is measured per event because mMotionRawX is updated after
		        	// every move. An unflipped object flips when moved left past the threshold,
		        	// and a flipped one flips back when moved right past it.
		        	if ((flipped) && (event.getRawX() - mMotionRawX > MIN_DISTANCE_FOR_FLIPPING_DRAGGED_OBJ) ||
		        		(!flipped) && (mMotionRawX - event.getRawX() > MIN_DISTANCE_FOR_FLIPPING_DRAGGED_OBJ))
		        	{				        		
		        		// flip the object image
		        		Matrix matrix = new Matrix();
		        		// A negative x scale mirrors the bitmap horizontally.
		        		matrix.preScale(-1.0f, 1.0f);				        				        		
		        		Bitmap src = ((BitmapDrawable)mDraggedObj.getDrawable()).getBitmap();
		        		Bitmap dst = Bitmap.createBitmap(src, 0, 0,
		        				src.getWidth(), src.getHeight(), matrix, false);				        					        		
		        		mDraggedObj.setImageBitmap(dst);		        							        					        		
		        					        		
		        		// negate the tag to mark the flip; its absolute value is the 1-based index
		        		mDraggedObj.setTag((int)(mDraggedObj.getTag()) * (-1));						        							        		
		        	}				        	
		        	
		        	// Moving by the raw delta keeps the object at the same offset under the
		        	// finger.
		        	mDraggedObj.setX(mDraggedObj.getX() + event.getRawX() - mMotionRawX);
		        	mDraggedObj.setY(mDraggedObj.getY() + event.getRawY() - mMotionRawY);						        				        					        	
		        	
		        	mMotionRawX = event.getRawX();
		        	mMotionRawY = event.getRawY();
		        	
		        	break;
		        case MotionEvent.ACTION_POINTER_UP:
		        	break;
		        case MotionEvent.ACTION_UP:		        				        				        					        	
		        	
		        	if (mDraggedObj == null) break;
		        		
					// Releasing with the finger below the panel's top edge deletes the object and
					// plays the bad sound; otherwise the object stays and its own sound may play.
					if (event.getRawY() > mNewBtnsPnl.getTop())
					{
						Sound.Play(this, Sound.bad);
						mBackground.removeView(mDraggedObj);
					}
					else
					{
						if (!Sound.GetMuteStatus(this) && Utils.getSwitchStatus(this))
						{
				    		String fileName =
				    			mObjNames[Math.abs((Integer)(mDraggedObj.getTag())) - 1];
				    		if (AudioUtils.isFileExist(
				    				fileName, getApplicationContext().getPackageName()))
				    		{
				    			AudioUtils.startPlayer(fileName,
				    					getApplicationContext().getPackageName());
				    		}				    		
						}
					}
								
					// Restores the z-order so the controls, the panel and then the buttons stay
					// above dropped objects; the panel is raised before the buttons so they stay
					// on top of it.
					mBackBtn.bringToFront();
					mSaveBtn.bringToFront();
					mRecordBtn.bringToFront();
					
					mNewBtnsPnl.bringToFront();
					for(int iBtn = 0; iBtn < NUM_OF_BTNS; iBtn++)
					{				
						mNewObjBtns[iBtn].bringToFront();					
					}				

					mBackground.invalidate();					
			        
			        // Clearing the reference lets the next ACTION_DOWN start a new drag.
			        mDraggedObj = null;
		        	
		            break;
		    }        				
		}		
	
		return true;
	}
	
    protected ImageView getTopmostOpaqueObjectAtPixel(float x, float y)
    {
        // Walks the children from last to first, so the view drawn on top is tested first.
        for (int iChildView = mBackground.getChildCount() - 1;
        	iChildView >= 0; iChildView--)
        {
        	View childView  = mBackground.getChildAt(iChildView);
        	
        	if (childView instanceof ImageView)
        	{
        		if (pointInsideView(x, y, childView))
        		{
        		    // Converts the screen offset into bitmap pixels; with a drawable ratio of 1.5,
        		    // an offset of 30 px reads bitmap pixel 20.
        		    final float IMAGE_X =
        		    	(x - childView.getX()) / RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN;
        		    final float IMAGE_Y =
        		    	(y - childView.getY()) / RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN;

        		    ImageView imageView = (ImageView)childView;

        		    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        		    Bitmap bitmap = drawable.getBitmap();	        		    

        		    int color = bitmap.getPixel((int)IMAGE_X, (int)IMAGE_Y);        		                        		    
            		      		                    
        		    // Fully transparent pixels let the touch fall through to the views below; if
        		    // no view has an opaque pixel at the point, the method returns null.
        		    if (color != Color.TRANSPARENT) return imageView;
        		}        	
        	}
        }

        return null;
    }
}
