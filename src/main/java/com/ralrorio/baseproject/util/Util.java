package com.ralrorio.baseproject.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dradafen.abundancia.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Misc utilities.
 *
 */
public class Util {

    /**
     * @param color   as 0xAARRGGBB or #AARRGGBB or @color/color_id.
     *                0xAA represent the transparency from 0 to 255.
     *                R - red, G - green, B - blue.
     * @param context the current context.
     */
    public static int getColor(String color, Context context) {
        // A null color gives 0, which is fully transparent black.
        if (color == null) {
            return 0;
        }
        if (color.startsWith("@color")) {
            // substring(7) drops "@color/", e.g. "@color/accent" gives "accent". An unknown name
            // makes getResId return -1, which is passed on to ContextCompat.getColor.
            int res = getResId(color.substring(7), R.color.class);
            return ContextCompat.getColor(context, res);
        } else {
            // Color.parseColor throws IllegalArgumentException on a format it does not know, and
            // that is not caught here.
            return Color.parseColor(color);
        }
    }

    /**
     * @param item the string to seek in the array
     * @return the index of item in the array or -1 if the item is not contained.
     */
    public static int indexOf(String item, String[] items) {
        if (items == null || item == null) {
            return -1;
        }
        // Searching from the end returns the last index when the item occurs more than once.
        // Elements of items must not be null.
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param context the current context.
     * @param file    the path of the file to open.
     * @return the content of the file as {@link JSONObject}.
     */
    public static SerializableJSONObject openJSON(Context context, String file) {
        byte[] buffer = null;
        try {
            // Any failure to open or read leaves buffer null. The String constructor then fails,
            // and that failure is caught below, so every error ends in a null result.
            InputStream is = context.getAssets().open(file);

            buffer = readFile(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            return new SerializableJSONObject(new String(buffer, "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * @param pathToFile the path of the file to open.
     * @return the content of the saved file as String.
     */
    public static String loadFromDisk(String pathToFile) {
        byte[] content;

        try {
            File f = new File(pathToFile);
            if (f.exists()) {
                content = readFile(new FileInputStream(f));
                // Decoded with the platform default charset, which is UTF-8 on Android.
                return new String(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param text    the text to load.
     * @param context the current context.
     * @return an asset converted into string, from text, or text itself if it can't be read.
     */
    public static String loadFromAssets(String text, Context context) {
        byte[] content;

        try {
            String path = text;
            if (text.startsWith("@assets")) {
                // "@assets/" is 8 characters, so "@assets/data.txt" opens "data.txt".
                path = text.substring(8);
            }

            AssetManager mgr = context.getAssets();
            InputStream in = mgr.open(path);

            content = readFile(in);
            return new String(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure the input comes back unchanged, so a missing asset looks the same as
        // literal text.
        return text;
    }

    /**
     * @param fd the file descriptor to read
     * @return the file's content as byte[]
     */
    public static byte[] readFile(FileDescriptor fd) {
        try {
            // readFile closes this stream when it succeeds.
            return readFile(new FileInputStream(fd));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * @param in the input stream to read.
     * @return the file's content as byte[].
     */
    public static byte[] readFile(InputStream in) {
        byte[] buffer = new byte[2048];
        int read;

        ByteArrayOutputStream os;
        DataInputStream dis;

        try {
            os = new ByteArrayOutputStream();
            dis = new DataInputStream(in);

            // With a non-empty buffer, read returns -1 at end of stream, which ends the loop.
            while ((read = dis.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }

            // The stream is closed only on success. Any error returns null instead of partial
            // content.
            dis.close();
            return os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * It copies a file from one directory to another
     *
     * @param input  the input file
     * @param output the output file
     * @throws IOException if error on input or output stream.
     */
    public static void copyFile(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed even when copying fails, so callers must not use them
        // afterwards.
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * @param pathToFile the file to delete
     */
    public static void removeFile(String pathToFile) {
        try {
            File f = new File(pathToFile);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * @param pathToFile the file name.
     * @param text       the text to save into pathToFile.
     */
    public static void saveToDisk(String pathToFile, String text) {
        try {
            File f = new File(pathToFile);
            // The file is deleted before writing, so a failed write leaves no old content. Text is
            // encoded with the default charset.
            if (f.exists()) {
                f.delete();
            }

            DataOutputStream os = new DataOutputStream(new FileOutputStream(f));
            os.write(text.getBytes());

            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param pathToFile the path of the file to create.
     * @param in         the input stream to save into pathToFile.
     */
    public static void copy(InputStream in, File pathToFile) throws IOException {
        // The output is closed before the input, and each is closed even if the other step throws.
        try {
            OutputStream out = new FileOutputStream(pathToFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * @param id    like @clazz.id
     * @param clazz like id.class
     * @return the resource id.
     */
    public static int getResId(String id, Class<?> clazz) {
        try {
            // The field must be declared on clazz itself. For a static field the object passed to
            // getInt is ignored. Any failure returns -1.
            Field f = clazz.getDeclaredField(id);
            return f.getInt(f);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * @param from the {@link JSONObject} that contains the new values.
     * @return the instance representation of the JSONObject.
     */
    public static Object parseJSON(Class clazz, JSONObject from) {
        try {
            // clazz needs an accessible no-argument constructor. Only fields declared on clazz
            // itself are filled, matched by exact name. Values are set as JSONObject.get returns
            // them, so a type mismatch throws and the whole result becomes null.
            Object instance = clazz.newInstance();
            Field[] fields = instance.getClass().getDeclaredFields();
            String key;

            for (int i = fields.length - 1; i >= 0; i--) {
                Field f = fields[i];
                key = f.getName();
                if (!from.has(key)) {
                    continue;
                }

                f.setAccessible(true);
                f.set(instance, from.get(key));
            }
            return instance;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * @param string the text to parse.
     * @return a JSONArray from string or null. If string is a JSONObject, a new JSONArray is created with just one
     * {@link JSONObject}.
     */
    public static JSONArray intoJSONArray(String string) {
        // An array is tried first. A single object is wrapped into a one-element array, and text
        // that is neither gives null.
        try {
            return new JSONArray(string);
        } catch (Exception e) {
            try {
                JSONObject obj = new JSONObject(string);
                JSONArray temp = new JSONArray();
                temp.put(obj);
                return temp;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets OnTouch and OnClickListener to view.
     *
     * @param view the view to set as button.
     * @param l    the click listener.
     * @param t    the touch listener.
     */
    public static void setAsButton(View view, View.OnClickListener l, View.OnTouchListener t) {
        view.setClickable(true);
        // If the touch listener returns true it consumes the event and the click listener is not
        // called.
        view.setOnTouchListener(t);
        view.setOnClickListener(l);
    }

    /**
     * @param val the string to check.
     * @return true if the value is an integer number.
     */
    public static boolean isInteger(String val) {
        try {
            // null and values outside the int range, e.g. "2147483648", both throw
            // NumberFormatException and give false.
            Integer.parseInt(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * @param val the string to check.
     * @return true if val is a numeric (float or integer) value.
     */
    public static boolean isNumeric(String val) {
        try {
            // This also accepts forms such as "1e3", "NaN", "Infinity" and surrounding whitespace.
            // A null val throws NullPointerException, which is not caught.
            Double.parseDouble(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static String md5(String val) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(val.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // 0xFF & b maps the signed byte to 0..255, and the loop pads it to two hex digits:
                // -1 gives "ff" and 10 gives "0a". The MD5 result is always 32 characters.
                val = Integer.toHexString(0xFF & b);

                while (val.length() < 2) {
                    val = "0" + val;
                }

                sb.append(val);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(value.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Same hex encoding as md5, giving 64 characters. Input bytes use the default
                // charset.
                value = Integer.toHexString(0xFF & b);

                while (value.length() < 2) {
                    value = "0" + value;
                }

                sb.append(value);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Children go first because File.delete does not remove a non-empty directory. Delete
            // results are not checked.
            for (File f : children) {
                deleteRecursive(f);
            }
        }

        file.delete();
    }

    /**
     * @param val     value to check.
     * @param toCheck specifies the range as [min_max] or ]min_max] or [min_max[ or ]min_max[, or | val,val,val,... |
     * @return true if {@code val} is into {@code toCheck}.
     */
    public static boolean numberIsIn(double val, String toCheck) {
        String[] split;
        {
            // A "_" switches to range mode. "[" or no bracket means inclusive, "]" on the left or
            // "[" on the right means exclusive. For example "]0_10]" means 0 < val <= 10, so 0
            // fails and 10 passes. Negative bounds work because "-" is not the separator.
            split = toCheck.split("_");
            if (split != null && split.length == 2) {
                boolean equal = true;
                String test = split[0].trim();
                if (test.startsWith("[")) {
                    test = test.substring(1);
                } else if (test.startsWith("]")) {
                    test = test.substring(1);
                    equal = false;
                }
                Double min;
                try {
                    min = Double.parseDouble(test);
                } catch (Exception ex) {
                    // An unparsable bound returns false at once, without trying the list form.
                    return false;
                }

                if (equal && val < min) {
                    return false;
                }

                if (!equal && val <= min) {
                    return false;
                }

                equal = true;

                test = split[1].trim();
                if (test.endsWith("]")) {
                    test = test.substring(0, test.length() - 1);
                } else if (test.endsWith("[")) {
                    test = test.substring(0, test.length() - 1);
                    equal = false;
                }

                Double max;
                try {
                    max = Double.parseDouble(test);
                } catch (Exception ex) {
                    return false;
                }

                if (equal && val > max) {
                    return false;
                }

                if (!equal && val >= max) {
                    return false;
                }

                return true;
            }
        }

        // List form: entries that are not numbers are skipped. Matching is exact double equality,
        // so "5" alone matches only 5.0.
        split = toCheck.split(",");
        if (split != null && split.length > 0) {
            for (int i = split.length - 1; i >= 0; i--) {
                try {
                    double count = Double.parseDouble(split[i].trim());
                    if (count == val)
                        return true;
                } catch (Exception ex) {
                    //Ignore
                }
            }
            return false;
        }

        return false;
    }

    /**
     * @param val     value to check, as x,y when checking an area.
     * @param toCheck specifies the area as x1,y1#x2,y2 (val is inside when x2 &lt; x &lt; x1 and y1 &lt; y &lt; y2)
     *                or it is a list x,y,z,...
     * @return true if {@code val} is into {@code toCheck}.
     */
    public static boolean stringIsIn(String val, String toCheck) {
        String[] split;
        {
            boolean success = true;
            // Area form "x1,y1#x2,y2" is true only when x2 < x < x1 and y1 < y < y2, edges
            // excluded. For example "10,0#0,10" holds "5,5" but not "10,5".
            split = toCheck.split("#");
            if (split != null && split.length == 2) {
                Double val1a = null;
                Double val2a = null;
                {
                    String[] splitin = split[0].split(",");
                    if (splitin != null && splitin.length == 2) {
                        try {
                            val1a = Double.parseDouble(splitin[0].trim());
                        } catch (Exception ex) {
                            success = false;
                        }

                        if (success) {
                            try {
                                val2a = Double.parseDouble(splitin[1].trim());
                            } catch (Exception ex) {
                                //Ignore
                            }
                        }
                    }
                }

                Double val1b = null;
                Double val2b = null;
                if (success) {
                    split = split[1].split(",");
                    if (split != null && split.length == 2) {
                        try {
                            val1b = Double.parseDouble(split[0].trim());
                        } catch (Exception ex) {
                            success = false;
                        }

                        if (success) {
                            try {
                                val2b = Double.parseDouble(split[1].trim());
                            } catch (Exception ex) {
                                //Ignore
                            }
                        }
                    }
                }
                Double valx = null;
                Double valy = null;
                if (success) {
                    split = val.split(",");
                    if (split != null && split.length == 2) {
                        try {
                            valx = Double.parseDouble(split[0].trim());
                        } catch (Exception ex) {
                            success = false;
                        }

                        if (success) {
                            try {
                                valy = Double.parseDouble(split[1].trim());
                            } catch (Exception ex) {
                                //Ignore
                            }
                        }
                    }
                }

                // If any of the six bounds or the two coordinates failed to parse, this is skipped
                // and the whole toCheck falls through to list matching.
                if (success && valx != null && valy != null && val1a != null && val2a != null
                        && val1b != null && val2b != null) {
                    if (valx < val1a && valx > val1b) {
                        if (valy > val2a && valy < val2b) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }

        // splits on the commas that are outside double quotes
        split = toCheck.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        // The -1 limit keeps trailing empty entries. Quotes are not stripped, so an entry "a,b"
        // written in quotes matches val only with the quotes included. The comparison is
        // case-sensitive.
        if (split != null && split.length > 0) {
            for (int i = split.length - 1; i >= 0; i--) {
                if (val.equals(split[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @param val     value to check.
     * @param toCheck specifies the range as [min_max] or ]min_max] or [min_max[ or ]min_max[, or | val,val,val,... |
     * @return true if {@code val} is into {@code toCheck}.
     */
    public static boolean isIn(Object val, String toCheck) {
        // Values that are neither Number nor String, including null, always give false.
        if (val instanceof Number) {
            return numberIsIn(((Number) val).doubleValue(), toCheck);
        } else if (val instanceof String) {
            return stringIsIn((String) val, toCheck);
        }
        return false;
    }
}
