/*
 * The constructor works out the paints, label size and label position once. onDraw draws the
 * border fill, then the main rectangle, then the label centred on textX. Fitting runs in up to two
 * steps: shrink to the width, then shrink to the height if the size still reaches it.
 */
package com.ixveren.myav.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * A rounded rectangle with an optional label shrunk to fit. The value passed as rectPaintColor is the
 * rectangle colour.
 */
public class RoundRectTextView extends View { 
      private RectF fillBounds, borderBounds;
      private Paint borderPaint = null;
      private Paint fillPaint, textPaint = null;
      /**
       * width and height are the right and bottom edges of the drawn rectangle, not sizes measured
       * from textBuffer.
       */
      int width, height, cornerRadius, strokeWidth, textX, textY;
      String text;

      public RoundRectTextView(Context context, int textBuffer, int alpha, int rectPaintColor, int strokePaintColor, 
    		  int _cornerRadius, int _width, int _height, int roundRectBorderWidth, String label_text, int textPaintColor, Typeface txtTypeface) {
          super(context); 
          // The label's baseline is set below; without a label it stays at (textBuffer, textBuffer).
          textX = textBuffer;
          textY = textBuffer;
          width=_width;
          height=_height;
          cornerRadius=_cornerRadius;
          strokeWidth=roundRectBorderWidth;
          text=label_text;

          fillPaint = new Paint();
          // Width 0 fills the rectangle; otherwise it is outlined. A stroke colour that differs
          // adds borderPaint, which fills the same rectangle under the outline.
          if(strokeWidth == 0){
              fillPaint.setStyle(Paint.Style.FILL);
          } else {
              fillPaint.setStyle(Paint.Style.STROKE);
              fillPaint.setStrokeWidth(strokeWidth);
              if(strokePaintColor != rectPaintColor){
                  borderPaint = new Paint();
                  borderPaint.setAntiAlias(true);
                  borderPaint.setColor(strokePaintColor);
                  borderPaint.setAlpha(alpha);
              }          
          }
          fillPaint.setAntiAlias(true);
          fillPaint.setColor(rectPaintColor);
          fillPaint.setAlpha(alpha); 
         
          if (label_text != null) {
        	  // The first try is a size equal to the width in pixels, so almost any label is then
        	  // shrunk.
        	  int textSize = (int)(width);
        	  textPaint = new Paint();
        	  textPaint.setAntiAlias(true);
              textPaint.setTypeface(txtTypeface);
              textPaint.setTextSize(textSize);
              Rect bounds = new Rect();
              textPaint.getTextBounds(text, 0, text.length(), bounds);
              int textWidth = bounds.width();
              int textHeight = bounds.height();
              // A label that needs no fitting is centred: half its height below the middle.
              textY = (height/2 + textHeight/2);
              textX = width/2;
              
              // Take width 200, height 50, stroke 0 and a label 400 px wide at size 200: 400 > 200
              // gives 200/400 × 200 = 100, which is capped at 95% of the height, 47. The text is
              // nudged right by a fifth of the stroke width.
              if (strokeWidth*2+textWidth > width) {
            	  int fittedSize = (int)( (((double)width)/((double)textWidth)) * (textSize-strokeWidth*2));
            	  if (fittedSize>=(int)(height*0.95))
            		  fittedSize = (int)(height*0.95);
            	  textPaint.setTextSize(fittedSize);
            	  double fractionOfSize = ((double)fittedSize)/textSize;
            	  textHeight = (int)(textHeight * fractionOfSize);
            	  textY = (height/2 + textHeight/2);
            	  textX = (int)(width/2+(strokeWidth*0.2));
              }
              
              // This runs when the size still reaches the height, for instance for a short label
              // that skipped the width step. For height 30 and text 28 px high at size 40: 30/28 ×
              // 40 − 15 = 27. The text height scales to 18, and the baseline becomes 18 minus
              // twice the stroke, measured from the top.
              if ((int)textPaint.getTextSize()>=height) {
            	  int fittedSize = (int)( (((double)height)/((double)textHeight)) * (textSize)-height/2);
            	  textPaint.setTextSize(fittedSize);
            	  double fractionOfSize = ((double)fittedSize)/textSize;
            	  textHeight = (int)(textHeight * fractionOfSize);
            	  textY = textHeight - strokeWidth*2;
            	  textX = (int)(width/2+(strokeWidth*0.2));
              }
              
              textPaint.setColor(textPaintColor);
              textPaint.setTextAlign(Paint.Align.CENTER);
          }
          
          // Both rectangles are the same, so the border fill lies under the outline. Each is inset
          // by textBuffer only on the left and top.
          fillBounds = new RectF(textBuffer, textBuffer, width, height);
          borderBounds = new RectF(textBuffer, textBuffer, width, height);
      }
      
      @Override
      protected void onDraw(Canvas canvas) {
          // The border paint goes first so the outline drawn next stays on top.
          if (strokeWidth>0 && borderPaint!=null)
        	  canvas.drawRoundRect(borderBounds, cornerRadius, cornerRadius, borderPaint);
          
          canvas.drawRoundRect(fillBounds, cornerRadius, cornerRadius, fillPaint);

          if (text != null) {
        	  canvas.drawText(text, textX, textY, textPaint);
          }
      }
}
