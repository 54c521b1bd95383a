/*
 * Lays out child views in a zigzag column and draws grey quadratic curves that join their centres.
 * Children alternate between the left and right edges. onLayout places each child at a vertical
 * offset that grows by the challenge_space dimension per child, and passes the child's centre to
 * addPoints, which stores it in a shared point list. onDraw then walks consecutive points and uses
 * creatCenterPoint to bend each connecting curve. The list only grows while it holds fewer points
 * than there are children, so the centres recorded by the first layout pass are the ones drawn
 * afterwards.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.com.talletia.app.zel.R;

import java.util.ArrayList;
import java.util.List;

public class ChallengeViewGroup extends ViewGroup
{
    /**
     * Child centres in child order, filled by addPoints during layout and read by onDraw; the
     * shown code never clears it.
     */
    private List<Point> list = null;
    /**
     * Vertical step in pixels between the tops of successive children, loaded from
     * R.dimen.challenge_space in init.
     */
    private int challege_space = 0;

    public ChallengeViewGroup(Context context,
                              AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public ChallengeViewGroup(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ChallengeViewGroup(Context context)
    {
        this(context, null);
    }


    public void init()
    {       
        // A ViewGroup skips onDraw by default, so this flag has to be cleared for the connecting
        // curves to be drawn.
        setWillNotDraw(false);
        
        list = new ArrayList<Point>();
        challege_space = getResources().getDimensionPixelOffset(R.dimen.challenge_space);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {        
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height = 0;
        
        // Only the first child's height is counted, plus one spacing for each further child.
        // Example: three children 80 px tall with a 60 px spacing measure to 80 + 60 + 60 = 200.
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if(i == 0)
            {
            	height = child.getMeasuredHeight();
            }
            else
            {
            	height += challege_space;
            }
        }
 
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	int height = 0;
    	
    	int count = getChildCount();
    	int middleWidth = getMeasuredWidth();
    	
    	for(int i = 0; i < count; i++)
    	{
    		View view = getChildAt(i);
    		int viewHeight = view.getMeasuredHeight();
    		int viewWidth = view.getMeasuredWidth();
    		
    		// Even-indexed children sit flush with the left edge and odd-indexed ones flush with
    		// the right edge, since middleWidth is the full measured width. Example: with width
    		// 400, a child at index 1 that is 100 wide and 80 tall, with its top at 60, spans x
    		// 300..400 and records its centre as (350, 100).
    		switch(i % 2)
    		{
	    		case 0:
	    			view.layout(0, height, 0 + viewWidth, height + viewHeight);
	    			addPoints(viewWidth / 2, (height + viewHeight + height) / 2);
	    			break;
	    		case 1:
	    			view.layout(middleWidth - viewWidth, height, middleWidth, height + viewHeight);
	    			addPoints((2*middleWidth - viewWidth) / 2, (height + viewHeight + height) / 2);
	    			break;
	    		default:
	    			break;
    		}    	
    		
    		// Tops advance by the fixed spacing whatever each child's height is.
    		height += challege_space;
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {    	    
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f);
        paint.setStyle(Paint.Style.STROKE);
        
		int intColor = Color.parseColor("#b2b2b2");
        paint.setColor(intColor);
    	
    	// Draws one curve for each adjacent pair of recorded points, so with fewer than two points
    	// nothing is drawn.
    	for(int j = 0; j < list.size() - 1 && list.size() > 1; j++)
    	{
        	Point pointF = list.get(j);
        	Point pointF1 = list.get(j + 1);        	
        	// Passing the segment index j makes successive curves bow to opposite sides.
        	Point pointF2 = creatCenterPoint(pointF, pointF1, j);
        	Path path = new Path();
        	path.moveTo(pointF.x, pointF.y);
        	path.quadTo(pointF2.x, pointF2.y, pointF1.x, pointF1.y);
        	canvas.drawPath(path, paint);
    	}
    }
    
    // Control point of the curve between two children, bent to alternating sides.
    private Point creatCenterPoint(Point currentPoint, Point nextPoint, int count)
    {
    	int current_x = currentPoint.x;
    	int current_y = currentPoint.y;
    	int next_x = nextPoint.x;
    	int next_y = nextPoint.y;
    	
    	// The control point starts from the segment midpoint. It is then shifted upward, and left
    	// or right according to the parity of count.
    	int dx = (current_x + next_x) / 2;
    	int dy = (current_y + next_y) / 2;
    	
    	int width = Math.abs(current_x - next_x);
    	int height = Math.abs(current_y - next_y);
    	
    	double angle = Math.atan((double)height / (double)width);
    	double sin = Math.sin(angle);
    	double cos = Math.cos(angle);
    	
    	double par = 3.0;
    	
    	Point point = new Point();
    	
    	// height / sin(atan(h/w)) is the segment length, so bevel_edge is one third of it.
    	// Example: from (50,100) to (350,160), w = 300 and h = 60, giving a length of about 305.9
    	// and a bevel_edge of about 102.0. The offsets are then y ≈ 100 and x ≈ 20, which gives
    	// (220, 30) for an even count.
    	double bevel_edge = (height / sin) / par;
    	int y = (int)(bevel_edge * cos + 0.5);
    	point.y = dy - y;
    	
    	if(count % 2 == 0)
    	{
    		int x = (int)(bevel_edge * sin + 0.5);
    		point.x = dx + x;
    	}
    	else
    	{
    		int x = (int)(bevel_edge * sin + 0.5);
    		point.x = dx - x;	
    	}
    	
    	return point;
    }
    
    private void addPoints(int centerX, int centerY)
    {
    	// A centre is appended only while fewer points than children are stored, so repeated
    	// layout passes add no duplicates and the centres stored first are kept.
    	int count = getChildCount();
    	
    	if(list.size() < count)
    	{
	    	Point point = new Point();
	    	
	    	point.x = centerX;
	    	point.y = centerY;
	    	
	    	list.add(point);  
    	}      	
    }
}
