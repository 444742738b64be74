/*
 * Reads a bundled asset fully into a String through the AssetManager, closing the stream
 * afterwards; any failure, such as a missing path, becomes a RuntimeException naming that path.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class AssetHelper
{
    @NotNull
    public static String getAsset(Context context, String assetPath)
    {
        try (InputStream input = context.getAssets().open(assetPath))
        {
            return IOUtils.toString(input);
        }
        catch (Exception e)
        {
            throw new RuntimeException("failed to load asset: " + assetPath);
        }
    }
}
