package com.belberen.deviceutils.apiadapter.d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import com.syderix.encode.Printer;
import com.syderix.encode.c_2;

public class TextBitmapPrinter
{
  public static final c_2.a_2 printerType = c_2.a_2.StarGraphic;

  public static Bitmap renderText(String text, int textSizePx, int widthPx, Typeface typeface)
  {
    // Calculate the bounds the text would take
    Paint paint = new Paint();
    paint.setTextSize(textSizePx);
    paint.setTypeface(typeface);
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);

    // Render the text to fit the width into a potentially taller layout
    TextPaint tp = new TextPaint(paint);
    // Text wraps at widthPx, so a long string gives several lines and a taller bitmap, while the
    // width always stays widthPx.
    StaticLayout layout = new StaticLayout(text, tp, widthPx,
        Layout.Alignment.ALIGN_NORMAL,
        1.0F, 0.0F, false);

    // Create the output bitmap dimensions based on the layout
    Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(),
        layout.getHeight(),
        Bitmap.Config.ARGB_8888);

    // Render the text onto the bitmap
    Canvas canvas = new Canvas(bitmap);
    // A new ARGB_8888 bitmap starts fully transparent, so it is filled white before the text is
    // drawn to give an opaque background.
    canvas.drawColor(Color.WHITE); // Set the background color
    canvas.translate(0, 0);
    layout.draw(canvas);

    return bitmap;
  }

  // Renders the text as a bitmap and returns the printer command bytes for it
  public static byte[] textToRaster(String text)
  {
    Printer printer = c_2.a(printerType);
    printer.reset();

    final int FONT_SIZE = 25;
    // The same width sizes the text layout and the raster call, so the bitmap matches that raster
    // width.
    final int PRINT_WIDTH = 576;

    Bitmap image = renderText(text, FONT_SIZE, PRINT_WIDTH, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
    printer.printBitmap(image, false, PRINT_WIDTH, true);

    printer.finish();
    return printer.readBytes();
  }

}
