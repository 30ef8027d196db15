package fr.dorriria.amomdrive.cloud;

import java.util.regex.Pattern;

/**
 * Patterns the sign-up form checks its fields against.
 */
public final class Patterns {
    public static final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
}
