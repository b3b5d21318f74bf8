package com.evrivo.branding.config;

/**
 * Brand settings beyond the profile hooks; the base profile has none.
 */
public class ExtraSettings {
}
