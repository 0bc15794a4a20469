/*
 * Works out once, at construction, whether the app's assets carry a lift unit software update. It
 * reads a JSON metadata file and picks the update file that sits beside it in the same asset
 * directory. The result is fixed in three final fields that the getters return, and readUpdateFile
 * later opens the chosen file. Since the class is a singleton, the asset scan runs once per graph.
 */
package com.melvarix.controller.android;

import android.content.Context;

import com.melvarix.common.AtsVersion;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.util.IOUtils;
import com.melvarix.controller.android.core.AndroidApplicationContext;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AndroidLiftUnitSoftwareUpdater implements LiftUnitSoftwareUpdater {

    private static final String METADATA_FILE_NAME = "ats-lu-metadata.json";
    private static final String UPDATE_ASSETS_DIRECTORY = "lu_update";
    private final Context appContext;
    private final boolean hasLiftUnitSoftware;
    private final AtsVersion liftUnitSoftwareVersion;
    private final String liftUnitSoftwareFileName;

    @Inject
    public AndroidLiftUnitSoftwareUpdater(@AndroidApplicationContext Context appContext) {
        this.appContext = appContext;
        AtsVersion version = null;
        String fileName = null;
        // The loop body runs a single time and serves only as a block that any step can leave with
        // break.
        for (;;) {
            try {
                InputStream fileInputStream = appContext.getResources().getAssets()
                    .open(UPDATE_ASSETS_DIRECTORY + "/" + METADATA_FILE_NAME);
                try {
                    String metadataStr = IOUtils.readUTF8Stream(fileInputStream);
                    JSONObject jsonObject = new JSONObject(metadataStr);
                    // sw_buildtime is stored as a JSON string and parsed to a long here, while
                    // sw_version must be an int and sw_version_is_snapshot a boolean.
                    version = new AtsVersion(jsonObject.getInt("sw_version"),
                        jsonObject.getBoolean("sw_version_is_snapshot"), Long.parseLong(jsonObject.getString("sw_buildtime")));
                } finally {
                    fileInputStream.close();
                }
            } catch (JSONException e) {
                // A missing or unreadable metadata file, or bad JSON, skips the directory scan, so
                // fileName stays null and no software is reported.
                break;
            } catch (IOException e) {
                break;
            }

            try {
                // The first entry that is not the metadata file becomes the update file; if the
                // directory holds only the metadata file, fileName stays null.
                for (String assetFile : appContext.getResources().getAssets().list(UPDATE_ASSETS_DIRECTORY)) {
                    if (!assetFile.equals(METADATA_FILE_NAME)) {
                        fileName = assetFile;
                        break;
                    }
                }
            } catch (IOException e) {
                // Unreadable asset directory: no update file is offered
            }
            break;
        }
        // Version and file name are kept together or not at all, so when hasSoftware is true both
        // getters return non-null values.
        if (version != null && fileName != null) {
            hasLiftUnitSoftware = true;
            liftUnitSoftwareVersion = version;
            liftUnitSoftwareFileName = fileName;
        } else {
            hasLiftUnitSoftware = false;
            liftUnitSoftwareVersion = null;
            liftUnitSoftwareFileName = null;
        }
    }

    @Override
    public InputStream readUpdateFile() {
        try {
            // The caller owns the returned stream and must close it; an IOException is rethrown
            // unchecked, since this method declares no checked exception.
            return appContext.getResources().getAssets().open(UPDATE_ASSETS_DIRECTORY + "/" + liftUnitSoftwareFileName);
        } catch (IOException e) {
            throw WrappedException.wrap(e);
        }
    }

    @Override
    public String getUpdateFileName() {
        return liftUnitSoftwareFileName;
    }

    @Override
    public AtsVersion getVersion() {
        return liftUnitSoftwareVersion;
    }

    @Override
    public boolean hasSoftware() {
        return hasLiftUnitSoftware;
    }
}
