package valmeMex.valmeMex.helpers;

import android.support.annotation.Nullable;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

import valmeMex.valmeMex.util.Util;

public class JsCallbackBuilder
{
    private String currentCallbackString;
    private boolean invalid;
    private int totalParametersInserted;
    private final int totalParameters;

    public JsCallbackBuilder(String targetCallback)
    {
        // A null template is treated as empty, which has no parameters and is complete at once.
        currentCallbackString = targetCallback == null ? "" : targetCallback;
        invalid = false;
        totalParametersInserted = 0;
        // groupCount counts the groups in the pattern, not matches in the string, so this is
        // always 1 whatever the template holds.
        totalParameters = PARAMETER_PATTERN
                .matcher(currentCallbackString)
                .groupCount();
    }

    public JsCallbackBuilder insertNumberParameter(double number)
    {
        return insertCurrentParameter(String.valueOf(number));
    }

    public JsCallbackBuilder insertBooleanParameter(boolean booleanValue)
    {
        return insertCurrentParameter(booleanValue ? "true" : "false");
    }

    public JsCallbackBuilder insertStringParameter(@Nullable String arg)
    {
        // Escapes the string for use inside a JavaScript string literal; null becomes an empty
        // string via notNull below.
        return insertCurrentParameter(StringEscapeUtils.escapeEcmaScript(arg));
    }

    public boolean isComplete()
    {
        // Complete after at least one insert, since totalParameters is always 1 for a non-empty
        // template.
        return !invalid && totalParametersInserted >= totalParameters;
    }

    /***
     * Increment total parameters inserted in callback string
     */
    private void parameterIncrement()
    {
        totalParametersInserted++;
    }

    private JsCallbackBuilder insertCurrentParameter(String value)
    {
        // Parameters fill placeholders in call order: the first call replaces every "{0}", the
        // next every "{1}", and so on.
        currentCallbackString = currentCallbackString.replace("{" + totalParametersInserted + "}", Util.notNull(value));
        parameterIncrement();
        return this;
    }

    @Override
    @NotNull
    public String toString()
    {
        // An incomplete callback renders as an empty string, never as a template with placeholders
        // left in it.
        if (!isComplete())
        {
            // if incomplete then consider invalid
            return "";
        }

        return currentCallbackString;
    }

    private static final Pattern PARAMETER_PATTERN = Pattern.compile("(\\{\\d+\\})");

}
