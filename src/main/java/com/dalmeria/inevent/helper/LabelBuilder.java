/*
 * Renders an attendee badge to an image file. It copies chosen Person fields into a ViewData, lays
 * them out in an inflated label view, draws that view onto a bitmap and saves the bitmap as an
 * app-private file. The EventPrinter's field names pick the text. The first digit of its type
 * string picks the layout, the QR slot, the QR size and the bitmap size. Every Measurements table
 * is indexed by that digit (0 to 6), so buildView and loadBitmapFromView must see the same printer
 * type for the view and the bitmap to match. build runs createViewData, buildView and
 * buildFromView in that order.
 */
package com.dalmeria.inevent.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LabelBuilder {

    /**
     * Supplies field names, the type string, the alignment and the capitalisation flag. build
     * swaps in EventPrinter.placeholder() when it is null, but the other public methods read it
     * directly.
     */
    private EventPrinter eventPrinter;
    private static final int WHITE = Color.WHITE;
    private static final int BLACK = Color.BLACK;

    /**
     * Text and QR content of one label after field selection, before dash substitution and
     * shortening.
     */
    public static class ViewData {
        public String qrcode;
        public String title;
        public String subtitle;
        public String extra;
    }

    /**
     * Per-mode lookup tables indexed by the QR digit of the type string; any index outside 0 to 6
     * throws ArrayIndexOutOfBoundsException. Modes 1 and 2, 3 and 4, and 5 and 6 share a layout
     * and sizes, and differ only in which QR slot buildView keeps.
     */
    public static class Measurements {
        private static int[] layouts = new int[] {
                R.layout.label_without_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_horizontal,
                R.layout.label_with_qr_horizontal
        };
        /**
         * Side of the square QR bitmap in pixels passed to encodeAsBitmap; 0 for mode 0, which
         * draws no QR.
         */
        private static int[] qrSize = new int[] {
                0,
                800,
                800,
                500,
                500,
                800,
                800
        };
        /**
         * Bitmap width in pixels for loadBitmapFromView: 1542 for modes 0 to 4, 1610 for modes 5
         * and 6.
         */
        private static int[] width = new int[] {
                1542,
                1542,
                1542,
                1542,
                1542,
                1610,
                1610
        };
        /**
         * Bitmap height in pixels. Index 3 (500) is also the height that buildView and
         * loadBitmapFromView give a mode-0 label showing the extra line, instead of 400.
         */
        private static int[] height = new int[] {
                400,
                1350,
                1350,
                500,
                500,
                1064,
                1064
        };
        /**
         * Values served by getRealWidthForQrCodeValue, 62 for every mode; nothing else in this
         * class reads them.
         */
        private static int[] real_width = new int[] {
                62,
                62,
                62,
                62,
                62,
                62,
                62
        };
        private static int[] real_height = new int[] {
                20,
                55,
                55,
                28,
                28,
                82,
                82
        };
        public static int getLayoutForQrCodeValue(int qr) {
            return layouts[qr];
        }
        public static int getQrSizeForQrCodeValue(int qr) {
            return qrSize[qr];
        }
        public static int getWidthForQrCodeValue(int qr) {
            return width[qr];
        }
        public static int getHeightForQrCodeValue(int qr) {
            return height[qr];
        }
        public static int getRealWidthForQrCodeValue(int qr) {
            return real_width[qr];
        }
        public static int getRealHeightForQrCodeValue(int qr) {
            return real_height[qr];
        }
    }

    /**
     * Decodes the printer type as four digits: QR placement, then title, subtitle and extra flags.
     * For example "3101" gives qrcode 3, title 1, subtitle 0, extra 1. A string shorter than four
     * characters keeps the defaults 2, 1, 1, 1, and characters after the fourth are ignored.
     */
    public static class Mode {
        public int qrcode = 2;
        public int title = 1;
        public int subtitle = 1;
        public int extra = 1;

        public Mode(String mode) {
            if (mode.length() >= 4) {
                // Character.getNumericValue gives -1 for a non-digit, which the Measurements
                // lookups then reject as an index.
                qrcode = Character.getNumericValue(mode.charAt(0));
                title = Character.getNumericValue(mode.charAt(1));
                subtitle = Character.getNumericValue(mode.charAt(2));
                extra = Character.getNumericValue(mode.charAt(3));
            }
        }
    }

    public LabelBuilder(EventPrinter eventPrinter) {
        this.eventPrinter = eventPrinter;
    }

    /**
     * Returns the saved label file, or null when writing it fails.
     */
    public File build(Context context, Person person) {
        if (eventPrinter == null)
            this.eventPrinter = EventPrinter.placeholder();

        ViewData data = createViewData(person);

        View view = buildView(context, data);

        return buildFromView(context, view);
    }

    /**
     * Draws the view at the current type's size and writes it as PNG at quality 100 into the
     * private file named label.jpg, replacing the previous label on each call. The finally block
     * closes the stream even if drawing throws; an IOException is printed and turned into a null
     * result.
     */
    public File buildFromView(Context context, View view) {
        try {
            FileOutputStream fos = context.openFileOutput("label.jpg", Context.MODE_PRIVATE);
            try {
                Bitmap viewImage = loadBitmapFromView(view);
                viewImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }

            // Resolves the path of the private file just written, so callers get a File rather
            // than a stream.
            File file = context.getFileStreamPath("label.jpg");

            return file;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Maps each configured field name to a Person getter. Any other name containing "feedback"
     * selects the matching feedback getter. An unrecognised title falls back to the name, while an
     * unrecognised subtitle or extra falls back to the headline.
     */
    public ViewData createViewData(Person person) {
        ViewData viewData = new ViewData();

        viewData.qrcode = person.getQrCode();

        // A null field name from the printer throws NullPointerException at this switch.
        switch(eventPrinter.getTitleField()) {
            case "name":
                viewData.title = person.getName();
                break;
            case "role":
                viewData.title = person.getRole();
                break;
            case "company":
                viewData.title = person.getCompany();
                break;
            case "headline":
                viewData.title = person.getHeadline();
                break;
            default:
                if (eventPrinter.getTitleField().contains("feedback")) {
                    viewData.title = person.getFeedbackTitle();
                } else {
                    viewData.title = person.getName();
                }
                break;
        }

        switch(eventPrinter.getSubtitleField()) {
            case "name":
                viewData.subtitle = person.getName();
                break;
            case "role":
                viewData.subtitle = person.getRole();
                break;
            case "company":
                viewData.subtitle = person.getCompany();
                break;
            default:
                if (eventPrinter.getSubtitleField().contains("feedback")) {
                    viewData.subtitle = person.getFeedbackSubtitle();
                } else {
                    viewData.subtitle = person.getHeadline();
                }
                break;
        }

        switch(eventPrinter.getExtraField()) {
            case "name":
                viewData.extra = person.getName();
                break;
            case "role":
                viewData.extra = person.getRole();
                break;
            case "company":
                viewData.extra = person.getCompany();
                break;
            default:
                if (eventPrinter.getExtraField().contains("feedback")) {
                    viewData.extra = person.getFeedbackExtra();
                } else {
                    viewData.extra = person.getHeadline();
                }
                break;
        }

        // Runs before the "-" substitution in buildView, so null fields are skipped here.
        if (eventPrinter.isCapslock()) {
            if (viewData.title != null)
                viewData.title = viewData.title.toUpperCase();
            if (viewData.subtitle != null)
                viewData.subtitle = viewData.subtitle.toUpperCase();
            if (viewData.extra != null)
                viewData.extra = viewData.extra.toUpperCase();
        }

        return viewData;
    }

    @SuppressLint("InflateParams")
    public View buildView(Context context, ViewData data) {
        String mode = eventPrinter.getType();
        String align = eventPrinter.getAlign();

        Mode m = new Mode(mode);
        // Inflated with no parent and never attached, so loadBitmapFromView measures and lays it
        // out itself.
        View v = LayoutInflater.from(context).inflate(Measurements.getLayoutForQrCodeValue(m.qrcode), null, false);
        ImageView imageView = null;

        // Each layout holds two QR slots; the mode keeps one and hides the other: 1 and 5 top, 2
        // and 6 bottom, 3 left, 4 right. Mode 0 leaves imageView null, so no QR is drawn.
        if (m.qrcode != 0 && m.qrcode == 1) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeTop);
            v.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
        } else if (m.qrcode != 0 && m.qrcode == 2) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeBottom);
            v.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
        } else if (m.qrcode != 0 && m.qrcode == 3) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeLeft);
            v.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
        } else if (m.qrcode != 0 && m.qrcode == 4) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeRight);
            v.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
        } else if (m.qrcode != 0 && m.qrcode == 5) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeTop);
            v.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
        } else if (m.qrcode != 0 && m.qrcode == 6) {
            imageView = (ImageView) v.findViewById(R.id.qrCodeBottom);
            v.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
        }

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
        TextView extra = (TextView) v.findViewById(R.id.extra);

        String t = data.title;
        String st = data.subtitle;
        String e = data.extra;

        // Blank or whitespace-only text is shown as a single dash.
        if (t == null || t.trim().equals(""))
            t = "-";

        if (st == null || st.trim().equals(""))
            st = "-";

        if (e == null || e.trim().equals(""))
            e = "-";

        // The title is cut to 40 characters and the other lines to 50, by turning trailing words
        // into initials.
        t = reduce(t, 40);
        st = reduce(st, 50);
        e = reduce(e, 50);

        title.setText(t);
        subtitle.setText(st);
        extra.setText(e);

        // Null QR content or content ZXing rejects leaves the slot visible with no image, because
        // encodeAsBitmap returns null in those cases.
        if (m.qrcode != 0 && imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            try {
                // 800 pixels for modes 1, 2, 5 and 6; 500 for modes 3 and 4.
                int size = Measurements.getQrSizeForQrCodeValue(m.qrcode);
                Bitmap qrCode = encodeAsBitmap(data.qrcode, BarcodeFormat.QR_CODE, size, size);
                imageView.setImageBitmap(qrCode);
            } catch (com.google.zxing.WriterException wx) {
                wx.printStackTrace();
                // A QR encoding failure leaves the QR image empty and the rest of the view is kept.
            }
        }

        // Any other alignment value keeps the gravity set in the layout XML.
        if (align.equals("left")) {
            title.setGravity(Gravity.START);
            subtitle.setGravity(Gravity.START);
            extra.setGravity(Gravity.START);
        } else if (align.equals("right")) {
            title.setGravity(Gravity.END);
            subtitle.setGravity(Gravity.END);
            extra.setGravity(Gravity.END);
        }

        // Only the subtitle and extra flags hide lines here; the title line stays visible whatever
        // its flag.
        if (m.subtitle == 0) {
            subtitle.setVisibility(View.GONE);
        }

        if (m.extra == 0) {
            extra.setVisibility(View.GONE);
        } else {
            // A mode-0 label with an extra line grows from 400 to 500 pixels high.
            // loadBitmapFromView applies the same override, so the view and the bitmap agree.
            if (m.qrcode == 0) {
                v.findViewById(R.id.layout).getLayoutParams().height = Measurements.getHeightForQrCodeValue(3);
            }
        }

        return v;
    }

    /**
     * Shortens text by cutting the rightmost word longer than one letter down to its first letter,
     * repeating until it fits. Example: "Ana Maria Souza" at limit 12 becomes "Ana Maria S". If
     * every word is already one letter and the text is still too long, it is returned as it is.
     */
    private String reduce(String text, int limit) {
        while(text.length() > limit) {
            // Arrays.asList gives a fixed-size list backed by the split array, which still allows
            // the set and reverse calls used here. Reversing makes the loop find the rightmost
            // long word first.
            List<String> words = Arrays.asList(text.split(" "));
            Collections.reverse(words);

            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);

                if (word.length() > 1) {
                    words.set(i, word.substring(0, 1));

                    break;
                }
            }

            Collections.reverse(words);
            String reduced = TextUtils.join(" ", words);
            // When no word can be shortened, the text comes back unchanged, and this exit stops
            // the while loop from repeating forever.
            if (reduced.equals(text))
                break;
            text = reduced;
        }

        return text;
    }

    /**
     * Sizes come from the printer type, not from the view, so the type must not change between
     * buildView and this call. For type "1111" the bitmap is 1542 by 1350 pixels.
     */
    public Bitmap loadBitmapFromView(View view) {
        Mode m = new Mode(eventPrinter.getType());
        int width = Measurements.getWidthForQrCodeValue(m.qrcode);
        int height = Measurements.getHeightForQrCodeValue(m.qrcode);

        if (m.extra != 0 && m.qrcode == 0) {
            height = Measurements.getHeightForQrCodeValue(3);
        }

        // Lays the detached view out at exactly the bitmap size before drawing it onto a canvas
        // backed by that bitmap.
        view.measure(width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        view.layout(0, 0, width, height);
        view.draw(canvas);

        return result;
    }

    /**
     * Turns the content into a black-on-white bitmap with ZXing. Returns null for null content and
     * for content that ZXing rejects with IllegalArgumentException; a WriterException goes to the
     * caller.
     */
    private static Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat format,
                                         int img_width, int img_height) throws WriterException {
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is passed only when a character lies outside Latin-1; otherwise
        // hints stay null and ZXing uses its default character set.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // Dimensions come from the matrix rather than the requested size, because ZXing may
        // enlarge the output to fit the code.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            // Row-major layout: pixel (x, y) sits at y * width + x, matching the stride of width
            // given to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" when any character is above 0xFF, otherwise null. "José" stays null because
     * é is 0xE9, while "€" (0x20AC) gives UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Fixed 800 by 800 QR for use outside a label; returns null for null content.
     */
    public static Bitmap buildStandaloneQrCode(String content) throws WriterException {
        return encodeAsBitmap(content, BarcodeFormat.QR_CODE, 800, 800);
    }

}
