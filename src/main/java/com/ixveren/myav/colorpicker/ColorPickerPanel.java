/*
 * ColorPickerView draws a hue bar and a shade field from the precomputed palette and shadeColors
 * arrays and turns taps into colours. A tap on the bar sets hue and rebuilds shadeColors through
 * updateShades. A tap on the field reads the drawn pixel from a captureView snapshot and stores it
 * as a hex string in SharedState.pickedColour. When targetIds is null, it then tints the preview
 * view found by imageId; otherwise it converts the colour to hue and saturation for each listed
 * device and sends a command through CommandSender. toHex pads each channel to two hex digits.
 */
package com.ixveren.myav.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.SharedState;
import com.ixveren.myav.net.CommandSender;

import java.util.List;

/**
 * Mainly a holder for the nested picker view and the static helpers captureView and toHex.
 */
public class ColorPickerPanel extends View {

    ColorPickerPanel(Context context) {
        super(context);
    }

    /**
     * Lays the view out at its measured size and draws it into a new ARGB_8888 bitmap. A zero
     * measured width or height makes Bitmap.createBitmap throw, which is why the caller checks
     * getHeight() first.
     */
    public static Bitmap captureView(View view, Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),

                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(),

                view.getTop() + view.getMeasuredHeight());
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Hue bar along the top tenth and a 256 × 256 shade field below it. A tap on either one
     * updates baseColor and may set SharedState.pickedColour.
     */
    public static class ColorPickerView extends View {
        private Paint paint;

        /**
         * Hue in degrees, from 0 to 360, taken from the starting colour and replaced by taps on
         * the bar.
         */
        private float hue = 0;

        public Bitmap snapshot;
        /**
         * Position of the last tap on the shade field; while either is 0, no marker ring is drawn.
         */
        private int touchX = 0;
        private int touchY = 0;
        public Context context;

        /**
         * imageId is the id of the preview view to tint, and barHeight is 10% of the height.
         */
        private int height=0,width=0,imageId=0,barHeight=0,colour;
        /**
         * Indexes into SharedState.deviceList. When null, taps tint the preview instead of sending
         * commands.
         */
        List<Integer> targetIds;
        public Activity activity;
        /**
         * Six ramps of 43 entries each (i = 0, 6, …, 252) fill all 258 slots exactly.
         */
        private final int[] palette = new int[258];
        /**
         * Stored row by row, so the entry for row r and column c sits at r*256 + c.
         */
        private int[] shadeColors = new int[256 * 256];
        private int baseColor;  // currently selected colour

        public double stepX = 0, stepY;

        ColorPickerView(Activity activity,Context context,int existingColour,int colour,int height,int width,int id,List<Integer> targetIds) {

            super(context);

            this.context=context;
            this.activity=activity;

            this.width=width;
            this.height=height;
            // Pixels per step, with the fraction: a width of 540 gives 540/256 = 2.109375, and a
            // width of 180 gives 0.703125.
            stepX = (double) width/256;
            stepY = (double) height/256;
            barHeight = (int) (height*0.1);
            imageId=id;this.colour=colour;
            this.targetIds=targetIds;

            float[] hsv = new float[3];
            // colorToHSV gives hue in degrees as hsv[0], and only that hue is kept; updateShades
            // needs it before it can run.
            Color.colorToHSV(existingColour, hsv);
            hue = hsv[0];
            updateShades();
            baseColor=existingColour;
            // hue bar palette: six colour ramps of 43 steps each
            int c=0;
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb(255, 0, (int) i);
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb(255-(int) i, 0, 255);
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb(0, (int) i, 255);
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb(0, 255, 255-(int) i);
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb((int)i, 255, 0);
            for(float i=0;i<255;i=i+((float) 6)) palette[c++]=Color.rgb(255, 255-(int) i, 0);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(30);
        }

        /**
         * Row 0 runs from white at column 0 to the main colour at column 255, and each later row r
         * scales row 0 by (255-r)/255, so row 255 is black. With pure red, column 128 of row 0 is
         * (255,127,127), and row 128 halves that to (127,63,63).
         */
        private void updateShades() {
            int mainColor = getCurrentMainColor();
            int[] topRow=new int[256];
            int index = 0, stepsToBlack = 255;
            for (int stepToWhite = 0; stepToWhite < 256; stepToWhite++) {
                for (int k = 0; k < 256; k++, index++) {
                    stepsToBlack = 255 - stepToWhite;
                    if(stepToWhite==0) {
                        shadeColors[index] = Color.rgb(255 - ((255 - Color.red(mainColor)) * k / 255), 255 - ((255 -
                                Color.green(mainColor)) * k / 255), 255 - ((255 - Color.blue(mainColor)) * k / 255));   // gives the top pan horizontal range
                        topRow[k]=shadeColors[index];
                    }else{
                        shadeColors[index] = Color.rgb(stepsToBlack * Color.red(topRow[k]) / 255, stepsToBlack *
                                Color.green(topRow[k]) / 255, stepsToBlack * Color.blue(topRow[k]) / 255);   // gives the rest as vertical range
                    }

                }
            }

        }

        /**
         * Turns hue into a bar index p = 255 - hue*255/360 and walks the same six ramps as palette
         * to its p-th entry, so the result matches palette[p]. Hue 360 gives p 0, which is
         * (255,0,0). Hue 0 gives p 255, which is entry 40 of the sixth ramp, i = 240, giving
         * (255,15,0). Color.RED is the fallback when no entry matches.
         */
        private int getCurrentMainColor() {
            int p = 255 - (int) (hue * 255 / 360);
            int x = 0;
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb(255, 0, (int) i);
                }
                x++;
            }
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb(255 - (int) i, 0, 255);
                }
                x++;
            }
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb(0, (int) i, 255);
                }
                x++;
            }
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb(0, 255, 255 - (int) i);
                }
                x++;
            }
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb((int) i, 255, 0);
                }
                x++;
            }
            for (float i = 0; i < 255; i = i + ((float) 6)) {
                if (x == p) {
                    return Color.rgb(255, 255 - (int) i, 0);
                }
                x++;
            }
            return Color.RED;
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // The bar index of the current hue, computed the same way as in getCurrentMainColor.
            final int currentColor = 255 - (int) (hue * 255 / 360);
            for (int i = 0; i < width; i++) {
                // Each screen column maps to palette index i/stepX; with stepX 2.109375, column
                // 100 maps to index 47. The loop stops once the index reaches 256.
                final int hue = (int) (i / stepX);
                if (hue >= 256) {
                    break;
                }
                // The column holding the selected hue is drawn black and three pixels wide as the
                // bar's marker.
                if (currentColor != hue) {
                    paint.setColor(palette[hue]);
                    paint.setStrokeWidth(1);
                } else {
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(3);
                }
                canvas.drawLine(i+10, 0, i+10, barHeight, paint);  // hue bar at the top
            }

            for (int i = 0; i < width; i++) {
                final int color[] = new int[2];
                final int hue = (int) (i / stepX);
                if (hue >= 256) {
                    break;
                }
                // The field is drawn as one vertical gradient per column, from that column's row-0
                // shade down to black, rather than from the stored rows.
                color[0] = shadeColors[hue];
                color[1] = Color.BLACK;
                final LinearGradient gradient = new LinearGradient(0, (int) (barHeight * 1.2), 0, height, color,
                        null, Shader.TileMode.REPEAT);
                paint.setShader(gradient);
                canvas.drawLine(i+10, (int) (barHeight * 1.2), i+10, height, paint);
            }
            paint.setShader(null);

            Boolean isLight=true;
            // The sum of the channels is halved, so 192 is reached at a sum of 384. (200,200,0)
            // gives 200, which counts as light, so the ring is drawn in black.
            int brightness = (Color.red(baseColor) + Color.green(baseColor) + Color.blue(baseColor))/2;
            if(brightness<192)isLight=false;
            if (touchX != 0 && touchY != 0) {
                paint.setStyle(Paint.Style.STROKE);
                if(!isLight)paint.setColor(Color.WHITE);
                else paint.setColor(Color.BLACK);
                double widthToUse = width;
                paint.setStrokeWidth((int)(widthToUse*0.005));
                canvas.drawCircle(touchX, touchY, (int)(widthToUse*0.03), paint); // circle marking the last touched point
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(baseColor);
                if(!isLight)paint.setColor(Color.WHITE);
                else paint.setColor(Color.BLACK);

        }

        /* (non-Javadoc)
         * @see android.view.View#onMeasure(int, int) Used to flip width and height measures of view
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent's measure specs are ignored; the view always requests its own size with
            // height and width swapped.
            setMeasuredDimension(height,width); //FLIPS THE GRADIENTS TO THE QUADRANT
        }

        /* (non-Javadoc)
         * @see android.view.View#onTouchEvent(android.view.MotionEvent)
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            String initcommand="";
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final float x = event.getX(), y = event.getY();
                // The bar region: right of the 10-pixel offset and within the top barHeight
                // pixels.
                if (x > 10 && x < width && y > 0 && y < barHeight ) {
                    System.out.println("color==x=="+x+" y=="+y);
                    // Inverse of the bar mapping in onDraw, which draws column i at i+10: column
                    // index 0 gives hue 360, and index 255 gives 0.
                    hue = ((255 - (int) ((x-10) / stepX)) * 360 / 255);
                    updateShades();
                    int posV=touchX-height/23;
                    int row=touchY-width/4;
                    int posH=(int) (height*0.9)*(row-1);

                    if(posV+posH>0&&posV+posH<shadeColors.length){
                        row--;
                        baseColor=shadeColors[posV+row*256];

                        // Masking drops alpha, so 0xFF12AB34 becomes "#12AB34".
                        initcommand=String.format("#%06X", (0xFFFFFF & baseColor));
                        SharedState.pickedColour=initcommand;
                    }

                    // Redraws so that the bar marker and the shade field follow the new hue.
                    invalidate();
                }
                // The field region starts at 1.2 times the bar height, leaving a gap under the
                // bar.
                if (x > 10 && x < width && y > (int) (barHeight * 1.2) && y < height) {
                    touchX = (int) x;
                    touchY = (int) y;
                    int redC=0,greenC=0,blueC=0;
                    String hexs="#FFFFFF";
                    int pos = (int) ((touchX-10) / stepX); // the column, drawn at i+10 as in onDraw
                    // plus the row times 256: rows run from just below the bar to black at the bottom
                    int shadeIndex=pos+(touchY-(int) (barHeight*1.2))*256/(height-(int) (barHeight*1.2))*256;
                    // The reported colour is the pixel actually drawn at the tap. Before the first
                    // layout, hexs stays "#FFFFFF" and all channels stay 0.
                    if (getHeight() > 0) {
                        snapshot = ColorPickerPanel.captureView(this,activity);
                        int pixel = snapshot.getPixel(touchX, touchY);
                        redC = Color.red(pixel);
                        blueC = Color.blue(pixel);
                        greenC = Color.green(pixel);
                        // toHex gives lowercase digits, so this string is lowercase while the bar
                        // branch writes uppercase.
                        hexs = "#" + toHex(redC) + toHex(greenC) + toHex(blueC);
                    }
                    // Keeps the index inside the 65536-entry array: anything above 65534 becomes
                    // 65535, the last slot,
                    if(shadeIndex>65534)shadeIndex=65535;
                    // and at 0, the first slot.
                    if(shadeIndex<0)shadeIndex=0;
                    baseColor=shadeColors[shadeIndex];
                    SharedState.pickedColour=hexs;
                    System.out.println("color==hexs new"+hexs+" imageID"+imageId);
                    // Preview mode needs an id above 500 and no targets. A BitmapDrawable
                    // background gets a multiply filter, and a ColorDrawable background is
                    // replaced by the colour.
                    if(imageId>500&&targetIds==null){
                        RelativeLayout preview = (RelativeLayout) activity.findViewById(imageId);
                        if(preview!=null){
                            Drawable drawable = preview.getBackground();
                            String className = drawable.getClass().toString();
                            System.out.println("color==bg"+className);
                            int preSelectedColor = Color.parseColor(hexs);
                            if (preSelectedColor != 0) {
                                if(className!=null&&className.contains("android.graphics.drawable.BitmapDrawable")){
                                    drawable.setColorFilter(preSelectedColor,PorterDuff.Mode.MULTIPLY);
                                }
                                if(className!=null&&className.contains("android.graphics.drawable.ColorDrawable")){
                                    preview.setBackgroundColor(preSelectedColor);
                                }
                            }
                        }
                    }else for(int d=0;d<targetIds.size();d++) {

                        final List<String> item = SharedState.deviceList.get(targetIds.get(d));
                        String command = item.get(22);
                        int type = Integer.parseInt(item.get(2));
                        Integer.parseInt(item.get(14));
                        int p = 9999;
                        // Looks through up to 400 entries of MyAV.buttons[type][2] for
                        // "+LIGHTHSV". p is left at 9999 when a null entry comes first.
                        for (int i = 0; i < 400; i++) {
                            System.out.println("HUE=" + MyAV.buttons[type][2][i]);
                            if (MyAV.buttons[type][2][i] != null) {
                                if (MyAV.buttons[type][2][i].equals("+LIGHTHSV")) {
                                    p = i;
                                    break;
                                }
                            } else {
                                p = 9999;
                                break;
                            }
                        }
                        float[] hsv = new float[3];
                        int ct = 50;
                        // Converts the snapshot pixel's channels to HSV, with hue in degrees and
                        // saturation and value from 0 to 1.
                        Color.RGBToHSV(redC, greenC, blueC, hsv);
                        int maxHue = 360;
                        // Hue is scaled to the device's range when buttons[type][4][p] gives one.
                        // With a range of 65535, 180° becomes 32767; a saturation of 0.5 becomes
                        // 127.
                        if (MyAV.buttons[type][4][p] != null) maxHue = Integer.parseInt(MyAV.buttons[type][4][p]);
                        int newSat = (int) (hsv[1] * 255);
                        float processHue = maxHue * (hsv[0] / 360);
                        int newHue = (int) processHue;
                        int newBright = (int) (hsv[2] * 500);
                        if (newHue > 65535) {
                            newHue = 65535;
                        }
                        // Entries 8 and 9 keep the sent hue and saturation in the shared device
                        // list.
                        item.set(8, "" + newHue);
                        item.set(9, "" + newSat);
                        SharedState.deviceList.set(targetIds.get(d), item);
                        // Fills the template's <hue>, <sat> and <ct> placeholders; ct is always 50
                        // here.
                        command = command.replace("<hue>", "" + newHue);
                        command = command.replace("<sat>", "" + newSat);
                        command = command.replace("<ct>", "" + ct);
                        // The command is wrapped in the prefix and suffix from columns 5 and 6 of
                        // the device's MyAV.devices row.
                        CommandSender.sendCommand(context, MyAV.devices[type][5] + command + MyAV.devices[type][6], type, command, p, null, null);
                    }
                    invalidate();
                }
            }
            return true;

        }

    }

    /**
     * Pads a single hex digit with a leading zero, so 10 gives "0a" and 255 gives "ff".
     */
    protected static String toHex(int value) {
        String string = Integer.toHexString(value);
        if(string.length() == 1)
            return "0" + string;
        else
            return string;
    }

}
