/*
 * The constructor builds all paints, text sizes and the label baseline once, and onDraw only draws
 * with them. centerPos is used for both x and y, so the circle's centre lies on the view's
 * diagonal. Drawing order is border disc, main circle or ring, icon, centred label, then path
 * text, each painting over the one before. Parts whose inputs are null or zero are skipped.
 */
package com.ixveren.myav.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws a disc or ring, with an optional centred label, an icon, and text along a circular path.
 * The value passed as circlePaintColor is used as the circle colour.
 */
public class CircleView extends View { 
      private int diameter;
      int centerX;
      int strokeWidth;
      private Paint borderPaint = null;
      private Paint fillPaint, textPaint = null;
      int radius;
      /**
       * A null text or pathText turns that part off. An empty label still gets a text paint.
       */
      String text, pathText;
      private Bitmap icon = null;
      private Path textPath;
      private Paint pathPaint;
      private int textOffset = 0;
      int textY;

      public CircleView(Context context, int centerPos, 
              int alpha, int circlePaintColor, int strokePaintColor, int circleRadius, 
              int circlePaintWidth, String label_text, int textPaintColor, Typeface txtTypeface, Bitmap centeredIcon, 
              String circletext, double textOffset) {
          super(context); 
          centerX = centerPos;
          textY = centerX;
          radius=circleRadius;
          strokeWidth=circlePaintWidth;
          text=label_text;
          pathText = circletext;
          
          diameter = radius * 2;
          
          if (centeredIcon != null)
        	  icon = centeredIcon; //look at onDraw for finishing work
          
          // The text path is a circle of radius 0.96 × radius, centred at 1.11 × radius on both
          // axes rather than at centerPos; radius 50 gives radius 48 at (55.5, 55.5). textOffset
          // is a fraction of the circumference, so 0.25 of 314 puts the text 78 px along the path.
          if (pathText != null) {
        	  pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	  pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        	  pathPaint.setColor(textPaintColor);
        	  pathPaint.setTextSize((float)(circlePaintWidth * 0.94));
        	  pathPaint.setTypeface(txtTypeface);

        	  textPath = new Path();
        	  
        	  float r = (float)(radius*0.96);
        	  int pathLen=(int)(diameter * Math.PI);
        	  this.textOffset=(int)(pathLen*textOffset);
        	  
        	  float offset = (float)(radius*1.11);
        	  textPath.addCircle(offset, offset, r, Path.Direction.CW);
          }
          
          fillPaint = new Paint();
          // With width 0 the main circle is a filled disc. Otherwise it is a ring centred on
          // radius, reaching strokeWidth/2 inside and outside it. borderPaint exists only for a
          // ring whose stroke colour differs, and it keeps Paint's default fill style.
          if(strokeWidth == 0){
              fillPaint.setStyle(Paint.Style.FILL);
          } else {
              fillPaint.setStyle(Paint.Style.STROKE);
              fillPaint.setStrokeWidth(strokeWidth);
              if(strokePaintColor != circlePaintColor){
                  borderPaint = new Paint();
                  borderPaint.setAntiAlias(true);
                  borderPaint.setColor(strokePaintColor);
                  borderPaint.setAlpha(alpha);
              }          
          }
          fillPaint.setAntiAlias(true);
          fillPaint.setColor(circlePaintColor);
          // Calling setAlpha after setColor replaces the colour's own alpha, so alpha 255 draws
          // opaque whatever circlePaintColor carries.
          fillPaint.setAlpha(alpha); 
         
          if (label_text != null) {
        	  int textSize = (int)(circleRadius*1.5);
        	  textPaint = new Paint();
        	  textPaint.setAntiAlias(true);
              textPaint.setTypeface(txtTypeface);
              textPaint.setTextSize(textSize);
              Rect bounds = new Rect();
              textPaint.getTextBounds(text, 0, text.length(), bounds);
              int textWidth = bounds.width();
              int textHeight = bounds.height();
              
              // Text starts at 1.5 × radius and shrinks only when it and two strokes are wider
              // than the diameter. Take radius 10, stroke 2 and a text 30 px wide at size 15: 4 +
              // 30 > 20, so the size becomes 20/30 × 11 = 7, and the height is scaled by 7/15.
              if (strokeWidth*2+textWidth > diameter) {
            	  int fittedSize = (int)( (((double)diameter)/((double)textWidth)) * (textSize-strokeWidth*2));
            	  textPaint.setTextSize(fittedSize);
            	  double fractionOfSize = ((double)fittedSize)/textSize;
            	  textHeight = (int)(textHeight * fractionOfSize);
              }
              
              textPaint.setColor(textPaintColor);
              textPaint.setTextAlign(Paint.Align.CENTER);
              // The baseline sits half the text height below the point radius + strokeWidth/2 from
              // the top. That point is the centre when centerPos equals this sum.
              textY = (int)(textHeight*0.5)+circleRadius+strokeWidth/2;
          }
      }
      
      @Override
      protected void onDraw(Canvas canvas) {
          // The border disc is drawn first, with its radius shortened by half the stroke, so it
          // fills up to the inner edge of the ring drawn over it.
          if (strokeWidth>0 && borderPaint!=null)
              canvas.drawCircle(centerX, centerX, radius-strokeWidth/2, borderPaint);
          
          canvas.drawCircle(centerX, centerX, radius, fillPaint);
          
          if (icon != null) {
        	  int iconSize = (int)(radius*1.4);
        	  
        	  // The icon is scaled to 1.4 × radius on each draw and stored back. Its top-left
        	  // corner is placed at centerX minus half its height on both axes, which centres it.
        	  icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
        	  int heights = icon.getHeight();
        	  
        	  int left = (centerX*2-heights)/2;
        	  canvas.drawBitmap(icon, left, left, null);
          }
          
          if (text != null) {
        	  canvas.drawText(text, centerX, textY, textPaint);
          }
          if (pathText != null) {
              canvas.drawTextOnPath(pathText, textPath, textOffset, 0, pathPaint);
          }
      }
}
