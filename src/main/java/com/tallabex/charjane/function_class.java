package com.tallabex.charjane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Shared helpers: number grouping, Persian digits, solar month names, date and money input
 * watchers, and the report image. Everything callers use is static; the constructor only keeps
 * the context, as fileIO and HTTP_Response do.
 */
public class function_class {

    private static Context context;

    public function_class(Context set_context) {
        context = set_context;
    }

    private static final String[] SOLAR_MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private static final String[] GREGORIAN_MONTHS = {"ژانویه", "فوریه", "مارس", "آوریل", "مه",
            "ژوئن", "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"};

    /**
     * Groups the integer part of a number by thousands with ",", e.g. "1250000" gives
     * "1,250,000" and "-4500" gives "-4,500". Existing commas are dropped first and Persian or
     * Arabic digits become ASCII. A decimal part is kept as it is. Text that is not a number is
     * returned unchanged.
     */
    public static String sep_adad(String number) {
        if (number == null) return "";
        String s = replace_persian_number(number).trim().replace(",", "");
        if (!s.matches("[+-]?\\d+(\\.\\d*)?")) return number;
        String sign = "";
        if (s.startsWith("-") || s.startsWith("+")) {
            if (s.startsWith("-")) sign = "-";
            s = s.substring(1);
        }
        String fraction = "";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            fraction = s.substring(dot);
            s = s.substring(0, dot);
        }
        StringBuilder out = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            out.append(s.charAt(i));
            int left = len - 1 - i;
            if (left > 0 && left % 3 == 0) out.append(',');
        }
        return sign + out + fraction;
    }

    /**
     * Turns Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits into ASCII digits.
     * Every other character is kept.
     */
    public static String replace_persian_number(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') {
                out.append((char) ('0' + (c - '\u06F0')));
            } else if (c >= '\u0660' && c <= '\u0669') {
                out.append((char) ('0' + (c - '\u0660')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The Persian name of a solar Hijri month given as text ("1".."12", leading zeros and Persian
     * digits allowed). Anything else is returned unchanged.
     */
    public static String month_name(String month) {
        if (month == null) return "";
        try {
            int m = Integer.parseInt(replace_persian_number(month).trim());
            if (m >= 1 && m <= 12) return SOLAR_MONTHS[m - 1];
        } catch (NumberFormatException e) {
        }
        return month;
    }

    /**
     * The Persian name of month number month (1..12). calendar 1 means the solar Hijri calendar
     * (فروردین .. اسفند), which is what the app's dates use; any other value gives the Gregorian
     * month's Persian name. A month out of range is returned as its number.
     */
    public static String monthname(int month, int calendar) {
        if (month < 1 || month > 12) return "" + month;
        return calendar == 1 ? SOLAR_MONTHS[month - 1] : GREGORIAN_MONTHS[month - 1];
    }

    /**
     * Last day of a solar Hijri month: 31 for months 1-6, 30 for 7-11, and 29 for Esfand, or 30
     * in a leap year.
     */
    public static int LastDayOfMonth(int year, int month) {
        if (month >= 1 && month <= 6) return 31;
        if (month >= 7 && month <= 11) return 30;
        if (month == 12) return CalendarTool.isJalaliLeap(year) ? 30 : 29;
        return 0;
    }

    /**
     * Index in formatted just after its digitsBefore-th digit, used to keep the cursor next to
     * the same digit after reformatting.
     */
    private static int positionAfterDigits(String formatted, int digitsBefore) {
        if (digitsBefore <= 0) return 0;
        int count = 0;
        for (int i = 0; i < formatted.length(); i++) {
            if (Character.isDigit(formatted.charAt(i))) {
                count++;
                if (count == digitsBefore) return i + 1;
            }
        }
        return formatted.length();
    }

    private static int digitsBeforeCursor(String text, int cursor) {
        int count = 0;
        int end = Math.min(Math.max(cursor, 0), text.length());
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= '\u06F0' && c <= '\u06F9') || (c >= '\u0660' && c <= '\u0669'))
                count++;
        }
        return count;
    }

    /** Puts result into the field and the cursor just after its digitsBefore-th digit. */
    private static void replaceKeepingCursor(Editable s, EditText editText, String result, int digitsBefore) {
        s.replace(0, s.length(), result);
        if (editText != null) {
            try {
                editText.setSelection(positionAfterDigits(result, digitsBefore));
            } catch (Exception e) {
            }
        }
    }

    /**
     * A watcher that keeps the field in the form yyyy/MM/dd: only digits are kept (Persian digits
     * become ASCII), at most eight of them, with "/" put after the year and the month as soon as
     * more digits follow.
     */
    public static TextWatcher DateTextWatcher(final EditText editText) {
        return new TextWatcher() {
            private boolean editing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) return;
                String text = s.toString();
                String digits = replace_persian_number(text).replaceAll("[^0-9]", "");
                if (digits.length() > 8) digits = digits.substring(0, 8);
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 4 || i == 6) formatted.append('/');
                    formatted.append(digits.charAt(i));
                }
                String result = formatted.toString();
                if (!result.equals(text)) {
                    int cursor = editText != null ? editText.getSelectionEnd() : text.length();
                    int digitsBefore = Math.min(digitsBeforeCursor(text, cursor), digits.length());
                    editing = true;
                    try {
                        replaceKeepingCursor(s, editText, result, digitsBefore);
                    } finally {
                        editing = false;
                    }
                }
            }
        };
    }

    /**
     * Groups an amount by thousands with "," while it is typed, as sep_adad does. Only ASCII
     * digits and commas remain in the field, so callers can strip "," and parse the number.
     */
    public static class MoneyTextWatcher implements TextWatcher {
        private final EditText editText;
        private boolean editing = false;

        public MoneyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editing) return;
            String text = s.toString();
            String typed = replace_persian_number(text).replaceAll("[^0-9]", "");
            // Leading zeros carry no value in an amount; a lone 0 is kept.
            String digits = typed.replaceFirst("^0+(?=\\d)", "");
            String result = digits.isEmpty() ? "" : sep_adad(digits);
            if (!result.equals(text)) {
                int cursor = editText != null ? editText.getSelectionEnd() : text.length();
                int digitsBefore = digitsBeforeCursor(text, cursor);
                // Dropped leading zeros shift the digit count to the left.
                digitsBefore -= (typed.length() - digits.length());
                editing = true;
                try {
                    replaceKeepingCursor(s, editText, result, Math.max(0, digitsBefore));
                } finally {
                    editing = false;
                }
            }
        }
    }

    /**
     * A new array holding every element of array except the one at index. The given array is not
     * changed; an index out of range gives a plain copy.
     */
    public static JSONArray Delete_from_JsonArray(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            if (i != index) result.put(array.opt(i));
        }
        return result;
    }

    // ---- report image ----

    private static final int REPORT_MARGIN = 30;
    private static final int REPORT_ROW_HEIGHT = 70;
    private static final int REPORT_TABLE_GAP = 24;
    private static final int REPORT_PAGE_GAP = 60;
    private static final int REPORT_CELL_PADDING = 8;
    private static final float REPORT_TEXT_SIZE = 30f;
    private static final float REPORT_TITLE_SIZE = 38f;
    private static final float REPORT_MIN_TEXT_SIZE = 16f;
    private static final int REPORT_DEFAULT_WIDTH = 200;

    /** Column widths from a table's first row; text that is not a number gets a default width. */
    private static int[] columnWidths(String[] row) {
        if (row == null) return new int[0];
        int[] widths = new int[row.length];
        for (int i = 0; i < row.length; i++) {
            int w;
            try {
                w = Integer.parseInt(replace_persian_number(row[i]).trim());
            } catch (Exception e) {
                w = REPORT_DEFAULT_WIDTH;
            }
            widths[i] = Math.max(0, w);
        }
        return widths;
    }

    private static int sum(int[] values) {
        int s = 0;
        for (int v : values) s += v;
        return s;
    }

    /** A table is drawn only when it has a widths row followed by at least one text row. */
    private static boolean drawable(ArrayList<String[]> table) {
        return table != null && table.size() >= 2 && table.get(0) != null;
    }

    /**
     * Draws the report into one bitmap. pages holds pages, each page a list of tables, each table
     * a list of rows. The first row of a table gives the column widths in pixels (numbers as
     * text); the rows after it are drawn as cells. Columns run from right to left, as the app's
     * layouts do. A table with a single text row is drawn as a title, without borders; other
     * tables get a grid with their first text row shaded. Pages are stacked top to bottom with a
     * separator line between them.
     */
    public static Bitmap ReportImage(ArrayList<ArrayList<ArrayList<String[]>>> pages) {
        int contentWidth = 0;
        int height = REPORT_MARGIN;
        boolean firstPage = true;
        if (pages != null) {
            for (ArrayList<ArrayList<String[]>> page : pages) {
                if (page == null) continue;
                boolean pageHasTable = false;
                for (ArrayList<String[]> table : page) {
                    if (!drawable(table)) continue;
                    if (!pageHasTable && !firstPage) height += REPORT_PAGE_GAP;
                    pageHasTable = true;
                    contentWidth = Math.max(contentWidth, sum(columnWidths(table.get(0))));
                    height += (table.size() - 1) * REPORT_ROW_HEIGHT + REPORT_TABLE_GAP;
                }
                if (pageHasTable) firstPage = false;
            }
        }
        int width = Math.max(contentWidth, 100) + 2 * REPORT_MARGIN;
        height = Math.max(height, REPORT_MARGIN) + REPORT_MARGIN;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.rgb(0x61, 0x61, 0x61));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2f);

        Paint fill = new Paint();
        fill.setStyle(Paint.Style.FILL);

        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);

        int y = REPORT_MARGIN;
        firstPage = true;
        if (pages != null) {
            for (ArrayList<ArrayList<String[]>> page : pages) {
                if (page == null) continue;
                boolean pageHasTable = false;
                for (ArrayList<String[]> table : page) {
                    if (!drawable(table)) continue;
                    if (!pageHasTable && !firstPage) {
                        float lineY = y + REPORT_PAGE_GAP / 2f - REPORT_TABLE_GAP / 2f;
                        canvas.drawLine(REPORT_MARGIN, lineY, width - REPORT_MARGIN, lineY, border);
                        y += REPORT_PAGE_GAP;
                    }
                    pageHasTable = true;
                    int[] widths = columnWidths(table.get(0));
                    int tableWidth = sum(widths);
                    // Tables narrower than the image are centred; the first column is rightmost.
                    int right = REPORT_MARGIN + contentWidth - (contentWidth - tableWidth) / 2;
                    boolean title = table.size() == 2;
                    for (int r = 1; r < table.size(); r++) {
                        String[] row = table.get(r);
                        int top = y;
                        int bottom = y + REPORT_ROW_HEIGHT;
                        int cellRight = right;
                        for (int c = 0; c < widths.length; c++) {
                            int cellLeft = cellRight - widths[c];
                            if (widths[c] > 0) {
                                if (!title) {
                                    fill.setColor(r == 1 ? Color.rgb(0xE0, 0xE0, 0xE0)
                                            : (r % 2 == 0 ? Color.WHITE : Color.rgb(0xF5, 0xF5, 0xF5)));
                                    canvas.drawRect(cellLeft, top, cellRight, bottom, fill);
                                    canvas.drawRect(cellLeft, top, cellRight, bottom, border);
                                }
                                String cell = (row != null && c < row.length && row[c] != null) ? row[c] : "";
                                if (!cell.isEmpty()) {
                                    text.setTypeface((title || r == 1) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                                    drawCellText(canvas, text, cell, cellLeft, top, cellRight, bottom,
                                            title ? REPORT_TITLE_SIZE : REPORT_TEXT_SIZE);
                                }
                            }
                            cellRight = cellLeft;
                        }
                        y = bottom;
                    }
                    y += REPORT_TABLE_GAP;
                }
                if (pageHasTable) firstPage = false;
            }
        }
        return bitmap;
    }

    /** Centres text in the cell, shrinking it to fit and ellipsizing what still does not fit. */
    private static void drawCellText(Canvas canvas, TextPaint paint, String cell, int left, int top,
                                     int right, int bottom, float size) {
        float available = Math.max(1, right - left - 2 * REPORT_CELL_PADDING);
        paint.setTextSize(size);
        while (paint.measureText(cell) > available && size > REPORT_MIN_TEXT_SIZE) {
            size -= 2f;
            paint.setTextSize(size);
        }
        CharSequence shown = cell;
        if (paint.measureText(cell) > available) {
            shown = TextUtils.ellipsize(cell, paint, available, TextUtils.TruncateAt.END);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(shown.toString(), (left + right) / 2f, baseline, paint);
    }

    /**
     * Shows the bitmap over the given view's window in a full-screen popup, scrollable when the
     * image is taller than the screen. A touch on the image or the back key closes it.
     */
    public static void ShowReportImage(Bitmap bitmap, View view) {
        if (bitmap == null || view == null) return;
        try {
            Context ctx = view.getContext();
            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.argb(0xDD, 0, 0, 0));
            root.setPadding(16, 16, 16, 16);

            TextView hint = new TextView(ctx);
            hint.setText("برای بستن، تصویر را لمس کنید");
            hint.setTextColor(Color.WHITE);
            hint.setGravity(Gravity.CENTER);
            root.addView(hint, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ScrollView scroll = new ScrollView(ctx);
            ImageView image = new ImageView(ctx);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            scroll.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            final PopupWindow popup = new PopupWindow(root,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            };
            image.setOnClickListener(close);
            root.setOnClickListener(close);
            popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }
}
