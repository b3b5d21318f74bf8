package com.evrivo.migration;

import android.net.Uri;

public class DrmResult {
    private final DrmError error;
    private final Uri uri;
    /**
     * True only for a "result_ok" reply carrying licensed=true; every error result has it false.
     */
    public final boolean licensed;

    private DrmResult(DrmError error, Uri uri, boolean licensed) {
        this.error = error;
        this.uri = uri;
        this.licensed = licensed;
    }

    public static Uri buildErrorUri(int error) {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("response")
                .authority("drminfo")
                .appendQueryParameter("error", String.valueOf(error));
        return builder.build();
    }

    public static Uri buildLicensedUri(boolean licensed) {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("response")
                .authority("drminfo")
                .appendQueryParameter("licensed", String.valueOf(licensed));
        return builder.build();
    }

    private static DrmResult parseLicensed(Uri uri) {
        String licensed = uri.getQueryParameter("licensed");
        // Boolean.valueOf accepts "true" in any case; a missing parameter gives null and therefore
        // false.
        return new DrmResult(null, uri, Boolean.valueOf(licensed));
    }

    public static DrmResult fromError(DrmError error) {
        return new DrmResult(error, null, false);
    }

    /**
     * A null code is treated like "result_error". Any other unrecognised code becomes
     * INVALID_RESPONSE_FORMAT without the Uri being read.
     */
    public static DrmResult parse(String code, Uri result) {
        if (code == null || "result_error".equals(code))
            return parseError(result);
        else if ("result_ok".equals(code))
            return parseLicensed(result);
        else
            return fromError(DrmError.INVALID_RESPONSE_FORMAT);
    }

    /**
     * A missing or non-numeric parameter, or a number with no constant, throws inside the try and
     * falls back to STANDALONE_LIC_SERVICE_ERROR. For example, "error=32002" gives IPC_ERROR,
     * while "error=7" gives the fallback.
     */
    private static DrmResult parseError(Uri uri) {
        String code = uri.getQueryParameter("error");
        DrmError error;
        try {
            error = DrmError.fromCode(Integer.valueOf(code));
        } catch (Exception e) {
            error = DrmError.STANDALONE_LIC_SERVICE_ERROR;
        }
        return new DrmResult(error, uri, false);
    }

    /**
     * Each constant's code is the number carried in the "error" query parameter.
     */
    public enum DrmError {
        UNDEFINED_ERROR(32000),
        TIMEOUT(32001),
        IPC_ERROR(32002),
        INVALID_RESPONSE_FORMAT(32003),
        STANDALONE_NOT_SUPPORTED_LIC_SERVICE(32004),
        STANDALONE_LIC_SERVICE_ERROR(32005);
        public final int code;

        DrmError(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the constants that throws when no constant matches; parseError relies
         * on that throw to pick its fallback.
         */
        static DrmError fromCode(Integer code) {
            for (DrmError error : values())
                if (error.code == code)
                    return error;
            throw new RuntimeException("Code:" + code + " does not exist in DrmError");
        }
    }


}
