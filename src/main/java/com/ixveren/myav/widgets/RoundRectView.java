/*
 * Draws one rounded rectangle with separate x and y corner radii, running from (dialogueLeft,
 * dialogueLeft) to the right and bottom edges dialogueWidth and dialogueHeight. It is filled when
 * strokeWidth is 0 and outlined otherwise.
 */
package com.ixveren.myav.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundRectView extends View { 
      private RectF bounds;
      private Paint paint;
      int cornerRadiusY, cornerRadiusX;

      public RoundRectView(Context context, int dialogueLeft, int alpha, int bgColour, 
    		  int _cornerRadiusX, int _cornerRadiusY, int dialogueWidth, int dialogueHeight, int strokeWidth) {
          super(context); 
          cornerRadiusY=_cornerRadiusY;
          cornerRadiusX=_cornerRadiusX;
          
          paint = new Paint();
          if(strokeWidth == 0){
              paint.setStyle(Paint.Style.FILL);
          } else {
              paint.setStyle(Paint.Style.STROKE);
              paint.setStrokeWidth(strokeWidth);
          }
          paint.setAntiAlias(true);
          paint.setColor(bgColour);
          // Calling setAlpha after setColor replaces bgColour's own alpha with the given one.
          paint.setAlpha(alpha);
          
          bounds = new RectF(dialogueLeft, dialogueLeft, dialogueWidth, dialogueHeight);
          
      }

      @Override
      protected void onDraw(Canvas canvas) {
    	  canvas.drawRoundRect(bounds, cornerRadiusX, cornerRadiusY, paint);
      }
}
