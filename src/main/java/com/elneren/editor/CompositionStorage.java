package com.elneren.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.elneren.activities.manager_products.TextSelector;
import com.elneren.utilidades.AppUtilities;

import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the month grids of calendars (MONTH_GRIDS: X, Y, WIDTH, HEIGHT, MONTH, YEAR, FONT): the
 * month's name, the days of the week and the days in a grid of seven columns.
 */
public class CompositionStorage {

    /**
     * Draws the part (left, top, right, bottom in the grid's own coordinates) of grid into target
     * with its top left corner at dest.
     */
    public boolean drawCalendarItem(JSONObject grid, Rect part, Bitmap target, Point dest) {
        try {
            Bitmap whole = Bitmap.createBitmap(grid.getInt("WIDTH"), grid.getInt("HEIGHT"), Bitmap.Config.ARGB_8888);
            drawGrid(grid, new Canvas(whole));
            new Canvas(target).drawBitmap(whole, part, new Rect(dest.x, dest.y, dest.x + part.width(), dest.y + part.height()), null);
            whole.recycle();
            return true;
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionStorage.class.getName(), "Error dibujando calendario: " + grid, e);
            return false;
        }
    }

    private static void drawGrid(JSONObject grid, Canvas canvas) throws Exception {
        int width = grid.getInt("WIDTH"), height = grid.getInt("HEIGHT");
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(grid.optInt("YEAR", month.get(Calendar.YEAR)), grid.optInt("MONTH", 1) - 1, 1);
        JSONObject font = grid.optJSONObject("FONT");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        if (font != null) {
            paint.setTypeface(Typeface.createFromFile(TextSelector.getFontPath(font.getString("NAME"))));
            String[] color = font.optString("FORECOLOR", "0,0,0,255").split(",");
            paint.setColor(Color.argb(Integer.parseInt(color[3]), Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2])));
        }

        // A title row, a row of week days and up to six weeks.
        float rowHeight = height / 8f, cellWidth = width / 7f;
        paint.setTextSize(rowHeight * 0.7f);
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
        canvas.drawText(symbols.getMonths()[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR),
                width / 2f, rowHeight * 0.8f, paint);
        paint.setTextSize(rowHeight * 0.5f);
        String[] weekDays = symbols.getShortWeekdays();
        for (int column = 0; column < 7; column++)
            canvas.drawText(weekDays[(column + 1) % 7 + 1], cellWidth * (column + 0.5f), rowHeight * 1.75f, paint);

        // Weeks start on Monday.
        int offset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            canvas.drawText(String.valueOf(day), cellWidth * (cell % 7 + 0.5f), rowHeight * (cell / 7 + 2.75f), paint);
        }
    }
}
