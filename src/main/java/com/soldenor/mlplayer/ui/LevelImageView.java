/*
 * Shows one challenge level: a round level image with a white ring, three grade stars and the
 * level title. setChallengeInfo stores the title and the parsed grade, picks the text colour and
 * asks WebImageCache to load the image. The load callback crops the bitmap to a circle and scales
 * it to the default image's height through toRoundBitmap, and turns it grey when the grade is -1.
 * Once a drawable is set, onMeasure sizes the view from the title width and that image height, and
 * onDraw uses the same stored sizes to place the ring, stars and text.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMChallengeLevelItem;

public class LevelImageView extends ImageView
{
	/**
	 * Grade parsed from the level item. A value of -1 gives a grey image and lighter text, and 0
	 * to 3 sets how many stars are filled. It stays -1 until setChallengeInfo runs.
	 */
	private int flag = -1;
	private String text = null;
	
	private int starWidth = 0;
	/**
	 * Title width in pixels, cached by onMeasure and reused by onDraw to centre the text.
	 */
	private int textWidth = 0;
	private Paint paint = null;
	/**
	 * Target diameter of the round image, also used for the ring radius and the star and text
	 * positions.
	 */
	private int imageHeight = 0;
	private int imageStroke = 0;
	
	public LevelImageView(Context context,
	                      AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public LevelImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LevelImageView(Context context)
	{
		this(context, null);
	}

    public void init()
    {    
    	paint = new Paint();
    	paint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.level_textsize));
    	// These bitmaps are decoded only to read their sizes.
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_challege_star_fail);
        starWidth = bitmap.getWidth();
        
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_level_default);
        imageHeight = bitmap.getHeight();
        
        imageStroke = getResources().getDimensionPixelOffset(R.dimen.challenge_map_image_stroke);
    }
    
    public int getFlag()
    {
    	return flag;
    }
    
    public void setChallengeInfo(CMChallengeLevelItem challengeItem)
    {	
        text = challengeItem.GetTitle();
        
        // Integer.parseInt throws NumberFormatException for a grade that is not a plain integer,
        // and nothing here catches it.
        flag = Integer.parseInt(challengeItem.GetGrade());
        
        if(flag == -1)
        {
            int intColor = Color.parseColor("#ff888888");
            paint.setColor(intColor);
        }
        else
        {
            int intColor = Color.parseColor("#ff333333");
            paint.setColor(intColor);
        }
        
        // The flag is set before the load is requested because the callback reads getFlag to
        // decide whether to grey the image.
        setImageUrl(challengeItem.GetImage());
    }

	public void setImageUrl(String url)
	{
		WebImageCache.getInstance().loadBitmap(this, url,
		        R.drawable.image_level_default, new WebImageCache.ImageGreyListener()
		{
			@Override
			public void setGrey(View view, Bitmap bitmap)
			{
				// A null bitmap leaves the view unchanged; otherwise the image is made round first
				// and greyed afterwards.
				if (bitmap != null)
				{
					if (view instanceof LevelImageView)
					{
						LevelImageView childImageView = (LevelImageView)view;
						
						Bitmap bitmapRound = toRoundBitmap(bitmap);
						
						if(childImageView.getFlag() == -1)
						{
			                Bitmap greyBitmap = grey(bitmapRound);
							childImageView.setImageBitmap(greyBitmap);
						}
						else
						{										
							childImageView.setImageBitmap(bitmapRound);
						}
					}
				}
			}
		});
	}   
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {        
    	// Before any drawable is set, the default measurement applies. After that, the width is
    	// the larger of the title width and the image height, plus a stroke on each side. Example:
    	// a 120 px title, a 96 px image and a 4 px stroke give 128 px. The height is the image
    	// height plus level_height.
    	BitmapDrawable bDraw = (BitmapDrawable)this.getDrawable();
    	
        if(bDraw == null)
        {            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);          
        }
        else
        {
            textWidth = (int)Math.ceil(paint.measureText(text));
            
            int width = Math.max(textWidth, imageHeight) + 2 * imageStroke;
            setMeasuredDimension(width, imageHeight + getResources().getDimensionPixelOffset(R.dimen.level_height));
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#ffffff"));
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(imageStroke);
        paint2.setAntiAlias(true);
        
        // The ring is centred on the view, with a radius of half the image height and a stroke
        // width of imageStroke.
        int x = getWidth() / 2; 
        int y = getHeight() / 2; 
        
        canvas.drawCircle(x, y, imageHeight / 2, paint2);
        
        int star_height = getResources().getDimensionPixelOffset(R.dimen.star_height);
        // Stars start one star_height below the bottom of the image.
        int top = imageHeight + star_height;
        int texHeight = 0;
        
        // Grades -1 and 0 both show three empty stars, and values outside -1..3 draw no stars.
        switch(flag)
        {
            case -1:
                drawStars(canvas, 0, top);
                texHeight = 0;
                break;
            case 0:
                drawStars(canvas, 0, top);
                texHeight = 0;
                break;
            case 1:
                drawStars(canvas, 1, top);
                break;
            case 2:
                drawStars(canvas, 2, top);
                break;
            case 3:
                drawStars(canvas, 3, top);
                break;
        }      
        
        // A title at least as wide as the view starts at x 0; otherwise it is centred. Its
        // baseline sits 5 px above the measured bottom.
        if(textWidth >= getWidth())
        {
        	canvas.drawText(text, 0, imageHeight + getResources().getDimensionPixelOffset(R.dimen.level_height) 
        			- 5 - texHeight, paint);
        }
        else
        {
        	canvas.drawText(text, getWidth() / 2 - textWidth / 2, imageHeight + getResources().getDimensionPixelOffset(R.dimen.level_height) 
        			- 5 - texHeight, paint);
        }
        
    }
    
    private void drawStars(Canvas canvas, int level, int top)
    {
        Bitmap bitmap = null;
        int flag = -1;
        int star_space = getResources().getDimensionPixelOffset(R.dimen.star_space);
        // Three star slots are placed around the view centre, each separated by star_space.
        // Example: width 200, star 30 and space 10 give left edges of 45, 85 and 125.
        int left1 = getWidth() / 2 - starWidth / 2 - star_space - starWidth;
        int left2 = getWidth() / 2 - starWidth / 2;
        int left3 = getWidth() / 2 + starWidth / 2 + star_space;
        
        // The first level slots get the success star and the rest get the fail star. The local
        // flag records which bitmap is currently decoded, so each kind is decoded at most once per
        // call.
        for(int count = 0; count < 3; count++)
        {
            if(level > count)
            {
                if(flag != 1)
                {
                    flag = 1;
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_challege_star_success);
                }
            }
            else
            {
                if(flag != 2)
                {
                    flag = 2;
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_challege_star_fail);
                }
            }
            
            if(count == 0)
            {
            	canvas.drawBitmap(bitmap, left1, top, paint);	
            }
            else if(count == 1)
            {
            	canvas.drawBitmap(bitmap, left2, top, paint);
            }
            else
            {
            	canvas.drawBitmap(bitmap, left3, top, paint);
            }
        }    
        
        bitmap.isRecycled();
    }
    
    /**
     * Draws the bitmap through a zero-saturation colour matrix into a new ARGB_8888 bitmap of the
     * same size, returning a greyscale copy and leaving the input unchanged.
     */
    public Bitmap grey(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(faceIconGreyBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
                colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return faceIconGreyBitmap;
    }
    
    public Bitmap toRoundBitmap(Bitmap bitmap) 
    {  
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
        float roundPx;  
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        
        // Tall or square images keep their top width × width square. Example: 100×140 gives a
        // roundPx of 50 and a src of (0,0,100,100).
        if (width <= height) 
        {  
            roundPx = width / 2;  
            top = 0;  
            bottom = width;  
            left = 0;  
            right = width;  
            height = width;  
            dst_left = 0;  
            dst_top = 0;  
            dst_right = width;  
            dst_bottom = width;  
        }  
        else 
        {  
            // Wide images lose equal margins on the left and right. Example: 160×100 gives a clip
            // of 30, a src of (30,0,130,100) and a 100×100 output.
            roundPx = height / 2;  
              
            float clip = (width - height) / 2;  
            left = clip;  
            right = width - clip;  
            top = 0;  
            bottom = height;  
            width = height;  
              
            dst_left = 0;  
            dst_top = 0;  
            dst_right = height;  
            dst_bottom = height;  
        }  

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        final Canvas canvas = new Canvas(output);  

        final Paint paint = new Paint();  
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);  
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);  

        paint.setAntiAlias(true);  
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(0xff424242);    
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);    

        // The opaque circle is drawn first, and SRC_IN then keeps bitmap pixels only inside that
        // circle, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, src, dst, paint);  
        
        Matrix matrix = new Matrix();
        // Scales the diameter 2*roundPx to imageHeight. Example: a diameter of 100 with an
        // imageHeight of 96 gives 0.96 and a 96×96 result.
        float d=Float.valueOf("" + imageHeight)/ (2*roundPx);
        matrix.postScale(d, d);
        
        Bitmap bitmap2 = Bitmap.createBitmap(output, 0, 0,output.getWidth(),output.getHeight(),matrix, true);
        
        return bitmap2;  
    }   
}
