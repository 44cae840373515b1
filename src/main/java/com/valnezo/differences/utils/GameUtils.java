/*
 * Finds a level's resources: it looks first in the download folder under the level's zero-padded
 * key, and when that folder doesn't exist it uses the same name under levels in the app assets.
 * The image and config loaders share this choice, so a downloaded level overrides a bundled one
 * with the same key.
 */
package com.valnezo.differences.utils;

import android.graphics.Bitmap;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.model.LevelInfo;

import java.io.File;

import org.json.JSONObject;

public class GameUtils {

    public static Bitmap loadLevelImage(LevelInfo info, String imageName){
        File folder = levelFolder(info);
        Bitmap bmp;
        if (folder != null){
            File imgFile = new File(folder, imageName);
            bmp = AppUtils.loadImage(imgFile);
        } else{
            String folderName = levelPath(info);
            bmp = AppUtils.loadAssetImage(folderName + "/" + imageName);
        }
        return bmp;
    }

    public static JSONObject loadLevelConfig(LevelInfo info){
        File folder = levelFolder(info);
        JSONObject json = null;
        if (folder != null){
            File jsonFile = new File(folder, "config.json");
            json = AppUtils.readJSON(jsonFile);
        } else{
            String jsonFileName = levelPath(info);
            json = AppUtils.readJSONAsset(jsonFileName + "/config.json");
        }
        return json;
    }

    /***
     * Левел ИД в общепринятой нотации
     * @param levelId ИД уровня в игре
     * @return ИД в виде 0002 и т.д.
     */
    public static String levelId(int levelId){
        // Pads to at least four digits: 2 becomes "0002", while 12345 stays "12345".
        return String.format("%04d", levelId);
    }

    /**
     * Имя файла для закачки
     */
    public static String levelZipFileName(LevelInfo info){
        String sLevelId = levelId(info.getKey());
        // Key 7 gives "0007.zip", matching the folder name levelFolder looks for.
        return sLevelId + ".zip";
    }

    /***
     * Путь в данных приложения, где должен лежать уровень
     * @return путь внутри assets
     */
    public static String levelPath(LevelInfo info){
        String sLevelId = levelId(info.getKey());
        return "levels" + File.separatorChar + sLevelId;
    }

    public static File levelFolder(LevelInfo info){
        File folder = DifferencesApp.getDownloadFolder();
        String sLevelId = levelId(info.getKey());
        File levelFolder = new File(folder, sLevelId);
        // Returns null instead of a missing folder, which is what sends the loaders to assets.
        return levelFolder.exists() ? levelFolder : null;
    }
}
