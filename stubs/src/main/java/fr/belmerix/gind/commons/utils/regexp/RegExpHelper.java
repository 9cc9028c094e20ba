package fr.belmerix.gind.commons.utils.regexp;

/**
 * Stand-in for the framework's regular expression helper.
 */
public class RegExpHelper {

    /**
     * Replaces every character that is not a letter, a digit or an underscore by an underscore.
     */
    public static String toRegexFriendlyName(String name) {
        return name.replaceAll("\\W", "_");
    }
}
