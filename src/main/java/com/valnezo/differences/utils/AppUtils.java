/*
 * Static helpers that read text, JSON and bitmaps from app assets or files, store serialized
 * objects in the app's private storage, and derive font settings. The text readers feed parseJSON
 * and rethrow read failures as RuntimeException, while the object load and save helpers only log
 * their failures. Streams are closed through closeStream, which logs and swallows errors on close.
 */
package com.valnezo.differences.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valnezo.differences.DifferencesApp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Reads a dimension resource as text, drops its last two characters as the unit and truncates
     * the rest: "12.5dp" gives 12. The resource must end in a two-letter unit.
     */
    public static int getDimension(int id)
    {
        String dimension = DifferencesApp.getInstance().getResources().getString(id);
        dimension = dimension.substring(0, dimension.length() - 2);
        return (int) Float.parseFloat(dimension);
    }

    private static void closeStream(Closeable stream){
        try{
            if (stream != null){
                stream.close();
            }
        } catch (Exception ex){
            Log.e("Differences", "could not close stream", ex);
        }
    }

    /**
     * Appends '\n' after each line, so non-empty output always ends in a newline and \r\n endings
     * become \n; decodes with the platform default charset. Closing the reader also closes is.
     */
    public static String readTextFromStream(InputStream is) throws IOException{
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = in.readLine()) != null) {
                response.append(line).append('\n');
            }

            return response.toString();
        }finally{
            closeStream(in);
        }
    }

    /**
     * Any failure, such as a missing asset, is rethrown wrapped in a RuntimeException.
     */
    public static String readTextAsset(String path){
        AssetManager assets = DifferencesApp.getInstance().getAssets();
        try {
            InputStream is = assets.open(path);
            return readTextFromStream(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String readText(File file){
        try {
            InputStream is = new FileInputStream(file);
            return readTextFromStream(is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs the full text on a parse error before rethrowing it unchecked.
     */
    private static JSONObject parseJSON(String json){
        try{
            return new JSONObject(json);
        } catch (Exception e){
            Log.e("Config", "could not parse json: " + json, e);
            throw new RuntimeException(e);
        }
    }

    public static JSONObject readJSONAsset(String assetName)
    {
        String json = readTextAsset(assetName);
        if (json == null)
        {
            //  no file
            Log.e("Config", "json file is not found: " + assetName);
            return null;
        }
        else
        {
            return parseJSON(json);
        }
    }

    public static JSONObject readJSON(File file){
        String json = readText(file);
        if (json == null){
            Log.e("Config", "json file is not found: " + file.getAbsolutePath());
            return null;
        } else {
            return parseJSON(json);
        }
    }

    /**
     * Decodes the whole bitmap, not just its size; BitmapFactory returns null for data it can't
     * decode, and that null goes back to the caller.
     */
    private static Bitmap loadImageFromStream(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is, null, options);
    }

    public static Bitmap loadAssetImage(String assetName) {
        InputStream is = null;
        AssetManager assets = DifferencesApp.getInstance().getAssets();
        try
        {
            is =  assets.open(assetName);
            return loadImageFromStream(is);
        } catch (Exception e)
        {
            throw new RuntimeException("could not load image: " + assetName);
        }
        finally
        {
            closeStream(is);
        }
    }

    public static Bitmap loadImage(File file) {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            return loadImageFromStream(is);
        } catch (Exception ex){
            throw new RuntimeException("could not load image: " + file.getAbsolutePath());
        }
        finally
        {
            closeStream(is);
        }
    }

    /**
     * Returns null when the file can't be opened or read or its class isn't found; these errors
     * are logged, not thrown.
     */
    public static Object loadInternalObject(String filename)
    {
        ObjectInputStream input = null;
        InputStream is = null;
        Object o = null;
        try
        {
            is = DifferencesApp.getInstance().openFileInput(filename);
            if (is == null)
            {
                Log.e("Differences", "could not open stream: " + filename);
                return null;
            }

            input = new ObjectInputStream(is);
            o = input.readObject();
        }
        catch (ClassNotFoundException e)
        {
            Log.e("AppUtils", "deserializeObject: class not found error", e);
        }
        catch (IOException e)
        {
            Log.e("AppUtils", "deserializeObject: io error", e);
        }
        finally
        {
            closeStream(input);
            closeStream(is);
        }

        return o;
    }

    public static void saveObject(Object obj, String filename)
    {
        ObjectOutputStream output = null;
        try
        {
            // MODE_PRIVATE replaces any existing file.
            OutputStream os = DifferencesApp.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(os);

            // Write errors are logged and not rethrown, so callers get no failure signal.
            output.writeObject(obj);
            output.close();
        } catch (IOException e)
        {
            Log.e("AppUtils", "serializeObject:error", e);
        } finally
        {
            closeStream(output);
        }
    }

    /**
     * Returns null when the font asset can't be loaded, so callers must handle a missing typeface.
     */
    public static Typeface getDefaultTypeface(Context ctx){
        // Load custom font
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset (ctx.getAssets(), "fonts/MyriadPro-Bold_Condensed.ttf");
        } catch (Exception ignored) {
        }
        return tf;
    }

    // Return font zoom coefficent
    public static float fontZoom(){
        // Get screen resolution
        WindowManager wm = (WindowManager) DifferencesApp.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Width over 600 px, divided by 1.5, with 0.5 as floor: 1200 px gives 2.0 / 1.5 ≈ 1.33,
        // while 300 px gives 0.33, raised to 0.5.
        float w = display.getWidth() / 600.0f;
        return Math.max((w / 1.5f), 0.5f);
    }
}
