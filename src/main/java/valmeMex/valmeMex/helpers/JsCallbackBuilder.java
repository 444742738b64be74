/*
 * Fills numbered placeholders such as {0} and {1} in a JavaScript callback template, one insert
 * call per placeholder, in index order. Each insert replaces every occurrence of the next index
 * with the formatted value and advances that index, so calls must follow placeholder numbering.
 * toString returns the filled text only once as many values were inserted as there are distinct
 * placeholders, and an empty string otherwise.
 */
package valmeMex.valmeMex.helpers;

import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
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
        // A null template becomes empty, has zero placeholders and is complete immediately.
        currentCallbackString = targetCallback == null ? "" : targetCallback;
        invalid = false;
        totalParametersInserted = 0;
        // one parameter per distinct placeholder, e.g. 2 for "f('{0}', '{1}', '{0}')"
        Set<String> placeholders = new HashSet<>();
        Matcher matcher = PARAMETER_PATTERN.matcher(currentCallbackString);
        while (matcher.find())
        {
            placeholders.add(matcher.group());
        }
        totalParameters = placeholders.size();
    }

    public JsCallbackBuilder insertNumberParameter(double number)
    {
        // String.valueOf(double) always has a decimal part, so 3 is inserted as "3.0".
        return insertCurrentParameter(String.valueOf(number));
    }

    public JsCallbackBuilder insertBooleanParameter(boolean booleanValue)
    {
        return insertCurrentParameter(booleanValue ? "true" : "false");
    }

    public JsCallbackBuilder insertStringParameter(@Nullable String arg)
    {
        // Escapes the text for use inside a JavaScript string literal, e.g. a'b becomes a\'b; the
        // template itself must supply the quotes.
        return insertCurrentParameter(StringEscapeUtils.escapeEcmaScript(arg));
    }

    public boolean isComplete()
    {
        // Complete once a parameter was inserted for every placeholder.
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
        // Trace: "f('{0}', {1})" with insertStringParameter("x") gives "f('x', {1})", then
        // insertNumberParameter(3) gives "f('x', 3.0)". An extra insert matches nothing but still
        // increments the count.
        currentCallbackString = currentCallbackString.replace("{" + totalParametersInserted + "}", Util.notNull(value));
        parameterIncrement();
        return this;
    }

    @Override
    @NotNull
    public String toString()
    {
        if (!isComplete())
        {
            // if incomplete then consider invalid
            return "";
        }

        return currentCallbackString;
    }

    /**
     * Matches a brace pair around one or more digits, e.g. {0} or {12}.
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("(\\{\\d+\\})");

}
